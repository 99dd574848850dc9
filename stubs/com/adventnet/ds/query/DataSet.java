/* Stand-in for the host's query result set: rows of a select query read by selected column name or alias. */
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;

public class DataSet
{
	private final ResultSet resultSet;
	private final List<Column> columns;

	public DataSet(ResultSet resultSet, List<Column> columns)
	{
		this.resultSet = resultSet;
		this.columns = columns;
	}

	public boolean next() throws SQLException
	{
		return resultSet.next();
	}

	public Object getValue(String name) throws SQLException
	{
		for (int i = 0; i < columns.size(); i++)
		{
			Column c = columns.get(i);
			if (name.equalsIgnoreCase(c.getColumnAlias() != null ? c.getColumnAlias() : c.getColumnName()))
			{
				return getValue(i + 1);
			}
		}
		throw new SQLException("No column " + name + " in the data set");
	}

	/** The value of a column (1-based), as the Column's type asks when one was set. */
	public Object getValue(int index) throws SQLException
	{
		Object v = resultSet.getObject(index);
		int type = columns.get(index - 1).getType();
		if (v instanceof Number && type == Types.INTEGER)
		{
			return ((Number) v).intValue();
		}
		return v instanceof Number && type == Types.BIGINT ? ((Number) v).longValue() : v;
	}

	public void close() throws SQLException
	{
		Statement st = resultSet.getStatement();
		resultSet.close();
		st.close();
	}
}
