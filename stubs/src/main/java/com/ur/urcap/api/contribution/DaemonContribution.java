// Stand-in for the URCap API, which no registry serves: only what the plug-in and the PolyScope stand-in call.
package com.ur.urcap.api.contribution;

import java.net.URL;

public interface DaemonContribution {
	enum State {
		RUNNING, STOPPED, ERROR
	}

	void installResource(URL url);

	void start();

	void stop();

	State getState();
}
