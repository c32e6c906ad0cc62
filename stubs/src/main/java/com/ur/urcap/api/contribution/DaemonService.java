// Stand-in for the URCap API, which no registry serves: only what the plug-in and the PolyScope stand-in call.
package com.ur.urcap.api.contribution;

import java.net.URL;

public interface DaemonService {
	void init(DaemonContribution daemonContribution);

	URL getExecutable();
}
