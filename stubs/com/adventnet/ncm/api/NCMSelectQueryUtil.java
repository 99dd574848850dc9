/* Plain stand-in for the host's NCM module API: only lets the project's code run. */
package com.adventnet.ncm.api;

import com.adventnet.ds.query.SelectQuery;
import java.util.Arrays;
import java.util.logging.Logger;

public class NCMSelectQueryUtil
{
	private static void log(Object... call)
	{
		Logger.getLogger(NCMSelectQueryUtil.class.getName()).info(Arrays.deepToString(call));
	}

	public static void updateSelectQuery(long queryId, SelectQuery query)
	{
		log("updateSelectQuery", queryId, query);
	}
}
