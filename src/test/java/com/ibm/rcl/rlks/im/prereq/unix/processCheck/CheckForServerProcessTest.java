/*
 * Tests CheckForServerProcess against real processes and sockets on a Linux host. Copies of
 * /bin/sleep run under server process names, and fake agent installs in a temp folder point at a
 * local listener's port. RunCheck.context builds each evaluation context from the same argument
 * strings that its command line takes. Every started process is recorded in a list and ended after
 * each test, so one test's processes cannot change the next test's outcome.
 */
package com.ibm.rcl.rlks.im.prereq.unix.processCheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cic.common.core.model.ISelectionExpression.EvaluationContext;
import com.ibm.rcl.rlks.im.prereq.unix.processCheck.example.RunCheck;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheckForServerProcessTest {
	/**
	 * The offering id that marks a profile as an agent install; agentProfile puts it in the
	 * profile argument.
	 */
	private static final String AGENT_OFFERING = "com.ibm.rcl.install.server.admin.agent.main";

	@TempDir
	Path temp;

	private final List<Process> started = new ArrayList<Process>();

	@AfterEach
	void endProcesses() throws InterruptedException {
		for (Process process : started) {
			process.destroy();
			// Waiting until each process has ended keeps a leftover lmgrd from still being listed
			// when the next test runs.
			process.waitFor();
		}
	}

	/** Runs a copy of sleep under the given name, so that ps -e lists it by that name. */
	private void startProcess(String name) throws IOException {
		Path copy = temp.resolve(name);
		Files.copy(Paths.get("/bin/sleep"), copy);
		// Files.copy without COPY_ATTRIBUTES need not keep the execute permission, so it is set
		// again here.
		copy.toFile().setExecutable(true);
		started.add(new ProcessBuilder(copy.toString(), "60").start());
	}

	/** Sets up an agent install in the temp folder, configured for the key server at installLoc. */
	private String agentProfile(String installLoc, int httpPort) throws IOException {
		Path agent = temp.resolve("agent");
		Path conf = Files.createDirectories(agent.resolve("servers/rclagent/conf/rclagent"));
		Files.writeString(conf.resolve("rclagentconf.properties"), "AGENT_TYPE=FLEX\nINSTALL_LOC=" + installLoc + "\n");
		Files.writeString(agent.resolve("servers/rclagent/bootstrap.properties"), "RCL_AGENT_SERVER_PORT_HTTP=" + httpPort + "\n");
		// This is the "profile id,offering id,install location" argument that RunCheck.context
		// splits into three fields, with the agent folder as the install location.
		return "agentprofile," + AGENT_OFFERING + "," + agent;
	}

	/** Lists the files under the temp folder that this JVM still holds open. */
	private List<Path> openFilesUnderTemp() throws IOException {
		Path root = temp.toRealPath();
		// Each entry in /proc/self/fd is a symbolic link to a file that this JVM has open.
		try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
			return descriptors.map(descriptor -> {
				try {
					return Files.readSymbolicLink(descriptor);
				} catch (IOException closedMeanwhile) {
					// A descriptor can close between listing and reading, and an empty path never
					// starts with root, so the filter drops it.
					return Paths.get("");
				}
			}).filter(file -> file.startsWith(root)).collect(Collectors.toList());
		}
	}

	private static IStatus evaluate(String... args) {
		return new CheckForServerProcess().evaluate(RunCheck.context(args));
	}

	@Test
	void runningServerProcessFailsTheCheck() throws IOException {
		startProcess("lmgrd");
		CheckForServerProcess check = new CheckForServerProcess();
		IStatus status = check.evaluate(RunCheck.context("/opt/keyserver"));
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertTrue(status.getMessage().contains(NLS.bind(Messages.CHECK_SERVER_PROC_USER_ACTION_FOR_1_PROC, "lmgrd")), status.getMessage());
		// Beyond the error, the check must also delete its script and result files once it has
		// evaluated.
		assertFalse(check.scriptFile.exists() || check.resultFile.exists(), "temp files left behind");
	}

	@Test
	void lookAlikeProcessNeitherFailsTheCheckNorHidesTheServer() throws IOException {
		startProcess("lmgrdx");
		assertTrue(evaluate("/opt/keyserver").isOK());

		startProcess("lmgrd");
		// With both names running, the look-alike must not stop the search before lmgrd is found.
		assertEquals(IStatus.ERROR, evaluate("/opt/keyserver").getSeverity(), "lmgrd listed after lmgrdx");
	}

	@Test
	void answeringAgentOfThisKeyServerFailsTheCheck() throws IOException {
		// Port 0 picks a free port; the backlog queues the check's connection without any accept
		// call, so the agent seems to answer.
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			String agent = agentProfile("/opt/keyserver/bin", listener.getLocalPort());
			IStatus status = evaluate("/opt/keyserver", agent);
			assertEquals(IStatus.ERROR, status.getSeverity());
			assertTrue(status.getMessage().contains("Administration Agent - " + temp.resolve("agent")), status.getMessage());
			assertEquals(List.of(), openFilesUnderTemp(), "agent files left open");

			// The same agent is configured for /opt/keyserver/bin, so the check passes when it
			// looks at another key server.
			assertTrue(evaluate("/opt/otherserver", agent).isOK(), "agent of another key server");
		}
	}

	@Test
	void agentThatDoesNotAnswerPasses() throws IOException {
		int port;
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Closing the listener leaves its port with nothing listening, so the agent at that
			// port does not answer.
			port = listener.getLocalPort();
		}
		assertTrue(evaluate("/opt/keyserver", agentProfile("/opt/keyserver/bin", port)).isOK());
	}

	@Test
	void threeProcessesAndAnAgentGiveTheFourNameMessage() throws IOException {
		for (String name : new String[] {"lmgrd", "ibmratl", "lmutil"}) {
			startProcess(name);
		}
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			IStatus status = evaluate("/opt/keyserver", agentProfile("/opt/keyserver", listener.getLocalPort()));
			assertEquals(IStatus.ERROR, status.getSeverity());
			for (String name : new String[] {"lmgrd", "ibmratl", "lmutil", "Administration Agent - " + temp.resolve("agent")}) {
				assertTrue(status.getMessage().contains(name), status.getMessage());
			}
		}
	}

	@Test
	void failureOfTheCheckBecomesAnErrorStatus() {
		IOException failure = new IOException("no temp folder");
		// Failing at script creation stands in for any I/O failure, which the check must return as
		// an error status holding that same exception.
		CheckForServerProcess check = new CheckForServerProcess() {
			@Override
			protected void createScriptFile() throws IOException {
				throw failure;
			}
		};
		EvaluationContext context = RunCheck.context("/opt/keyserver");
		IStatus status = check.evaluate(context);
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertSame(failure, status.getException());
		assertTrue(status.getMessage().contains(Messages.CHECK_SERVER_PROC_PROB_OCCURED), status.getMessage());
	}
}
