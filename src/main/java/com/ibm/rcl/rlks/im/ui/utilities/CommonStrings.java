package com.ibm.rcl.rlks.im.ui.utilities;

/**
 * Strings that the product's installer plug-ins share.
 */
public class CommonStrings {
	/**
	 * Every error status carries this as its plug-in id.
	 */
	private static final String ERROR_STATUS_UID = "com.ibm.rcl.rlks.im"; //$NON-NLS-1$

	private CommonStrings() {
	}

	/** The id that every error status of the product's installer plug-ins carries. */
	public static String getErrorStatusUIDString() {
		return ERROR_STATUS_UID;
	}
}
