/* Plain stand-in for the host's NCM module API: only lets the project's code run. */
package com.adventnet.ncm.devicemgmt.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Logger;

public class DownloadRequestUtil
{
	private static final DownloadRequestUtil INSTANCE = new DownloadRequestUtil();

	public static DownloadRequestUtil getInstance()
	{
		return INSTANCE;
	}

	private static void log(Object... call)
	{
		Logger.getLogger(DownloadRequestUtil.class.getName()).info(Arrays.deepToString(call));
	}

	public void createDownloadScheduleRequest(Long scheduleId, Long loginId, String state, HashMap details)
	{
		log("createDownloadScheduleRequest", scheduleId, loginId, state, details);
	}

	public boolean isWaitingForApproval_Schedule(long[] scheduleIds)
	{
		return false;
	}
}
