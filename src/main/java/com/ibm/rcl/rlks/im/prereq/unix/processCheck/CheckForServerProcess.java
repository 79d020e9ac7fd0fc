package com.ibm.rcl.rlks.im.prereq.unix.processCheck;

import com.ibm.cic.agent.core.api.IAgent;
import com.ibm.cic.agent.core.api.IAgentJob;
import com.ibm.cic.agent.core.api.ILogger;
import com.ibm.cic.agent.core.api.IMLogger;
import com.ibm.cic.agent.core.api.IMStatuses;
import com.ibm.cic.agent.core.api.IProfile;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.ISelectionExpression;
import com.ibm.rcl.rlks.im.ui.utilities.CommonStrings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * Installer selection expression that fails when lmgrd, ibmratl or lmutil is running, or when an
 * administration agent set up for this key server answers on one of its ports.
 */
public class CheckForServerProcess implements ISelectionExpression {
	
	public static final String SCRIPT_FILE_NAME = "rlksCheckProc_"; //$NON-NLS-1$
	public static final String SCRIPT_RESULT_FILE_NAME = "rlksCheckProcResult_"; //$NON-NLS-1$
	private static final String RLKS_UNIX_BIN_FOLDER = "/bin"; //$NON-NLS-1$
	private static final String RLKS_ADMIN_AGENT_OFFERING_ID = "com.ibm.rcl.install.server.admin.agent"; //$NON-NLS-1$
	private static final String RLKSAGENT_PROD_NAME = "IBM Rational License Key Server Administration Agent"; //$NON-NLS-1$
	private static final String TOKEN = "@@@"; //$NON-NLS-1$
	private static final String RLKSAGENT_BOOTSTRAP_FILE_LOC = "/servers/rclagent/bootstrap.properties"; //$NON-NLS-1$
	private static final String RLKSAGENT_BOOTSTRAP_PROPNAME_HTTP = "RCL_AGENT_SERVER_PORT_HTTP"; //$NON-NLS-1$
	private static final String RLKSAGENT_BOOTSTRAP_PROPNAME_HTTPS = "RCL_AGENT_SERVER_PORT_HTTPS";	 //$NON-NLS-1$
	private static final String RLKSAGENT_CONFIG_FILE_LOC = "/servers/rclagent/conf/rclagent/rclagentconf.properties";	 //$NON-NLS-1$
	private static final String RLKSAGENT_CONFIG_PROPNAME_LIC_TYPE = "AGENT_TYPE"; //$NON-NLS-1$
	private static final String RLKSAGENT_CONFIG_PROPVAL_LIC_TYPE_RLKS = "FLEX"; //$NON-NLS-1$
	private static final String RLKSAGENT_CONFIG_PROPNAME_LIC_LOC = "INSTALL_LOC"; //$NON-NLS-1$

	public CheckForServerProcess() {
		super();
	}

	
	public File resultFile =null;
	public File scriptFile =null; 
	private ILogger logger = null;
	/* (non-Javadoc)
	 * @see com.ibm.cic.common.core.model.ISelectionExpression#evaluate(com.ibm.cic.common.core.model.ISelectionExpression.EvaluationContext)
	 */
	public IStatus evaluate(EvaluationContext context) {
		
		// Any IOException or InterruptedException from the check becomes an error status, so
		// evaluate never throws.
		IStatus CheckStatus = Status.OK_STATUS;
		try {
			CheckStatus = isServerProcessesRunning(context);
		} catch (IOException e) {
			CheckStatus = IMStatuses.ERROR.get(CommonStrings.getErrorStatusUIDString(), e, Messages.CHECK_SERVER_PROC_PROB_OCCURED, null);
			getLoggerForThisClass().debug(e);
		} catch (InterruptedException e) {
			CheckStatus = IMStatuses.ERROR.get(CommonStrings.getErrorStatusUIDString(), e, Messages.CHECK_SERVER_PROC_PROB_OCCURED, null);
			getLoggerForThisClass().debug(e);
		} finally {
			// The temp files are only needed while the check runs.
			if (scriptFile != null) scriptFile.delete();
			if (resultFile != null) resultFile.delete();
		}
		
		return CheckStatus;
	}

