/* Stand-in for the host's query join: joins a table to another on pairs of columns. Join types as the code uses
   them: 1 LEFT_JOIN (rows without a match are kept), 2 INNER_JOIN. */
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;
import java.io.Serializable;

public class Join implements Serializable
{
	public static final int LEFT_JOIN = 1;
	public static final int INNER_JOIN = 2;

	private final String baseTable;
	private final String joinTable;
	private final String[] baseColumns;
	private final String[] joinColumns;
	private final int joinType;

	public Join(String baseTable, String joinTable, String[] baseColumns, String[] joinColumns, int joinType)
	{
		this.baseTable = baseTable;
		this.joinTable = joinTable;
		this.baseColumns = baseColumns;
		this.joinColumns = joinColumns;
		this.joinType = joinType;
	}

	public String getBaseTableName()
	{
		return baseTable;
	}

	public String getReferencedTableName()
	{
		return joinTable;
	}

	public String[] getBaseTableColumns()
	{
		return baseColumns;
	}

	public String[] getReferencedTableColumns()
	{
		return joinColumns;
	}

	public String toSQL()
	{
		StringBuilder sb = new StringBuilder(joinType == LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ");
		sb.append(RelationalAPI.quote(joinTable)).append(" ON ");
		for (int i = 0; i < baseColumns.length; i++)
		{
			sb.append(i > 0 ? " AND " : "").append(new Column(baseTable, baseColumns[i]).toSQL()).append(" = ")
				.append(new Column(joinTable, joinColumns[i]).toSQL());
		}
		return sb.toString();
	}
}
