/* Plain stand-in for the host's NCM module API: only lets the project's code run. */
package com.adventnet.ncm.client.schedule;

import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.Scheduler;
import java.util.Arrays;
import java.util.logging.Logger;

public class ScheduleUtils
{
	private static void log(Object... call)
	{
		Logger.getLogger(ScheduleUtils.class.getName()).info(Arrays.deepToString(call));
	}

	public static void updateScheduleStatus(long[] scheduleIds, String status)
	{
		log("updateScheduleStatus", scheduleIds, status);
	}

	public static void deleteSchedules(long[] scheduleIds)
	{
		log("deleteSchedules", scheduleIds);
	}

	public static void deleteSubSchedules(DataObject schedules, boolean deleteParent, Scheduler scheduler)
	{
		log("deleteSubSchedules", schedules, deleteParent);
	}
}
