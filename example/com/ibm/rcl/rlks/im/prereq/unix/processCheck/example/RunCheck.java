// Does the installer host's part: builds the evaluation context from the command line, evaluates
// CheckForServerProcess and prints the status.
package com.ibm.rcl.rlks.im.prereq.unix.processCheck.example;

import com.ibm.cic.agent.core.api.IAgent;
import com.ibm.cic.agent.core.api.IAgentJob;
import com.ibm.cic.agent.core.api.IProfile;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.ISelectionExpression.EvaluationContext;
import com.ibm.rcl.rlks.im.prereq.unix.processCheck.CheckForServerProcess;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;

/**
 * Usage: RunCheck &lt;key server install location&gt; [&lt;profile id&gt;,&lt;offering id&gt;,&lt;install location&gt; ...]
 */
public class RunCheck {

	/**
	 * Everything the check needs comes from the arguments, so at least the key server location
	 * must be given.
	 */
	public static void main(String[] args) {
		if (args.length == 0) {
			System.err.println("usage: RunCheck <key server install location> [<profile id>,<offering id>,<install location> ...]"); //$NON-NLS-1$
			return;
		}
		IStatus status = new CheckForServerProcess().evaluate(context(args));
		System.out.println(status.isOK() ? "OK" : "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$
		if (!status.isOK()) {
			System.out.println(status.getMessage());
		}
		if (status.getException() != null) {
			status.getException().printStackTrace();
		}
	}

	/**
	 * The context that the installer hands to the check: the job changes the key server's profile
	 * at args[0], and the installer knows that profile and one more for each later argument.
	 */
	public static EvaluationContext context(String... args) {
		// The key server profile is built with no offerings.
		IProfile keyServer = profile("keyserver", args[0]); //$NON-NLS-1$
		List<IProfile> profiles = new ArrayList<IProfile>();
		// The key server profile is also the first of all the profiles the agent reports.
		profiles.add(keyServer);
		for (int i = 1; i < args.length; i++) {
			// A limit of 3 keeps later commas in the install location: "p,o,/a,b" gives "p", "o"
			// and "/a,b". With fewer than two commas, fields[2] throws
			// ArrayIndexOutOfBoundsException.
			String[] fields = args[i].split(",", 3); //$NON-NLS-1$
			IOffering.Identity identity = () -> fields[1];
			profiles.add(profile(fields[0], fields[2], () -> identity));
		}
		IAgentJob job = () -> keyServer;
		IAgent agent = () -> profiles.toArray(new IProfile[0]);
		return new Context(job, agent);
	}

	private static IProfile profile(String id, String location, IOffering... offerings) {
		return new IProfile() {
			public String getProfileId() {
				return id;
			}

			public String getInstallLocation() {
				return location;
			}

			public IOffering[] getInstalledOfferings() {
				return offerings;
			}
		};
	}

	/**
	 * Adapts only to IAgentJob and IAgent.
	 */
	private static final class Context implements EvaluationContext, IAdaptable {
		private final IAgentJob job;
		private final IAgent agent;

		Context(IAgentJob job, IAgent agent) {
			this.job = job;
			this.agent = agent;
		}

		public <T> T getAdapter(Class<T> adapter) {
			if (adapter == IAgentJob.class) {
				return adapter.cast(job);
			}
			// Any other type gives null, as IAdaptable expects for types it does not adapt to.
			return adapter == IAgent.class ? adapter.cast(agent) : null;
		}
	}
}
