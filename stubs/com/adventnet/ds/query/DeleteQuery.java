/* Stand-in for the host's delete query type. */
package com.adventnet.ds.query;

public interface DeleteQuery extends Query
{
	String getTableName();

	void setCriteria(Criteria criteria);

	Criteria getCriteria();
}
