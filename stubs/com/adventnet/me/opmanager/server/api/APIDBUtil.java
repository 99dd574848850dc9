/* Stand-in for the host's API database helper: runs queries on PostgreSQL and hands back detached result sets. */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

public class APIDBUtil
{
	private static final APIDBUtil INSTANCE = new APIDBUtil();
	private static final Logger LOGGER = Logger.getLogger(APIDBUtil.class.getName());

	public static APIDBUtil getInstance()
	{
		return INSTANCE;
	}

	private static CachedRowSet copy(ResultSet rs) throws Exception
	{
		CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
		crs.populate(rs);
		return crs;
	}

	/* The rows are copied, so the connection is closed before returning; the caller closes the copy. */
	public ResultSet getResultSet(String query) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(query))
		{
			return copy(rs);
		}
	}

	/* Runs the statement; a copy of its rows when it is a query, else null. */
	public ResultSet getResultSet(PreparedStatement ps) throws Exception
	{
		if (!ps.execute())
		{
			return null;
		}
		try (ResultSet rs = ps.getResultSet())
		{
			return copy(rs);
		}
	}

	/* Valid when the database can plan it (EXPLAIN runs nothing), its parameter markers bound to null. */
	public boolean isValidQuery(String query)
	{
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("EXPLAIN " + query))
		{
			for (int i = 1; i <= ps.getParameterMetaData().getParameterCount(); i++)
			{
				ps.setNull(i, Types.NULL);
			}
			ps.executeQuery().close();
			return true;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.FINE, "invalid query: " + query, e);
			return false;
		}
	}

	/* pollID -> {monitorName, instance, protocol} from its PolledData row (the stand-in host keeps no graph types). */
	public Map<String, Properties> getGraphandPolleddataDetailsForPollID(String pollID) throws Exception
	{
		Map<String, Properties> result = new HashMap<>();
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("SELECT * FROM PolledData WHERE ID = ?"))
		{
			ps.setLong(1, Long.parseLong(pollID));
			try (ResultSet rs = ps.executeQuery())
			{
				if (rs.next())
				{
					Properties p = new Properties();
					ResultSetMetaData md = rs.getMetaData();
					for (int c = 1; c <= md.getColumnCount(); c++)
					{
						String col = md.getColumnLabel(c);
						Object v = rs.getObject(c);
						String key = col.equalsIgnoreCase("NAME") ? "monitorName" : col.equalsIgnoreCase("INSTANCE") ? "instance" : col.equalsIgnoreCase("PROTOCOL") ? "protocol" : null;
						if (key != null && v != null)
						{
							p.setProperty(key, v.toString());
						}
					}
					result.put(pollID, p);
				}
			}
		}
		return result;
	}

	/* No patch is recorded as installed in the stand-in host. */
	public DataObject getInstalledPatchDetailsDO(String status)
	{
		return null;
	}
}
