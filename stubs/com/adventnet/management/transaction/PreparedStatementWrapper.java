/* Stand-in for the host's pooled prepared statement: prepared on first use, closed when returned to the pool.
   Callers take it outside any SQLException handling, so a failure to prepare comes as an IllegalStateException. */
package com.adventnet.management.transaction;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class PreparedStatementWrapper
{
	private final String sql;
	private PreparedStatement statement;

	PreparedStatementWrapper(String sql)
	{
		this.sql = sql;
	}

	public synchronized PreparedStatement getPreparedStatement()
	{
		try
		{
			if (statement == null)
			{
				statement = ConnectionPool.getInstance().getPreparedStatement(sql);
			}
			return statement;
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("Cannot prepare " + sql, e);
		}
	}

	synchronized void close()
	{
		try
		{
			if (statement != null)
			{
				statement.close();
			}
		}
		catch (SQLException e)
		{
			// the statement is given up either way
		}
	}
}
