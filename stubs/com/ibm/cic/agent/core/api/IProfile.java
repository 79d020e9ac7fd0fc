// Stand-in for the installer host's API: only what CheckForServerProcess calls.
package com.ibm.cic.agent.core.api;

import com.ibm.cic.common.core.model.IOffering;

/** An install location and the offerings installed there. */
public interface IProfile {
	String getProfileId();

	String getInstallLocation();

	IOffering[] getInstalledOfferings();
}
