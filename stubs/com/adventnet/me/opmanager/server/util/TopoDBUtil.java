/* Stand-in for the host's topology SQL helper: runs a statement on PostgreSQL with typed parameters. */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;

public class TopoDBUtil
{
	public static final int INT = 1;
	public static final int STRING = 2;
	public static final int LONG = 3;

	/* The given statement is unused: the SQL is prepared on a fresh connection and closed here. */
	public static int execute(PreparedStatement unused, String sql, ArrayList values, ArrayList<Integer> types) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql))
		{
			for (int i = 0; i < values.size(); i++)
			{
				Object v = values.get(i);
				int type = types.get(i);
				if (v == null)
				{
					ps.setObject(i + 1, null);
				}
				else if (type == INT)
				{
					ps.setInt(i + 1, Integer.parseInt(v.toString().trim()));
				}
				else if (type == LONG)
				{
					ps.setLong(i + 1, Long.parseLong(v.toString().trim()));
				}
				else
				{
					ps.setString(i + 1, v.toString());
				}
			}
			return ps.executeUpdate();
		}
	}
}
