// Stand-in for the URCap API, which no registry serves: only what the plug-in and the PolyScope stand-in call.
package com.ur.urcap.api.domain;

public class SoftwareVersion {
	private final int major, minor;

	public SoftwareVersion(int major, int minor) {
		this.major = major;
		this.minor = minor;
	}

	public int getMajorVersion() {
		return major;
	}

	public int getMinorVersion() {
		return minor;
	}
}
