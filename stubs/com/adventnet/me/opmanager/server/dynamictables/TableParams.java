/* Stand-in for the host's dynamic table settings: the table's name, type, period and current table. */
package com.adventnet.me.opmanager.server.dynamictables;

public class TableParams
{
	public String tableName;
	public int tableType;
	public long period;
	public String currentTable;

	public TableParams(String tableName)
	{
		this.tableName = tableName;
	}
}