	/**
	 * @param context
	 * @throws IOException 
	 * @throws InterruptedException 
	 */
	private IStatus isServerProcessesRunning(EvaluationContext context) throws IOException, InterruptedException {
		// Check for the following processes lmgrd, ibmratl, and lmutil
		String[] checkForProcess = {"lmgrd" , "ibmratl", "lmutil"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ArrayList<String> resultString = new ArrayList<String>();
		String interResult = null;
		/*create the script file*/
		createScriptFile();
		
		
		// All three runs share one script and one result file. Each run overwrites the file, so it
		// must be read before the next process name is checked.
		for (int i =0 ; i < checkForProcess.length; i++)
		{
			/*Execute the script for each processs*/
			ExecuteScriptFile(checkForProcess[i]);
			
			/*Read the output file to got the output*/
			if ( (interResult = readResultFile(checkForProcess[i])) != null)
			{
				resultString.add(interResult);
			}
		}
		
		/*Check whether an RLKS agent configured with this RLKS is running*/
		String profileVal = checkIsRLKSAgentConfiguredWithThisRLKS(context);
		if (profileVal != null)
		{
			// The agent entry counts as one more hit. With all three processes found, this gives
			// four entries, which the case 4 message covers.
			resultString.add(RLKSAGENT_PROD_NAME+" - "+profileVal); //$NON-NLS-1$
		}
		
	
		
		/*Build the status from the number of running processes found*/
		IStatus returnStatus = null;
		// The entry count picks the message whose NLS placeholders match the list. Zero entries
		// falls to default and passes. Any count above four would also pass silently, so a new
		// check needs a new case here.
		switch (resultString.size())
		{
		 case 1:
				returnStatus = IMStatuses.ERROR.get(CommonStrings.getErrorStatusUIDString(),
						Messages.CHECK_SERVER_PROC_IMPACT,
						NLS.bind(Messages.CHECK_SERVER_PROC_USER_ACTION_FOR_1_PROC, resultString.toArray()),
						1, Messages.CHECK_SERVER_PROC_EXPLANATION);
		 break;
		 
		 case 2:
				returnStatus = IMStatuses.ERROR.get(CommonStrings.getErrorStatusUIDString(),
						Messages.CHECK_SERVER_PROC_IMPACT,
						NLS.bind(Messages.CHECK_SERVER_PROC_USER_ACTION_FOR_2_PROC, resultString.toArray()),
						1, Messages.CHECK_SERVER_PROC_EXPLANATION);
		 break;
		 
		 case 3:
				returnStatus = IMStatuses.ERROR.get(CommonStrings.getErrorStatusUIDString(),
						Messages.CHECK_SERVER_PROC_IMPACT,
						NLS.bind(Messages.CHECK_SERVER_PROC_USER_ACTION_FOR_3_PROC, resultString.toArray()),
						1, Messages.CHECK_SERVER_PROC_EXPLANATION);
		 break;
    	 
		 case 4:
				returnStatus = IMStatuses.ERROR.get(CommonStrings.getErrorStatusUIDString(),
						Messages.CHECK_SERVER_PROC_IMPACT,
						NLS.bind(Messages.CHECK_SERVER_PROC_USER_ACTION_FOR_4_PROC, resultString.toArray()),
						1, Messages.CHECK_SERVER_PROC_EXPLANATION);
		 break;
		 
		 default:	 
			returnStatus =  Status.OK_STATUS;
		}
		return returnStatus;
	}



protected void createScriptFile() throws IOException {
	   FileWriter scriptFileWriter = null;
	   BufferedWriter scriptBufferedWriter = null;
	   
	    // Both temp files are created again on every call, and evaluate deletes them. The script
	    // only works on them by file name.
	    scriptFile = File.createTempFile(SCRIPT_FILE_NAME, ".sh"); //$NON-NLS-1$
	    resultFile = File.createTempFile(SCRIPT_RESULT_FILE_NAME, ".result"); //$NON-NLS-1$
	    scriptFileWriter = new FileWriter(scriptFile);
	    scriptBufferedWriter = new BufferedWriter(scriptFileWriter);

	    scriptBufferedWriter.write("#!/bin/sh"); //$NON-NLS-1$

	    scriptBufferedWriter.newLine();
	    // $1 is the process name to grep for and $2 is the result file. Output is redirected, so
	    // the file is truncated even when grep finds nothing.
	    scriptBufferedWriter.write("ps -e | grep $1>$2"); //$NON-NLS-1$
	     
	    if (scriptBufferedWriter != null){
		    scriptBufferedWriter.close();
		}
		if (scriptFileWriter != null) {
			scriptFileWriter.close();
		}
} 



private void ExecuteScriptFile(String processName) throws IOException, InterruptedException{

	ArrayList<String> command = new ArrayList<String>();
    command.add("/bin/sh"); //$NON-NLS-1$
    // Bare file names are passed, so they resolve only because the working directory is set to the
    // script's folder below.
    command.add(scriptFile.getName());
    command.add(processName);
    command.add(resultFile.getName());
	ProcessBuilder proc = new ProcessBuilder(command);
	File proc_workDir = new File(scriptFile.getParent());
	proc.directory(proc_workDir);
	Process procObj= proc.start();
	// Waits for the script to finish so the result file is complete before it is read. The exit
	// status is ignored.
	procObj.waitFor();
	
}

private String readResultFile(String processName) throws IOException{
	
	String result = null;
	FileReader resultFileReader = new FileReader(resultFile);
	BufferedReader resultBufferedReader = new BufferedReader(resultFileReader);
	String buffString;
	String[] splitStr ;
	
	/* every line of the file is checked*/
	while ((buffString = resultBufferedReader.readLine()) != null) {
		// Each matching ps line is examined. Field 0 is skipped because ps -e output
		// begins with the PID, or with leading whitespace that splits into an empty field. An
		// exact field match rules out names that merely contain the text grep matched.
		splitStr = buffString.split("\\s"); //$NON-NLS-1$
		for (int i =1; i < splitStr.length; i++)
		{
			// trim() returns a new string that is discarded, so this line has no effect. Splitting
			// on single whitespace already leaves no spaces inside a field.
			splitStr[i].trim();
			if (splitStr[i].equals(processName))
			{
				result = processName;	
			}
		}
	}
	
	if (resultBufferedReader != null ) 
	{
		resultBufferedReader.close();
	}
	if (resultFileReader != null ) 
	{
		resultFileReader.close();
	}
	
	return result;
	
}


	/**
	 * Check if an RLKS agent configured with this RLKS is running.
	 * @param context
	 * @return Install location of the running agent if found, else null.
	 */
private String checkIsRLKSAgentConfiguredWithThisRLKS(EvaluationContext context) {

		// check to see if the RLKS offering we want to install has an agent
		// installed with / pointing
		// to it.
		// If RLKS has an agent installed but that agent is configured for a
		// different RLKS
		// then not an issue and can continue with installation.
		String profileVal = null;
		if (context != null) {
			// Assumes the context also implements IAdaptable. A non-adaptable context would throw
			// ClassCastException here, and this method does not catch it.
			IAdaptable adaptable = (IAdaptable) context;
			// get the job
			IAgentJob job = adaptable.getAdapter(IAgentJob.class);
			// get the RLKS install path. This is the path we want to use to
			// check if an agent is installed that uses this RLKS
			String rlksInstallLocation = (job.getAssociatedProfile())
					.getInstallLocation();
			if (rlksInstallLocation != null) {
				rlksInstallLocation = rlksInstallLocation.trim();

				// Append the bin folder to RLKS location
				rlksInstallLocation += RLKS_UNIX_BIN_FOLDER;

				// Get the hash table of RLKS Agent profile id and agent install
				// location, if any agents are installed with the same RLKS
				IAgent agent = adaptable.getAdapter(IAgent.class);
				Hashtable<String, String> agents = getListOfInstalledRLKSAgentOfferings(
						agent, rlksInstallLocation);

				if (agents != null) {
					// Get hash table for profile id and port numbers for each
					// of the installed Agent
					Hashtable<String, String> ports = getPortsOfRLKSAgentConfiguredToThisRLKS(agents);

					if (ports != null) {
						// For all the configured ports, check if Agent service
						// is running on that port.
						// If at least one is running, return the Agent location
						Set<String> keys = ports.keySet();
						// The keys have the form profileId@@@offeringId@@@http or @@@https. The
						// first two parts rebuild the key used in the agents table. If several
						// agents are running, the last one iterated wins.
						for (String profileId : keys) {
							if (checkAgentRunningOnthisport(ports.get(profileId))) {
								// String.split takes a regex, but "@@@" has no special characters,
								// so it splits on the literal text. A profile id that itself
								// contains @@@ would shift the parts.
								String[] splitted = profileId.split(TOKEN);
								if (splitted != null && splitted.length > 1)
									// Get the install location for the profile id
									// where Agent service is running
									profileVal = agents.get(splitted[0] + TOKEN
											+ splitted[1]);
							}
						}
					}
				}
			}
		}
		return profileVal;
	}

	/**
	 * Returns a hash table of RLKS Agent profile and offering id mapped to the
	 * agent install location, if any agent is installed configured with an
	 * RLKS already installed.
	 * 
	 * @param agent
	 * @param rlksInstallLocation
	 * @return hash table containing profile id and location mapping. null if
	 *         no Agent found with rlksInstallLocation configured.
	 */
	private Hashtable<String, String> getListOfInstalledRLKSAgentOfferings(
			IAgent agent, String rlksInstallLocation) {

		// We are iterating through the profiles to see if any RLKS agent is
		// configured to rlksInstallLocation.
		// If rlksInstallLocation and the dir location to which the Agent is
		// configured contain one another then return the Agent profile id
		// and location

		Hashtable<String, String> installedOfferings = new Hashtable<String, String>();

		IProfile[] profiles = agent.getAllProfiles();
		for (IProfile profile : profiles) {

			// Get the profile location
			String location = profile.getInstallLocation();

			// Get the offering installed to this profile
			IOffering[] offerings = profile.getInstalledOfferings();
			for (IOffering offering : offerings) {
				// Check for RLKSAgent offering
				if (offering.getIdentity().getId().contains(
						RLKS_ADMIN_AGENT_OFFERING_ID)) {
					// Check for the RLKS install_loc and license type within
					// the Agent configuration properties file
					File configFile = new File(location
							+ RLKSAGENT_CONFIG_FILE_LOC);
					Properties configPropertiesFile = new Properties();
					try {
						// A missing file or a load failure is only logged, and that agent is skipped.
						try (FileInputStream configStream = new FileInputStream(configFile)) {
							configPropertiesFile.load(configStream);
						}
						String licType = configPropertiesFile
								.getProperty(RLKSAGENT_CONFIG_PROPNAME_LIC_TYPE);
						String licLoc = configPropertiesFile
								.getProperty(RLKSAGENT_CONFIG_PROPNAME_LIC_LOC);

						// licType must be RLKS type and licLoc should contain
						// the RLKS install path.
						if ((licType != null && licType.equalsIgnoreCase(RLKSAGENT_CONFIG_PROPVAL_LIC_TYPE_RLKS))
								&& (licLoc != null && (rlksInstallLocation
										.contains(licLoc) || licLoc
										.contains(rlksInstallLocation))))
							// Add the Agent profile id and offering id
							// with the agent location into the hash table
							installedOfferings.put(profile.getProfileId()
									+ TOKEN + offering.getIdentity().getId(),
									location);

					} catch (Exception iox) {
						getLoggerForThisClass().error(iox);
					}
				}
			}
		}

		// An empty result is turned into null, which callers use as the signal for no agents
		// found.
		if (installedOfferings.isEmpty())
			installedOfferings = null;
		return installedOfferings;
	}

	/**
	 * Returns the hash table of ports for each installed RLKS agent
	 * profiles.
	 * 
	 * @param agentsInstalled
	 *            -- Hash table containing profile id mapping to agent install location
	 * @return Hash table containing profile id and protocol mapping to the
	 *         ports for the profile. Returns null if there are no ports
	 *         configured for any agent in the agentsInstalled hash table
	 */
	private Hashtable<String, String> getPortsOfRLKSAgentConfiguredToThisRLKS(
			Hashtable<String, String> agentsInstalled) {

		Hashtable<String, String> ports = new Hashtable<String, String>();
		Set<String> keys = agentsInstalled.keySet();

		for (String profileId : keys) {
			// Get the bootstrap file for every Agent profile
			File bootStrapFile = new File(agentsInstalled.get(profileId)
					+ RLKSAGENT_BOOTSTRAP_FILE_LOC);
			try {
				if (bootStrapFile.isFile()) {
					// load the bootstrap file
					Properties portProperties = new Properties();
					try (FileInputStream bootStrapStream = new FileInputStream(bootStrapFile)) {
						portProperties.load(bootStrapStream);
					}

					// check if any properties were loaded
					if (!portProperties.isEmpty()) {
						// Both ports are recorded under separate keys, so an agent is treated as
						// running if either port accepts a connection.
						String port = portProperties
								.getProperty(RLKSAGENT_BOOTSTRAP_PROPNAME_HTTP);
						if (port != null) {
							ports.put(profileId + TOKEN + "http", port); //$NON-NLS-1$

						}
						port = portProperties
								.getProperty(RLKSAGENT_BOOTSTRAP_PROPNAME_HTTPS);
						if (port != null) {
							ports.put(profileId + TOKEN + "https", port); //$NON-NLS-1$
						}
					}
				}
			} catch (Exception iox) {
				getLoggerForThisClass().error(iox);
			}
		}

		// Returns null when no agent has a port, which callers test instead of checking for
		// emptiness.
		if (ports.isEmpty())
			ports = null;

		return ports;
	}

	/**
	 * Checks if there is a service up and running using the port.
	 * 
	 * @param port
	 * @return true if a service is running using the port. false if service is not running or if any exception/error occurs 
	 */
	private boolean checkAgentRunningOnthisport(String port) {
		boolean retVal = false;
		try {
			// try and connect, a ConnectException will be thrown if we cant
			new Socket("localhost", Integer.parseInt(port.trim())).close(); //$NON-NLS-1$
			retVal = true;
		} catch (ConnectException cx) {
			// Dont print connection error
		} catch (Exception e) {
			getLoggerForThisClass().error(e);
		}

		return retVal;
	}
	/**
	 * Created lazily on first use; this is not synchronized.
	 */
	private ILogger getLoggerForThisClass() {
		if (logger == null) {
			logger = IMLogger.getLogger(this.getClass());
		}
		return logger;
	}
}
