/* Stand-in for the host's dynamic (rotating) tables: the stand-in host does not rotate, so the current table is the named table. */
package com.adventnet.me.opmanager.server.dynamictables;

public class DynamicTableHandler
{
	private static final DynamicTableHandler INSTANCE = new DynamicTableHandler();

	public static DynamicTableHandler getInstance()
	{
		return INSTANCE;
	}

	public void register(TableParams params)
	{
		params.currentTable = params.tableName;
	}
}
