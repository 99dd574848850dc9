/* Plain stand-in for the host's NCM module API: only lets the project's code run. */
package com.adventnet.ncm.client.schedule;

import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.Scheduler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class ScheduleUtils
{
	/* Calls handed to this module, kept so a run can show they arrived. */
	public static final List<Object[]> RECEIVED = Collections.synchronizedList(new ArrayList<>());

	private static void keep(Object... call)
	{
		RECEIVED.add(call);
		Logger.getLogger(ScheduleUtils.class.getName()).info(Arrays.deepToString(call));
	}

	public static void updateScheduleStatus(long[] scheduleIds, String status)
	{
		keep("updateScheduleStatus", scheduleIds, status);
	}

	public static void deleteSchedules(long[] scheduleIds)
	{
		keep("deleteSchedules", scheduleIds);
	}

	public static void deleteSubSchedules(DataObject schedules, boolean deleteParent, Scheduler scheduler)
	{
		keep("deleteSubSchedules", schedules, deleteParent);
	}
}
