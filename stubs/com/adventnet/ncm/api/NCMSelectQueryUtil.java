/* Plain stand-in for the host's NCM module API: only lets the project's code run. */
package com.adventnet.ncm.api;

import com.adventnet.ds.query.SelectQuery;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class NCMSelectQueryUtil
{
	/* Calls handed to this module, kept so a run can show they arrived. */
	public static final List<Object[]> RECEIVED = Collections.synchronizedList(new ArrayList<>());

	private static void keep(Object... call)
	{
		RECEIVED.add(call);
		Logger.getLogger(NCMSelectQueryUtil.class.getName()).info(Arrays.deepToString(call));
	}

	public static void updateSelectQuery(long queryId, SelectQuery query)
	{
		keep("updateSelectQuery", queryId, query);
	}
}
