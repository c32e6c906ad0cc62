// Stand-in for the URCap API, which no registry serves: only what the plug-in and the PolyScope stand-in call.
package com.ur.urcap.api.contribution;

import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;

import java.io.InputStream;

/** Registered by the plug-in; the host creates the installation node through it. */
public interface InstallationNodeService {
	InstallationNodeContribution createInstallationNode(URCapAPI api, DataModel model);

	String getTitle();

	InputStream getHTML();
}
