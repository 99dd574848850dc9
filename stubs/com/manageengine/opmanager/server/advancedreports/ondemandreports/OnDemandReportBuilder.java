/* Plain stand-in for the host's on-demand report request: only lets the project's code run. */
package com.manageengine.opmanager.server.advancedreports.ondemandreports;

import java.io.Serializable;

public class OnDemandReportBuilder implements Serializable
{
	private static final long serialVersionUID = 1L;
	private int moduleId;

	public int getModuleId()
	{
		return moduleId;
	}
}
