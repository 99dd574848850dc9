/* Plain stand-in for the host's NCM module API: only lets the project's code run. */
package com.adventnet.ncm.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.Scheduler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class NCMTaskEngine
{
	private static final NCMTaskEngine INSTANCE = new NCMTaskEngine();

	public static NCMTaskEngine getInstance()
	{
		return INSTANCE;
	}

	/* Calls handed to this module, kept so a run can show they arrived. */
	public static final List<Object[]> RECEIVED = Collections.synchronizedList(new ArrayList<>());

	private static void keep(Object... call)
	{
		RECEIVED.add(call);
		Logger.getLogger(NCMTaskEngine.class.getName()).info(Arrays.deepToString(call));
	}

	public void createSchedule(DataObject schedule)
	{
		keep("createSchedule", schedule);
	}

	public void scheduleWorkFlow(String scheduleName, String workFlowName, DataObject taskInput)
	{
		keep("scheduleWorkFlow", scheduleName, workFlowName, taskInput);
	}

	public void setScheduledWorkFlowAuditStatus(String scheduleName, String workFlowName, boolean status)
	{
		keep("setScheduledWorkFlowAuditStatus", scheduleName, workFlowName, status);
	}

	public Scheduler getScheduler()
	{
		return null;
	}
}
