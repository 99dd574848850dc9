/* Stand-in for the host's placeholder of a database-generated value: read from a new row's generated column before
   the row is added; DataAccess.add stores the generated value in it and in every row that refers to it. */
package com.adventnet.persistence.internal;

import java.io.Serializable;

public class UniqueValueHolder implements Serializable
{
	private final String tableName;
	private final String columnName;
	private Object value;

	public UniqueValueHolder(String tableName, String columnName)
	{
		this.tableName = tableName;
		this.columnName = columnName;
	}

	public boolean isFor(String table, String column)
	{
		return tableName.equalsIgnoreCase(table) && columnName.equalsIgnoreCase(column);
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		return value != null ? value.toString() : "<generated " + tableName + "." + columnName + ">";
	}
}
