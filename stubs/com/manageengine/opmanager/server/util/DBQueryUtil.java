/* Stand-in for the host's query utility: runs the given SQL through JDBC and returns the first column of the first row as a long. */
package com.manageengine.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBQueryUtil
{
	// -1 when there is no row or the query fails
	public static long getDataAsLong(String sql)
	{
		try (Connection con = RelationalAPI.getInstance().getConnection();
			Statement st = con.createStatement();
			ResultSet rs = st.executeQuery(sql))
		{
			return rs.next() ? rs.getLong(1) : -1;
		}
		catch (Exception e)
		{
			Logger.getLogger(DBQueryUtil.class.getName()).log(Level.WARNING, "Query failed: " + sql, e);
			return -1;
		}
	}
}
