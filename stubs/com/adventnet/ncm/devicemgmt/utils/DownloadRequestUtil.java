/* Plain stand-in for the host's NCM module API: only lets the project's code run. */
package com.adventnet.ncm.devicemgmt.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

public class DownloadRequestUtil
{
	private static final DownloadRequestUtil INSTANCE = new DownloadRequestUtil();

	public static DownloadRequestUtil getInstance()
	{
		return INSTANCE;
	}

	/* Calls handed to this module, kept so a run can show they arrived. */
	public static final List<Object[]> RECEIVED = Collections.synchronizedList(new ArrayList<>());

	private static void keep(Object... call)
	{
		RECEIVED.add(call);
		Logger.getLogger(DownloadRequestUtil.class.getName()).info(Arrays.deepToString(call));
	}

	public void createDownloadScheduleRequest(Long scheduleId, Long loginId, String state, HashMap details)
	{
		keep("createDownloadScheduleRequest", scheduleId, loginId, state, details);
	}

	public boolean isWaitingForApproval_Schedule(long[] scheduleIds)
	{
		return false;
	}
}
