/* Stand-in for the host's query column: a column (or "*") of a table or alias, with optional alias, JDBC type and COUNT. */
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;
import java.io.Serializable;
import java.sql.Types;

public class Column implements Serializable
{
	private final String tableAlias;
	private final String columnName;
	private String columnAlias;
	private int type = Types.NULL;
	private boolean count;

	public Column(String tableAlias, String columnName)
	{
		this(tableAlias, columnName, null);
	}

	public Column(String tableAlias, String columnName, String columnAlias)
	{
		this.tableAlias = tableAlias;
		this.columnName = columnName;
		this.columnAlias = columnAlias;
	}

	public static Column getColumn(String tableAlias, String columnName)
	{
		return new Column(tableAlias, columnName);
	}

	public static Column getColumn(String tableAlias, String columnName, String columnAlias)
	{
		return new Column(tableAlias, columnName, columnAlias);
	}

	public Column count()
	{
		Column c = new Column(tableAlias, columnName, columnAlias);
		c.type = type;
		c.count = true;
		return c;
	}

	public String getTableAlias()
	{
		return tableAlias;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public String getColumnAlias()
	{
		return columnAlias;
	}

	public void setColumnAlias(String columnAlias)
	{
		this.columnAlias = columnAlias;
	}

	/** java.sql.Types code; Types.NULL when unknown. */
	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isFunction()
	{
		return count;
	}

	public String toSQL()
	{
		String expr = RelationalAPI.quote(tableAlias) + "." + ("*".equals(columnName) ? "*" : RelationalAPI.quote(columnName));
		return count ? "COUNT(" + expr + ")" : expr;
	}

	@Override
	public String toString()
	{
		return tableAlias + "." + columnName;
	}
}
