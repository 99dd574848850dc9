/* Stand-in for the host's data archiver file count: the stand-in host has no data archiver, so no file waits unprocessed. */
package com.adventnet.me.opmanager.server.util;

import java.util.HashMap;

public class UnprocessedFileUtil
{
	private static final UnprocessedFileUtil INSTANCE = new UnprocessedFileUtil();

	public static UnprocessedFileUtil getInstance()
	{
		return INSTANCE;
	}

	public HashMap<String, String> getUnprocessedFileList(long dailyInterval, long hourlyInterval)
	{
		HashMap<String, String> map = new HashMap<>();
		map.put("totalFilesCount", "0");
		return map;
	}
}
