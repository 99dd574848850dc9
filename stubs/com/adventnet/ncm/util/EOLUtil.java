/* Plain stand-in for the host's NCM module API: only lets the project's code run. */
package com.adventnet.ncm.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class EOLUtil
{
	/* Calls handed to this module, kept so a run can show they arrived. */
	public static final List<Object[]> RECEIVED = Collections.synchronizedList(new ArrayList<>());

	private static void keep(Object... call)
	{
		RECEIVED.add(call);
		Logger.getLogger(EOLUtil.class.getName()).info(Arrays.deepToString(call));
	}

	public static void updateEOLData(long resourceId, String sysOID)
	{
		keep("updateEOLData", resourceId, sysOID);
	}

	public static void defineEOLNotEOLAndPutInRespectiveTable(long resourceId)
	{
		keep("defineEOLNotEOLAndPutInRespectiveTable", resourceId);
	}
}
