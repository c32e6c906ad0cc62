/*
 * Creates the installation node, handing it the same daemon service instance that the activator
 * registers with the host, and gives the host the node's title and the installation.html page read
 * from the bundle's resources.
 */
package com.ur.urcap.ATI_FT.impl;

import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.contribution.InstallationNodeService;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;

import java.io.InputStream;

public class MyDaemonInstallationNodeService implements InstallationNodeService {

	/**
	 * Shared with the host's init call, so the node works with the daemon the host set up.
	 */
	private final MyDaemonDaemonService daemonService;

	public MyDaemonInstallationNodeService(MyDaemonDaemonService daemonService) {
		this.daemonService = daemonService;
	}

	@Override
	public InstallationNodeContribution createInstallationNode(URCapAPI api, DataModel model) {
		return new MyDaemonInstallationNodeContribution(daemonService, model);
	}

	@Override
	public String getTitle() {
		return "FT Sensor";
	}

	@Override
	public InputStream getHTML() {
		return getClass().getResourceAsStream("/com/ur/urcap/ATI_FT/impl/installation.html");
	}
}
