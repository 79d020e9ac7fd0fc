// Stand-in for the installer host's API: a logger that writes to standard error.
package com.ibm.cic.agent.core.api;

/** Hands out the installer's loggers. */
public final class IMLogger {
	private IMLogger() {
	}

	public static ILogger getLogger(Class<?> owner) {
		return new ILogger() {
			public void debug(Throwable throwable) {
				System.err.println("DEBUG " + owner.getName() + ": " + throwable); //$NON-NLS-1$ //$NON-NLS-2$
			}

			public void error(Throwable throwable) {
				System.err.println("ERROR " + owner.getName() + ": " + throwable); //$NON-NLS-1$ //$NON-NLS-2$
			}
		};
	}
}
