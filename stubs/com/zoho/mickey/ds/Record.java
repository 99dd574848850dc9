/* Stand-in for the host's query result record: one row's values by column name (ignoring case). */
package com.zoho.mickey.ds;

import java.util.Map;

public class Record
{
	private final Map<String, Object> values;

	Record(Map<String, Object> values)
	{
		this.values = values;
	}

	public Object getObject(String column)
	{
		return values.get(column);
	}
}
