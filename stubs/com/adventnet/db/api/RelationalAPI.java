/* Stand-in for the host's relational API: connections and statements on the PostgreSQL database of
   ConnectionPool, select queries run as SQL, and the shared helpers for quoting names and binding parameters.
   Connections handed out share the pool's connection; their close() gives it back, so it stays open. */
package com.adventnet.db.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RelationalAPI
{
	private static final RelationalAPI INSTANCE = new RelationalAPI();

	public static RelationalAPI getInstance()
	{
		return INSTANCE;
	}

	public ConnectionPool getConnectionPool()
	{
		return ConnectionPool.getInstance();
	}

	public Connection getConnection() throws SQLException
	{
		Connection shared = getConnectionPool().getConnection();
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class}, (proxy, m, args) ->
		{
			if ("close".equals(m.getName()))
			{
				return null;
			}
			try
			{
				return m.invoke(shared, args);
			}
			catch (InvocationTargetException e)
			{
				throw e.getCause();
			}
		});
	}

	public PreparedStatement getPreparedStatement(String sql) throws SQLException
	{
		return getConnectionPool().getPreparedStatement(sql);
	}

	public int getPreparedStatementID(String sql)
	{
		return getConnectionPool().getPreparedStatementID(sql);
	}

	public PreparedStatementWrapper fetchPreparedStatement(int id)
	{
		return getConnectionPool().fetchPreparedStatement(id);
	}

	public void returnPreparedStatement(PreparedStatementWrapper wrapper)
	{
		getConnectionPool().returnPreparedStatement(wrapper);
	}

	public ResultSet executeQuery(PreparedStatement ps) throws SQLException
	{
		return ps.executeQuery();
	}

	public int executeUpdate(PreparedStatement ps) throws SQLException
	{
		return ps.executeUpdate();
	}

	public ResultSet query(String sql) throws SQLException
	{
		return getConnectionPool().executeQueryStmt(sql);
	}

	public DataSet executeQuery(Query query, Connection con) throws SQLException, DataAccessException
	{
		List<Object[]> params = new ArrayList<>();
		List<Column> columns = new ArrayList<>();
		PreparedStatement ps = con.prepareStatement(((SelectQueryImpl) query).toSQL(params, columns));
		try
		{
			bind(ps, params);
			return new DataSet(ps.executeQuery(), columns);
		}
		catch (SQLException e)
		{
			ps.close();
			throw e;
		}
	}

	public String getSelectSQL(Query query) throws DataAccessException
	{
		return ((SelectQueryImpl) query).toSQL(new ArrayList<>(), new ArrayList<>());
	}

	/** A table or column name as PostgreSQL stores unquoted names (lower case), quoted. */
	public static String quote(String name)
	{
		return "\"" + name.toLowerCase(Locale.ROOT).replace("\"", "\"\"") + "\"";
	}

	/** Binds {value, java.sql.Types code of the target column} pairs, converting the value to the column's type. */
	public static void bind(PreparedStatement ps, List<Object[]> params) throws SQLException
	{
		for (int i = 1; i <= params.size(); i++)
		{
			Object v = params.get(i - 1)[0];
			int type = (Integer) params.get(i - 1)[1];
			if (v instanceof UniqueValueHolder)
			{
				v = ((UniqueValueHolder) v).getValue();
			}
			if (v == null)
			{
				ps.setNull(i, type);
			}
			else if (v instanceof InputStream)
			{
				ps.setBinaryStream(i, (InputStream) v);
			}
			else if (type == Types.NULL || type == Types.OTHER)
			{
				ps.setObject(i, v);
			}
			else if (type == Types.VARCHAR || type == Types.CHAR || type == Types.LONGVARCHAR || type == Types.NVARCHAR)
			{
				ps.setString(i, v.toString());
			}
			else if (type == Types.TIMESTAMP && v instanceof Number)
			{
				ps.setTimestamp(i, new Timestamp(((Number) v).longValue()));
			}
			else
			{
				ps.setObject(i, v, type);
			}
		}
	}
}
