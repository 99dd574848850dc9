/* Stand-in for the hosting server's base of start-up checks: a check fills in the maintenance page text and may run a
   watchdog that waits until the problem is gone. */
package com.adventnet.start.checks;

import com.adventnet.start.opm.StartupHandlerUtil;

public class StartupChecks
{
	protected StartupHandlerUtil startupHandlerUtil = StartupHandlerUtil.getInstance();
	protected String pageHeading;
	protected String errorMessage;
	protected String solutionDetails;

	public void setValues()
	{
	}

	protected void invoke() throws Exception
	{
	}

	public void invokeWatchDog()
	{
	}

	public void setPageHeading(String pageHeading)
	{
		this.pageHeading = pageHeading;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	public void setSolutionDetails(String solutionDetails)
	{
		this.solutionDetails = solutionDetails;
	}
}
