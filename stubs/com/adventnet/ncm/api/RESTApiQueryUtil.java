/* Plain stand-in for the host's NCM module API: only lets the project's code run. */
package com.adventnet.ncm.api;

import com.adventnet.persistence.DataObject;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

public class RESTApiQueryUtil
{
	private static final RESTApiQueryUtil INSTANCE = new RESTApiQueryUtil();

	public static RESTApiQueryUtil getInstance()
	{
		return INSTANCE;
	}

	private static void log(Object... call)
	{
		Logger.getLogger(RESTApiQueryUtil.class.getName()).info(Arrays.deepToString(call));
	}

	public void syncProbeDevicesToCentral()
	{
	}

	public Long[] getLongArray(String[] ids)
	{
		return ids == null ? null : Arrays.stream(ids).map(Long::valueOf).toArray(Long[]::new);
	}

	public List getResourceIds(String tableName, String columnName)
	{
		return new ArrayList();
	}

	public DataObject getDataObjectForResourceIds(String tableName, String columnName, List ids)
	{
		return null;
	}

	public DataObject getDataObjectForResourceIds(String tableName, String columnName, List ids, boolean withContents)
	{
		return null;
	}

	public DataObject getPersonalityObjectForResourceIds(List toAdd, List fromCentral)
	{
		return null;
	}

	public void removeDevice(HashMap map)
	{
		log("removeDevice", map);
	}

	/* No device is deleted here, so no success code is given. */
	public int deleteDevice(long userId, String devices)
	{
		log("deleteDevice", userId, devices);
		return 0;
	}

	public void noNCMLicenseApplied(List resourceIds, boolean unmanage, int userId)
	{
		log("noNCMLicenseApplied", resourceIds, unmanage, userId);
	}

	public boolean isDeviceEmpty(DataObject taskInput)
	{
		return false;
	}

	public void executeSchedule(long[] scheduleIds)
	{
		log("executeSchedule", scheduleIds);
	}

	public void writeIntoFile(byte[] contents, File file, boolean useFirstRow)
	{
		log("writeIntoFile", file, contents == null ? 0 : contents.length, useFirstRow);
	}
}
