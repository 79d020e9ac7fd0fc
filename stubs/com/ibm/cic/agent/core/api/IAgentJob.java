// Stand-in for the installer host's API: only what CheckForServerProcess calls.
package com.ibm.cic.agent.core.api;

/** The install or change that the installer is about to run. */
public interface IAgentJob {
	/** The profile that the job installs into or changes. */
	IProfile getAssociatedProfile();
}
