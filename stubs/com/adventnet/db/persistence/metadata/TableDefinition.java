/* Stand-in for the host's table definition, read from JDBC metadata: columns in table order and the primary key. */
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.List;

public class TableDefinition implements Serializable
{
	private final List<ColumnDefinition> columnList;
	private final PrimaryKeyDefinition primaryKey;

	public TableDefinition(List<ColumnDefinition> columnList, PrimaryKeyDefinition primaryKey)
	{
		this.columnList = columnList;
		this.primaryKey = primaryKey;
	}

	public List<ColumnDefinition> getColumnList()
	{
		return columnList;
	}

	/** Null when the table has no primary key. */
	public PrimaryKeyDefinition getPrimaryKey()
	{
		return primaryKey;
	}

	public ColumnDefinition getColumnDefinitionByName(String columnName)
	{
		for (ColumnDefinition cd : columnList)
		{
			if (cd.getColumnName().equalsIgnoreCase(columnName))
			{
				return cd;
			}
		}
		return null;
	}
}
