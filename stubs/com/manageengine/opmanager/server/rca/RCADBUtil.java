/* Plain stand-in for the host's root-cause analysis store (no RCA linked): only lets the project's code run. */
package com.manageengine.opmanager.server.rca;

import java.util.HashMap;
import java.util.Map;

public class RCADBUtil
{
	public Map getAlarmAssociatedRCA(String entity)
	{
		return new HashMap();
	}
}
