/*
 * Supplies the options program node in the same way as the FT Sensor one, with its own node class
 * and programnode_options.html; its distinct title is what the tests' insert FT Sensor: Options
 * command matches.
 */
package com.ur.urcap.ATI_FT.impl;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.ProgramNodeService;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;

import java.io.InputStream;

public class MyDaemonProgramNodeServiceOptions implements ProgramNodeService {

	@Override
	public ProgramNodeContribution createNode(URCapAPI api, DataModel model) {
		return new MyDaemonProgramNodeContributionOptions(api, model);
	}

	@Override
	public String getTitle() {
		return "FT Sensor: Options";
	}

	@Override
	public InputStream getHTML() {
		return getClass().getResourceAsStream("/com/ur/urcap/ATI_FT/impl/programnode_options.html");
	}
}
