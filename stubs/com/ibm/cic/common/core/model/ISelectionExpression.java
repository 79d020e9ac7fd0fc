// Stand-in for the installer host's API: only what CheckForServerProcess uses.
package com.ibm.cic.common.core.model;

import org.eclipse.core.runtime.IStatus;

/** A check that the installer evaluates before it goes on; OK lets the install go on. */
public interface ISelectionExpression {
	/** What the installer hands to a check; the host's context also adapts to its own types. */
	interface EvaluationContext {
	}

	IStatus evaluate(EvaluationContext context);
}
