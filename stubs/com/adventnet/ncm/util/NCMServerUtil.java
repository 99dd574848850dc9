/* Plain stand-in for the host's NCM module API: only lets the project's code run. */
package com.adventnet.ncm.util;

import com.adventnet.ds.query.DataSet;
import java.sql.Connection;

public class NCMServerUtil
{
	public static void closeConnection(Connection conn)
	{
		try
		{
			if (conn != null)
			{
				conn.close();
			}
		}
		catch (Exception e)
		{
		}
	}

	public static void closeDataSet(DataSet ds)
	{
		try
		{
			if (ds != null)
			{
				ds.close();
			}
		}
		catch (Exception e)
		{
		}
	}

	public static String getScheduleName(Long scheduleId)
	{
		return null;
	}
}
