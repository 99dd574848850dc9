/* Stand-in for the host's sort column of a select query. */
package com.adventnet.ds.query;

import java.io.Serializable;

public class SortColumn implements Serializable
{
	private final Column column;
	private final boolean ascending;

	public SortColumn(String tableAlias, String columnName, boolean ascending)
	{
		this(new Column(tableAlias, columnName), ascending);
	}

	public SortColumn(Column column, boolean ascending)
	{
		this.column = column;
		this.ascending = ascending;
	}

	public String toSQL()
	{
		return column.toSQL() + (ascending ? " ASC" : " DESC");
	}
}
