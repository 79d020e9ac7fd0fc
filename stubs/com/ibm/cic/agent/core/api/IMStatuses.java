// Stand-in for the installer host's API: builds the statuses that a check returns.
package com.ibm.cic.agent.core.api;

import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/** Status kinds; each builds a real Status whose message holds every text given, one a line. */
public enum IMStatuses {
	ERROR(IStatus.ERROR);

	private final int severity;

	IMStatuses(int severity) {
		this.severity = severity;
	}

	/** A status for a failure of the check itself. */
	public IStatus get(String uid, Throwable exception, String message, String explanation) {
		return new Status(severity, uid, 0, lines(message, explanation), exception);
	}

	/** A status that tells the user what was found and what to do. */
	public IStatus get(String uid, String impact, String userAction, int code, String explanation) {
		return new Status(severity, uid, code, lines(impact, userAction, explanation), null);
	}

	private static String lines(String... texts) {
		return Stream.of(texts).filter(Objects::nonNull).collect(Collectors.joining(System.lineSeparator()));
	}
}
