/* Stand-in for the host's column definition, read from JDBC metadata. Data type names: BIGINT, INTEGER, BOOLEAN,
   DATETIME, DATE, FLOAT, DOUBLE, DECIMAL, BLOB, and CHAR for text and anything else. */
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;

public class ColumnDefinition implements Serializable
{
	private final String columnName;
	private final String dataType;
	private final int sqlType;
	private final boolean autoIncrement;

	public ColumnDefinition(String columnName, String dataType, int sqlType, boolean autoIncrement)
	{
		this.columnName = columnName;
		this.dataType = dataType;
		this.sqlType = sqlType;
		this.autoIncrement = autoIncrement;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public String getDataType()
	{
		return dataType;
	}

	/** The java.sql.Types code. */
	public int getSQLType()
	{
		return sqlType;
	}

	/** True when the database generates the value (serial or identity column). */
	public boolean isAutoIncrement()
	{
		return autoIncrement;
	}
}
