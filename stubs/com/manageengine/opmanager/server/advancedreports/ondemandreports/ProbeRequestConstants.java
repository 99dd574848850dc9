/* Plain stand-in for the host's on-demand report request codes: only lets the project's code run. */
package com.manageengine.opmanager.server.advancedreports.ondemandreports;

public class ProbeRequestConstants
{
	public static final long ALL_PROBES_DOWN = -1L;
	public static final long INTERNAL_ERROR = -2L;
}
