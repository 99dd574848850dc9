/* Stand-in for the hosting server's start-up check runner: the maintenance page is written to the log and the call
   returns when the check's watchdog finds the problem gone. */
package com.adventnet.start.checks;

import java.util.logging.Logger;

import com.adventnet.start.opm.StartupHandlerUtil;

public class StartupCheckHandler
{
	private static final Logger LOGGER = Logger.getLogger(StartupCheckHandler.class.getName());
	private static final StartupCheckHandler INSTANCE = new StartupCheckHandler();

	public static StartupCheckHandler getInstance()
	{
		return INSTANCE;
	}

	// The host runs its registered check of that name; no such checks are registered here.
	public void doProbeStartupCheck(String checkName, Object params)
	{
		LOGGER.info("Startup check " + checkName + ": no check registered");
	}

	public void showMaintanenceModePage(StartupChecks check)
	{
		check.setValues();
		LOGGER.warning("Maintenance mode: " + check.pageHeading + " :: " + check.errorMessage + " :: " + check.solutionDetails);
		StartupHandlerUtil.getInstance().setHoldOn(true);
		check.invokeWatchDog();
	}
}
