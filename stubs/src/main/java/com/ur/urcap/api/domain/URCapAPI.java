// Stand-in for the URCap API, which no registry serves: only what the plug-in and the PolyScope stand-in call.
package com.ur.urcap.api.domain;

import com.ur.urcap.api.contribution.InstallationNodeContribution;

public interface URCapAPI {
	SoftwareVersion getSoftwareVersion();

	InstallationNodeContribution getInstallationNode(Class<?> installationType);
}
