/* Stand-in for the host's query table: a table name with an optional alias. */
package com.adventnet.ds.query;

import java.io.Serializable;

public class Table implements Serializable
{
	private final String tableName;
	private final String tableAlias;

	public Table(String tableName)
	{
		this(tableName, tableName);
	}

	public Table(String tableName, String tableAlias)
	{
		this.tableName = tableName;
		this.tableAlias = tableAlias;
	}

	public static Table getTable(String tableName)
	{
		return new Table(tableName);
	}

	public String getTableName()
	{
		return tableName;
	}

	public String getTableAlias()
	{
		return tableAlias;
	}
}
