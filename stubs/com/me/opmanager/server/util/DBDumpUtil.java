/* Stand-in for the hosting server's dump loader: loads a probe's tab-separated data file into the named table of the central's
   PostgreSQL database (batched parameterised INSERTs in one transaction, on a connection of the load's own, as loads run
   in parallel; rows with an existing primary key are updated). */
package com.me.opmanager.server.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.management.transaction.ConnectionPool;

public class DBDumpUtil
{
	public static final String COLUMN_SEPERATOR = "\t";

	// Each probe owns the block of this many IDs that starts at its start ID.
	private static final long PROBE_ID_RANGE = 10000000000L;
	private static final int BATCH_SIZE = 1000;
	private static final Logger LOGGER = Logger.getLogger(DBDumpUtil.class.getName());
	private static final DBDumpUtil INSTANCE = new DBDumpUtil();

	public static DBDumpUtil getInstance()
	{
		return INSTANCE;
	}

	// A table dump; the file is deleted once its rows are in, as the caller takes a file left behind as a failure.
	public void loadDataFromFile(String dataFile, String table, String separator, Object unused1, Object unused2, Object unused3) throws Exception
	{
		load(dataFile, table, separator);
		Files.delete(Paths.get(dataFile));
	}

	public boolean dumpArchiveDataToDB(String dataFile, String table, String lookupTable, String probeId) throws Exception
	{
		load(dataFile, table, COLUMN_SEPERATOR);
		return true;
	}

	// The probe polls its own polled data, so the central keeps the loaded rows inactive.
	public void disableProbePDsInCentral(Long probeStartId)
	{
		try
		{
			try (Connection c = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = c.prepareStatement("UPDATE PolledData SET ACTIVE = ? WHERE ID BETWEEN ? AND ?"))
			{
				ps.setObject(1, "false", Types.OTHER);
				ps.setLong(2, probeStartId);
				ps.setLong(3, probeStartId + PROBE_ID_RANGE - 1);
				ps.executeUpdate();
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Could not disable the polled data of the probe starting at " + probeStartId, e);
		}
	}

	private void load(String dataFile, String table, String separator) throws Exception
	{
		try (Connection c = ConnectionPool.connect(ConnectionPool.getURL()))
		{
			c.setAutoCommit(false);
			try
			{
				int rows = insertRows(c, dataFile, table.toLowerCase(Locale.ROOT), separator);
				c.commit();
				LOGGER.log(Level.INFO, "Loaded {0} rows into {1} from {2}", new Object[] { rows, table, dataFile });
			}
			catch (Exception e)
			{
				c.rollback();
				throw e;
			}
		}
		catch (Exception e)
		{
			throw new Exception("Dump Failed : " + table + " from " + dataFile + " : " + e.getMessage(), e);
		}
	}

	private int insertRows(Connection c, String dataFile, String table, String separator) throws Exception
	{
		DatabaseMetaData md = c.getMetaData();
		String schema = c.getSchema();
		List<String> columns = new ArrayList<>();
		try (ResultSet rs = md.getColumns(null, schema, table, null))
		{
			while (rs.next())
			{
				// the name is a LIKE pattern, so keep only the exact table
				if (table.equals(rs.getString("TABLE_NAME")))
				{
					columns.add(rs.getString("COLUMN_NAME"));
				}
			}
		}
		if (columns.isEmpty())
		{
			throw new SQLException("no table " + table);
		}
		List<String> keys = new ArrayList<>();
		try (ResultSet rs = md.getPrimaryKeys(null, schema, table))
		{
			while (rs.next())
			{
				keys.add(rs.getString("COLUMN_NAME"));
			}
		}
		boolean copyText = isCopyText(dataFile);
		Pattern split = Pattern.compile(Pattern.quote(separator));
		int rows = 0;
		try (BufferedReader in = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8))
		{
			String line = in.readLine();
			while (line != null && line.isEmpty())
			{
				line = in.readLine();
			}
			if (line == null)
			{
				return 0;
			}
			int width = split.split(line, -1).length;
			if (width > columns.size())
			{
				throw new SQLException(width + " fields but " + table + " has " + columns.size() + " columns");
			}
			try (PreparedStatement ps = c.prepareStatement(insertSql(table, columns.subList(0, width), keys)))
			{
				for (; line != null; line = in.readLine())
				{
					if (line.isEmpty())
					{
						continue;
					}
					String[] fields = split.split(line, -1);
					if (fields.length != width)
					{
						throw new SQLException("row " + (rows + 1) + " has " + fields.length + " fields, expected " + width);
					}
					for (int i = 0; i < width; i++)
					{
						ps.setObject(i + 1, value(fields[i], copyText), Types.OTHER);
					}
					ps.addBatch();
					if (++rows % BATCH_SIZE == 0)
					{
						ps.executeBatch();
					}
				}
				ps.executeBatch();
			}
		}
		return rows;
	}

	private static String insertSql(String table, List<String> columns, List<String> keys)
	{
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(quote(table)).append(" (");
		StringBuilder marks = new StringBuilder();
		StringBuilder updates = new StringBuilder();
		for (int i = 0; i < columns.size(); i++)
		{
			String col = quote(columns.get(i));
			sql.append(i > 0 ? ", " : "").append(col);
			marks.append(i > 0 ? ", ?" : "?");
			if (!keys.contains(columns.get(i)))
			{
				updates.append(updates.length() > 0 ? ", " : "").append(col).append(" = EXCLUDED.").append(col);
			}
		}
		sql.append(") VALUES (").append(marks).append(')');
		if (!keys.isEmpty() && columns.containsAll(keys))
		{
			StringBuilder target = new StringBuilder();
			for (String key : keys)
			{
				target.append(target.length() > 0 ? ", " : "").append(quote(key));
			}
			sql.append(" ON CONFLICT (").append(target).append(") DO ").append(updates.length() > 0 ? "UPDATE SET " + updates : "NOTHING");
		}
		return sql.toString();
	}

	private static String quote(String identifier)
	{
		return '"' + identifier.replace("\"", "\"\"") + '"';
	}

	// Files written by PostgreSQL's COPY end lines with LF alone and escape with backslashes; the others end lines with CRLF.
	private static boolean isCopyText(String dataFile) throws IOException
	{
		try (InputStream in = new BufferedInputStream(new FileInputStream(dataFile)))
		{
			int b;
			int prev = -1;
			while ((b = in.read()) != -1 && b != '\n')
			{
				prev = b;
			}
			return b == '\n' && prev != '\r';
		}
	}

	private static String value(String field, boolean copyText)
	{
		if (field.isEmpty() || "null".equals(field) || "\\N".equals(field))
		{
			return null;
		}
		if (!copyText || field.indexOf('\\') < 0)
		{
			return field;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < field.length(); i++)
		{
			char ch = field.charAt(i);
			if (ch == '\\' && i + 1 < field.length())
			{
				char next = field.charAt(++i);
				ch = next == 't' ? '\t' : next == 'n' ? '\n' : next == 'r' ? '\r' : next;
			}
			sb.append(ch);
		}
		return sb.toString();
	}
}
