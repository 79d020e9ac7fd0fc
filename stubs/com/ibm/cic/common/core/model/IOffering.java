// Stand-in for the installer host's API: only what CheckForServerProcess calls.
package com.ibm.cic.common.core.model;

/** A product that is installed into a profile. */
public interface IOffering {
	/** What names an offering. */
	interface Identity {
		String getId();
	}

	Identity getIdentity();
}
