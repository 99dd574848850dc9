/* Plain stand-in for the host's on-demand report filter: only lets the project's code run. */
package com.manageengine.opmanager.server.advancedreports.ondemandreports;

import java.io.Serializable;

public class OnDemandReportFilterObject implements Serializable
{
	private static final long serialVersionUID = 1L;
}
