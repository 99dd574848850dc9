/* Stand-in for the host's device database helper: reads device rows from PostgreSQL (ManagedObject, SnmpInterface). */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OpManagerDBUtil
{
	private static final OpManagerDBUtil INSTANCE = new OpManagerDBUtil();
	static final Logger LOGGER = Logger.getLogger(OpManagerDBUtil.class.getName());

	public static Map<Long, Long> opmToNCMMapping = new ConcurrentHashMap<>();
	public static Map<Long, Long> ncmToOPMMapping = new ConcurrentHashMap<>();

	public static OpManagerDBUtil getInstance()
	{
		return INSTANCE;
	}

	/* Runs a query with parameters; rows come back as maps keyed by lower-case column label. */
	static List<Map<String, Object>> query(String sql, Object... params) throws Exception
	{
		List<Map<String, Object>> rows = new ArrayList<>();
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql))
		{
			for (int i = 0; i < params.length; i++)
			{
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery())
			{
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next())
				{
					Map<String, Object> row = new HashMap<>();
					for (int c = 1; c <= md.getColumnCount(); c++)
					{
						row.put(md.getColumnLabel(c).toLowerCase(Locale.ROOT), rs.getObject(c));
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/* First column of the first row as a number, or -1 when there is none or the query fails. */
	static long queryLong(String sql, Object... params)
	{
		try
		{
			List<Map<String, Object>> rows = query(sql, params);
			if (!rows.isEmpty())
			{
				Object v = rows.get(0).values().iterator().next();
				return v == null ? -1 : Long.parseLong(v.toString());
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "query failed: " + sql, e);
		}
		return -1;
	}

	public void closeResultSetAndPreparedStmt(ResultSet rs, PreparedStatement ps)
	{
		try
		{
			if (rs != null)
			{
				rs.close();
			}
			if (ps != null)
			{
				ps.close();
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.FINE, "close failed", e);
		}
	}

	/* {MOID, PROBEID} of the named object, or null when it is not in ManagedObject. */
	public String[] getDeviceProps(String name) throws Exception
	{
		List<Map<String, Object>> rows = query("SELECT MOID, PROBEID FROM ManagedObject WHERE NAME = ?", name);
		if (rows.isEmpty())
		{
			return null;
		}
		return new String[] {String.valueOf(rows.get(0).get("moid")), String.valueOf(rows.get(0).get("probeid"))};
	}

	public String getDisplayName(String name)
	{
		try
		{
			List<Map<String, Object>> rows = query("SELECT DISPLAYNAME FROM ManagedObject WHERE NAME = ?", name);
			if (!rows.isEmpty() && rows.get(0).get("displayname") != null)
			{
				return rows.get(0).get("displayname").toString();
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "display name lookup failed for " + name, e);
		}
		return name;
	}

	public int getInterfaceCount()
	{
		return (int) Math.max(0, queryLong("SELECT COUNT(*) FROM SnmpInterface"));
	}

	/* The NCM module is not present, so it manages no device. */
	public int getNCM_ManagedDeviceCount()
	{
		return 0;
	}
}
