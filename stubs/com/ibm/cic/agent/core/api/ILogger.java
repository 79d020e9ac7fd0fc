// Stand-in for the installer host's API: only what CheckForServerProcess calls.
package com.ibm.cic.agent.core.api;

/** The installer's log. */
public interface ILogger {
	void debug(Throwable throwable);

	void error(Throwable throwable);
}
