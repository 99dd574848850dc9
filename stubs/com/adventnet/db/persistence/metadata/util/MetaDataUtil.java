/* Stand-in for the host's metadata lookup: table definitions read from the database's JDBC metadata (current
   schema, names matched in lower case as unquoted tables are stored) and kept once found. */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.persistence.DataAccessException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class MetaDataUtil
{
	private static final Map<String, TableDefinition> DEFINITIONS = new ConcurrentHashMap<>();

	/** Null when the table does not exist. */
	public static TableDefinition getTableDefinitionByName(String tableName) throws DataAccessException
	{
		String name = tableName.toLowerCase(Locale.ROOT);
		TableDefinition td = DEFINITIONS.get(name);
		if (td != null)
		{
			return td;
		}
		try
		{
			Connection con = ConnectionPool.getInstance().getConnection();
			DatabaseMetaData md = con.getMetaData();
			List<ColumnDefinition> columns = new ArrayList<>();
			try (ResultSet rs = md.getColumns(null, con.getSchema(), name, null))
			{
				while (rs.next())
				{
					int type = rs.getInt("DATA_TYPE");
					columns.add(new ColumnDefinition(rs.getString("COLUMN_NAME"), dataType(type), type,
						"YES".equals(rs.getString("IS_AUTOINCREMENT"))));
				}
			}
			if (columns.isEmpty())
			{
				return null;
			}
			TreeMap<Short, String> keys = new TreeMap<>();
			try (ResultSet rs = md.getPrimaryKeys(null, con.getSchema(), name))
			{
				while (rs.next())
				{
					keys.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
				}
			}
			td = new TableDefinition(columns, keys.isEmpty() ? null : new PrimaryKeyDefinition(new ArrayList<>(keys.values())));
			DEFINITIONS.put(name, td);
			return td;
		}
		catch (SQLException e)
		{
			throw new DataAccessException("Cannot read the definition of " + tableName + ": " + e.getMessage(), e);
		}
	}

	/** The java.sql.Types code of a column; Types.NULL when the table or column is unknown. */
	public static int getSQLType(String tableName, String columnName)
	{
		try
		{
			TableDefinition td = getTableDefinitionByName(tableName);
			ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(columnName);
			return cd == null ? Types.NULL : cd.getSQLType();
		}
		catch (DataAccessException e)
		{
			return Types.NULL;
		}
	}

	private static String dataType(int type)
	{
		switch (type)
		{
			case Types.BIGINT:
				return "BIGINT";
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
				return "INTEGER";
			case Types.BIT:
			case Types.BOOLEAN:
				return "BOOLEAN";
			case Types.TIMESTAMP:
			case Types.TIMESTAMP_WITH_TIMEZONE:
				return "DATETIME";
			case Types.DATE:
				return "DATE";
			case Types.REAL:
			case Types.FLOAT:
				return "FLOAT";
			case Types.DOUBLE:
				return "DOUBLE";
			case Types.NUMERIC:
			case Types.DECIMAL:
				return "DECIMAL";
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
				return "BLOB";
			default:
				return "CHAR";
		}
	}
}
