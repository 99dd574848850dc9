/* Plain stand-in for the host's NCM module API: only lets the project's code run. */
package com.adventnet.ncm.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class UserStatisticsTracker
{
	private static final UserStatisticsTracker INSTANCE = new UserStatisticsTracker();

	public static UserStatisticsTracker getInstance()
	{
		return INSTANCE;
	}

	/* Calls handed to this module, kept so a run can show they arrived. */
	public static final List<Object[]> RECEIVED = Collections.synchronizedList(new ArrayList<>());

	private static void keep(Object... call)
	{
		RECEIVED.add(call);
		Logger.getLogger(UserStatisticsTracker.class.getName()).info(Arrays.deepToString(call));
	}

	public long getNCMClientStatistics(String key)
	{
		return 0;
	}

	public void updateNCMClientStatistics(String key, long value)
	{
		keep("updateNCMClientStatistics", key, value);
	}

	public void addOrIncrementNCMClientStatistics(String key)
	{
		keep("addOrIncrementNCMClientStatistics", key);
	}
}
