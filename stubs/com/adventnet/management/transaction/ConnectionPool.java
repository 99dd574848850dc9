/* Stand-in for the host's connection pool: one shared PostgreSQL connection (system properties opm.db.url,
   opm.db.user, opm.db.password), reopened when closed, plus prepared statements registered by id.
   The "BE connection" is the same connection behind a per-thread lock. */
package com.adventnet.management.transaction;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

public class ConnectionPool
{
	private static final ConnectionPool INSTANCE = new ConnectionPool();

	private final List<String> statements = new ArrayList<>();
	private final ReentrantLock beLock = new ReentrantLock();
	private Connection connection;

	public static ConnectionPool getInstance()
	{
		return INSTANCE;
	}

	public static String getURL()
	{
		return System.getProperty("opm.db.url", "jdbc:postgresql://localhost:5432/opm_test");
	}

	/** A new connection to the given URL as opm.db.user; untyped string parameters let the server infer their type. */
	public static Connection connect(String url) throws SQLException
	{
		Properties p = new Properties();
		p.setProperty("user", System.getProperty("opm.db.user", "opm"));
		p.setProperty("password", System.getProperty("opm.db.password", "opm"));
		p.setProperty("stringtype", "unspecified");
		return DriverManager.getConnection(url, p);
	}

	public synchronized Connection getConnection() throws SQLException
	{
		if (connection == null || connection.isClosed())
		{
			connection = connect(getURL());
		}
		return connection;
	}

	public synchronized void close() throws SQLException
	{
		if (connection != null)
		{
			connection.close();
			connection = null;
		}
	}

	public PreparedStatement getPreparedStatement(String sql) throws SQLException
	{
		return getConnection().prepareStatement(sql);
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		return getPreparedStatement(sql);
	}

	/** The result set closes its statement when closed. */
	public ResultSet executeQueryStmt(String sql) throws SQLException
	{
		Statement st = getConnection().createStatement();
		st.closeOnCompletion();
		return st.executeQuery(sql);
	}

	public synchronized int getPreparedStatementID(String sql)
	{
		if (!statements.contains(sql))
		{
			statements.add(sql);
		}
		return statements.indexOf(sql);
	}

	public synchronized PreparedStatementWrapper fetchPreparedStatement(int id)
	{
		return new PreparedStatementWrapper(statements.get(id));
	}

	public void returnPreparedStatement(PreparedStatementWrapper wrapper)
	{
		if (wrapper != null)
		{
			wrapper.close();
		}
	}

	public boolean lockBEConnectionForCurrentThread()
	{
		beLock.lock();
		return true;
	}

	public void returnBEConnection()
	{
		if (beLock.isHeldByCurrentThread())
		{
			beLock.unlock();
		}
	}

	public ResultSet executeQueryUsingBECon(String sql) throws SQLException
	{
		return executeQueryStmt(sql);
	}

	public boolean executeUsingBECon(String sql) throws SQLException
	{
		try (Statement st = getConnection().createStatement())
		{
			return st.execute(sql);
		}
	}
}
