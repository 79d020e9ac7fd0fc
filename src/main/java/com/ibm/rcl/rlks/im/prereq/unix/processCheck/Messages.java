/*
 * Loads the localized texts that the server-process check uses to build its error statuses,
 * filling each public static field from the bundle once, when the class is first used.
 */
package com.ibm.rcl.rlks.im.prereq.unix.processCheck;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.rcl.rlks.im.prereq.unix.processCheck.messages"; //$NON-NLS-1$
	public static String CHECK_SERVER_PROC_EXPLANATION;
	public static String CHECK_SERVER_PROC_IMPACT;
	/**
	 * The caller picks the FOR_n_PROC text whose n equals the number of running items found, and
	 * binds that many arguments into it.
	 */
	public static String CHECK_SERVER_PROC_USER_ACTION_FOR_1_PROC;
	public static String CHECK_SERVER_PROC_USER_ACTION_FOR_2_PROC;
	public static String CHECK_SERVER_PROC_USER_ACTION_FOR_3_PROC;
	public static String CHECK_SERVER_PROC_USER_ACTION_FOR_4_PROC;
	public static String CHECK_SERVER_PROC_PROB_OCCURED;

	static {
		// NLS assigns each field the bundle value whose key equals its name, so renaming a field
		// requires renaming its key.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
