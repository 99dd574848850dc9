/* Stand-in for the host's SQL record reader: runs a query on the PostgreSQL database and streams its rows. */
package com.zoho.mickey.ds;

import com.adventnet.management.transaction.ConnectionPool;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

public class Records
{
	private final List<Record> records = new ArrayList<>();

	public static Records sql(String query) throws SQLException
	{
		Records result = new Records();
		try (Statement st = ConnectionPool.getInstance().getConnection().createStatement(); ResultSet rs = st.executeQuery(query))
		{
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next())
			{
				Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				for (int i = 1; i <= md.getColumnCount(); i++)
				{
					values.putIfAbsent(md.getColumnLabel(i), rs.getObject(i));
				}
				result.records.add(new Record(values));
			}
		}
		return result;
	}

	public Stream<Record> stream()
	{
		return records.stream();
	}
}
