/*
 * Supplies the FT Sensor program node: each createNode call builds a new node on the API and the
 * data model it is handed, and its page is programnode.html from the bundle's resources.
 */
package com.ur.urcap.ATI_FT.impl;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.ProgramNodeService;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;

import java.io.InputStream;

public class MyDaemonProgramNodeService implements ProgramNodeService {

	@Override
	public ProgramNodeContribution createNode(URCapAPI api, DataModel model) {
		return new MyDaemonProgramNodeContribution(api, model);
	}

	@Override
	public String getTitle() {
		return "FT Sensor";
	}

	@Override
	public InputStream getHTML() {
		return getClass().getResourceAsStream("/com/ur/urcap/ATI_FT/impl/programnode.html");
	}
}
