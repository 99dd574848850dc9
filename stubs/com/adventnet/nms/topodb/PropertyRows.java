/* Helper of the topology and poll stand-ins (no host counterpart): maps property bags to table rows and back. A property
   goes to the column of the same name, case-insensitively; the columns come from JDBC metadata. */
package com.adventnet.nms.topodb;

import com.adventnet.db.api.RelationalAPI;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class PropertyRows
{
	private static final Map<String, Map<String, Integer>> COLUMNS = new ConcurrentHashMap<>();
	// lower-case column -> the property name last written to it
	private static final Map<String, String> KEYS = new ConcurrentHashMap<>();

	private PropertyRows()
	{
	}

	public static Connection connect() throws SQLException
	{
		try
		{
			return RelationalAPI.getInstance().getConnection();
		}
		catch (Exception e)
		{
			throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
		}
	}

	/* lower-case column name -> java.sql.Types; empty when the table does not exist */
	public static Map<String, Integer> columns(Connection c, String table) throws SQLException
	{
		Map<String, Integer> cols = COLUMNS.get(table.toLowerCase());
		if (cols == null)
		{
			cols = new HashMap<>();
			try (ResultSet rs = c.getMetaData().getColumns(null, null, table.toLowerCase(), null))
			{
				while (rs.next())
				{
					cols.put(rs.getString("COLUMN_NAME").toLowerCase(), rs.getInt("DATA_TYPE"));
				}
			}
			if (!cols.isEmpty())
			{
				COLUMNS.put(table.toLowerCase(), cols);
			}
		}
		return cols;
	}

	/* Writes the properties that have a column into the row whose keyColumn is key (update, else insert; insertOnly:
	   insert). Returns the property names written. */
	public static Set<String> write(Connection c, String table, String keyColumn, String key, Properties p, boolean insertOnly) throws SQLException
	{
		Map<String, Integer> cols = columns(c, table);
		String keyCol = keyColumn.toLowerCase();
		Map<String, String> row = new LinkedHashMap<>();
		for (String k : p.stringPropertyNames())
		{
			String col = k.toLowerCase();
			if (cols.containsKey(col) && !col.equals(keyCol))
			{
				row.put(col, k);
				KEYS.put(col, k);
			}
		}
		if (cols.isEmpty())
		{
			return new HashSet<>();
		}
		List<String> names = new ArrayList<>(row.keySet());
		names.add(keyCol);
		Object keyValue = convert(key, cols.get(keyCol));
		if (!insertOnly)
		{
			String sql = "UPDATE " + table + " SET " + String.join(" = ?, ", names) + " = ? WHERE " + keyCol + " = ?";
			try (PreparedStatement ps = c.prepareStatement(sql))
			{
				ps.setObject(bind(ps, cols, row, p, keyValue), keyValue);
				if (ps.executeUpdate() > 0)
				{
					return new HashSet<>(row.values());
				}
			}
		}
		String sql = "INSERT INTO " + table + " (" + String.join(", ", names) + ") VALUES (" + "?, ".repeat(names.size() - 1) + "?)";
		try (PreparedStatement ps = c.prepareStatement(sql))
		{
			bind(ps, cols, row, p, keyValue);
			ps.executeUpdate();
		}
		return new HashSet<>(row.values());
	}

	private static int bind(PreparedStatement ps, Map<String, Integer> cols, Map<String, String> row, Properties p, Object key) throws SQLException
	{
		int i = 1;
		for (Map.Entry<String, String> e : row.entrySet())
		{
			set(ps, i++, convert(p.getProperty(e.getValue()), cols.get(e.getKey())), cols.get(e.getKey()));
		}
		ps.setObject(i++, key);
		return i;
	}

	private static void set(PreparedStatement ps, int i, Object value, int type) throws SQLException
	{
		if (value == null)
		{
			ps.setNull(i, type);
		}
		else
		{
			ps.setObject(i, value);
		}
	}

	/* The property text as a value of the column type; null when it does not parse. */
	public static Object convert(String v, int type)
	{
		if (v == null)
		{
			return null;
		}
		try
		{
			switch (type)
			{
				case Types.BIGINT:
					return Long.valueOf(v.trim());
				case Types.INTEGER:
				case Types.SMALLINT:
					return Integer.valueOf(v.trim());
				case Types.BIT:
				case Types.BOOLEAN:
					return Boolean.valueOf(v.trim());
				case Types.DOUBLE:
				case Types.REAL:
				case Types.NUMERIC:
				case Types.DECIMAL:
					return Double.valueOf(v.trim());
				default:
					return v;
			}
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	/* Rows as property bags keyed by the lower-case column label; NULL columns are left out. */
	public static List<Properties> select(Connection c, String sql, Object... args) throws SQLException
	{
		List<Properties> rows = new ArrayList<>();
		try (PreparedStatement ps = c.prepareStatement(sql))
		{
			for (int i = 0; i < args.length; i++)
			{
				ps.setObject(i + 1, args[i]);
			}
			try (ResultSet rs = ps.executeQuery())
			{
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next())
				{
					Properties p = new Properties();
					for (int i = 1; i <= md.getColumnCount(); i++)
					{
						Object o = rs.getObject(i);
						if (o != null)
						{
							p.setProperty(md.getColumnLabel(i).toLowerCase(), String.valueOf(o));
						}
					}
					rows.add(p);
				}
			}
		}
		return rows;
	}

	public static int update(Connection c, String sql, Object... args) throws SQLException
	{
		try (PreparedStatement ps = c.prepareStatement(sql))
		{
			for (int i = 0; i < args.length; i++)
			{
				ps.setObject(i + 1, args[i]);
			}
			return ps.executeUpdate();
		}
	}

	/* " WHERE col = ? AND ..." for the criteria that name a column (values added to args); the others go to rest. */
	public static String where(Map<String, Integer> cols, Properties criteria, List<Object> args, Properties rest)
	{
		StringBuilder sb = new StringBuilder();
		for (String k : criteria.stringPropertyNames())
		{
			Integer type = cols.get(k.toLowerCase());
			Object v = type == null ? null : convert(criteria.getProperty(k), type);
			if (v == null)
			{
				rest.setProperty(k, criteria.getProperty(k));
				continue;
			}
			sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(k.toLowerCase()).append(" = ?");
			args.add(v);
		}
		return sb.toString();
	}

	/* Every criterion equals the property of the same name (case-insensitive). */
	public static boolean matches(Properties p, Properties criteria)
	{
		for (String k : criteria.stringPropertyNames())
		{
			String v = null;
			for (String pk : p.stringPropertyNames())
			{
				if (pk.equalsIgnoreCase(k))
				{
					v = p.getProperty(pk);
				}
			}
			if (!criteria.getProperty(k).equals(v))
			{
				return false;
			}
		}
		return true;
	}

	/* Gives column-named values the property names the objects use: the name last written to the column, else the
	   name of the class's accessor (getDisplayName, setDisplayName -> displayName), else the column name. */
	public static Properties canon(Properties row, Class<?> cls)
	{
		Map<String, String> accessors = new HashMap<>();
		for (Method m : cls.getMethods())
		{
			String n = m.getName();
			if (n.length() > 3 && (n.startsWith("set") && m.getParameterCount() == 1 || n.startsWith("get") && m.getParameterCount() == 0))
			{
				accessors.put(n.substring(3).toLowerCase(), Character.toLowerCase(n.charAt(3)) + n.substring(4));
			}
		}
		Properties p = new Properties();
		for (String col : row.stringPropertyNames())
		{
			p.setProperty(KEYS.getOrDefault(col, accessors.getOrDefault(col, col)), row.getProperty(col));
		}
		return p;
	}
}
