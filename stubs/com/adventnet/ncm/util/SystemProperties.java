/* Plain stand-in for the host's NCM module API: only lets the project's code run. */
package com.adventnet.ncm.util;

import java.util.Arrays;
import java.util.Map;
import java.util.logging.Logger;

public class SystemProperties
{
	private static final SystemProperties INSTANCE = new SystemProperties();

	public static SystemProperties getInstance()
	{
		return INSTANCE;
	}

	private static void log(Object... call)
	{
		Logger.getLogger(SystemProperties.class.getName()).info(Arrays.deepToString(call));
	}

	public void put(Map<String, String> config)
	{
		log("put", config);
	}

	public void put(String key, String value)
	{
		log("put", key, value);
	}

	public void setCustomColumnNames(String name1, String name2, String name3)
	{
		log("setCustomColumnNames", name1, name2, name3);
	}

	public void setTagCustomColumnNames(String name1, String name2, String name3)
	{
		log("setTagCustomColumnNames", name1, name2, name3);
	}
}
