// Stand-in for the installer host's API: only what CheckForServerProcess calls.
package com.ibm.cic.agent.core.api;

/** The installer, as a check sees it. */
public interface IAgent {
	/** Every profile installed on this machine. */
	IProfile[] getAllProfiles();
}
