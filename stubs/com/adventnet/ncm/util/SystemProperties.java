/* Plain stand-in for the host's NCM module API: only lets the project's code run. */
package com.adventnet.ncm.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class SystemProperties
{
	private static final SystemProperties INSTANCE = new SystemProperties();

	public static SystemProperties getInstance()
	{
		return INSTANCE;
	}

	/* Calls handed to this module, kept so a run can show they arrived. */
	public static final List<Object[]> RECEIVED = Collections.synchronizedList(new ArrayList<>());

	private static void keep(Object... call)
	{
		RECEIVED.add(call);
		Logger.getLogger(SystemProperties.class.getName()).info(Arrays.deepToString(call));
	}

	public void put(Map<String, String> config)
	{
		keep("put", config);
	}

	public void put(String key, String value)
	{
		keep("put", key, value);
	}

	public void setCustomColumnNames(String name1, String name2, String name3)
	{
		keep("setCustomColumnNames", name1, name2, name3);
	}

	public void setTagCustomColumnNames(String name1, String name2, String name3)
	{
		keep("setTagCustomColumnNames", name1, name2, name3);
	}
}
