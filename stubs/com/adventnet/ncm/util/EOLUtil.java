/* Plain stand-in for the host's NCM module API: only lets the project's code run. */
package com.adventnet.ncm.util;

import java.util.Arrays;
import java.util.logging.Logger;

public class EOLUtil
{
	private static void log(Object... call)
	{
		Logger.getLogger(EOLUtil.class.getName()).info(Arrays.deepToString(call));
	}

	public static void updateEOLData(long resourceId, String sysOID)
	{
		log("updateEOLData", resourceId, sysOID);
	}

	public static void defineEOLNotEOLAndPutInRespectiveTable(long resourceId)
	{
		log("defineEOLNotEOLAndPutInRespectiveTable", resourceId);
	}
}
