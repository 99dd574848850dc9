/* Plain stand-in for the host's on-demand report generator on the probe: only lets the project's code run. */
package com.manageengine.opmanager.server.advancedreports.ondemandreports.probe;

import com.manageengine.opmanager.server.advancedreports.ondemandreports.OnDemandReportBuilder;

public class OnDemandReportRequestHandler
{
	public void handleRequest(OnDemandReportBuilder builder)
	{
	}
}
