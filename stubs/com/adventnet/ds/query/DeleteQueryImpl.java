/* Stand-in for the host's delete query: the rows of one table that match a criteria. */
package com.adventnet.ds.query;

public class DeleteQueryImpl implements DeleteQuery
{
	private final String tableName;
	private Criteria criteria;

	public DeleteQueryImpl(String tableName)
	{
		this.tableName = tableName;
	}

	@Override
	public String getTableName()
	{
		return tableName;
	}

	@Override
	public void setCriteria(Criteria criteria)
	{
		this.criteria = criteria;
	}

	@Override
	public Criteria getCriteria()
	{
		return criteria;
	}
}
