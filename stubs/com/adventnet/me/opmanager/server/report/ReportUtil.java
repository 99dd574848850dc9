/* Stand-in for the host's report period helper: with no table rotation, one table holds every period. */
package com.adventnet.me.opmanager.server.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportUtil
{
	private static final ReportUtil INSTANCE = new ReportUtil();

	public static ReportUtil getInstance()
	{
		return INSTANCE;
	}

	/* The stand-in host keeps no archive periods: the range covers all stored data up to now. */
	public Map getDates(String period)
	{
		Map<String, String> dates = new HashMap<>();
		dates.put("StartTime", "0");
		dates.put("EndTime", String.valueOf(System.currentTimeMillis()));
		return dates;
	}

	/* The tables of the range are the lookup tables themselves (see DynamicTableHandler). */
	public List<String> getArchiveTableList(List lookupTables, long startTime, long endTime)
	{
		return new ArrayList<String>(lookupTables);
	}
}
