package com.ur.urcap.ATI_FT.impl;

import com.ur.urcap.api.contribution.DaemonService;
import com.ur.urcap.api.contribution.InstallationNodeService;
import com.ur.urcap.api.contribution.ProgramNodeService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the daemon, the installation node and the two program nodes with the host.
 */
public class Activator implements BundleActivator {
	@Override
	public void start(BundleContext context) throws Exception {
		// The installation node is handed the same daemon service that the host initialises.
		MyDaemonDaemonService daemonService = new MyDaemonDaemonService();
		context.registerService(DaemonService.class, daemonService, null);
		context.registerService(InstallationNodeService.class, new MyDaemonInstallationNodeService(daemonService), null);
		context.registerService(ProgramNodeService.class, new MyDaemonProgramNodeService(), null);
		context.registerService(ProgramNodeService.class, new MyDaemonProgramNodeServiceOptions(), null);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
	}
}
