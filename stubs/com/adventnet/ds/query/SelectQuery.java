/* Stand-in for the host's select query type. */
package com.adventnet.ds.query;

public interface SelectQuery extends Query
{
	void addSelectColumn(Column column);

	void setCriteria(Criteria criteria);

	void addJoin(Join join);

	void addSortColumn(SortColumn sortColumn);
}
