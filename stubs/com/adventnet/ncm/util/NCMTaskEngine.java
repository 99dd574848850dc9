/* Plain stand-in for the host's NCM module API: only lets the project's code run. */
package com.adventnet.ncm.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.Scheduler;
import java.util.Arrays;
import java.util.logging.Logger;

public class NCMTaskEngine
{
	private static final NCMTaskEngine INSTANCE = new NCMTaskEngine();

	public static NCMTaskEngine getInstance()
	{
		return INSTANCE;
	}

	private static void log(Object... call)
	{
		Logger.getLogger(NCMTaskEngine.class.getName()).info(Arrays.deepToString(call));
	}

	public void createSchedule(DataObject schedule)
	{
		log("createSchedule", schedule);
	}

	public void scheduleWorkFlow(String scheduleName, String workFlowName, DataObject taskInput)
	{
		log("scheduleWorkFlow", scheduleName, workFlowName, taskInput);
	}

	public void setScheduledWorkFlowAuditStatus(String scheduleName, String workFlowName, boolean status)
	{
		log("setScheduledWorkFlowAuditStatus", scheduleName, workFlowName, status);
	}

	public Scheduler getScheduler()
	{
		return null;
	}
}
