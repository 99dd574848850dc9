/* Plain stand-in for the host's NCM module API: only lets the project's code run. */
package com.adventnet.ncm.api;

import java.util.Arrays;
import java.util.logging.Logger;

public class UserStatisticsTracker
{
	private static final UserStatisticsTracker INSTANCE = new UserStatisticsTracker();

	public static UserStatisticsTracker getInstance()
	{
		return INSTANCE;
	}

	private static void log(Object... call)
	{
		Logger.getLogger(UserStatisticsTracker.class.getName()).info(Arrays.deepToString(call));
	}

	public long getNCMClientStatistics(String key)
	{
		return 0;
	}

	public void updateNCMClientStatistics(String key, long value)
	{
		log("updateNCMClientStatistics", key, value);
	}

	public void addOrIncrementNCMClientStatistics(String key)
	{
		log("addOrIncrementNCMClientStatistics", key);
	}
}
