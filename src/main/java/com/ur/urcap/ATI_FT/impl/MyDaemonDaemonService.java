/*
 * Connects the daemon to the URCap runtime. init keeps the DaemonContribution it receives and
 * installs the daemon resource folder, and getExecutable names the Python script inside that
 * folder to run. getDaemon returns the stored contribution and is null until init has run. A
 * malformed URL is only printed; in getExecutable it yields null.
 */
package com.ur.urcap.ATI_FT.impl;

import com.ur.urcap.api.contribution.DaemonContribution;
import com.ur.urcap.api.contribution.DaemonService;

import java.net.MalformedURLException;
import java.net.URL;

public class MyDaemonDaemonService implements DaemonService {

	private DaemonContribution daemonContribution;

	@Override
	public void init(DaemonContribution daemonContribution) {
		this.daemonContribution = daemonContribution;
		try {
			daemonContribution.installResource(new URL("file:com/ur/urcap/ATI_FT/impl/daemon/"));

		} catch (MalformedURLException e) {
			System.out.println(e.toString());
		}

	}

	@Override
	public URL getExecutable() {
		try {
			return new URL("file:com/ur/urcap/ATI_FT/impl/daemon/ft_daemon.py");
		} catch (MalformedURLException e) {
			System.out.println(e.toString());
			return null;
		}
	}

	public DaemonContribution getDaemon() {
		return daemonContribution;
	}
}
