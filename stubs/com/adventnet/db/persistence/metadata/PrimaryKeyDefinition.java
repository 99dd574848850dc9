/* Stand-in for the host's primary key definition, read from JDBC metadata. */
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.List;

public class PrimaryKeyDefinition implements Serializable
{
	private final List<String> columnList;

	public PrimaryKeyDefinition(List<String> columnList)
	{
		this.columnList = columnList;
	}

	public List<String> getColumnList()
	{
		return columnList;
	}
}
