/* Stand-in for the host's update query type. */
package com.adventnet.ds.query;

public interface UpdateQuery extends Query
{
	String getTableName();

	void setUpdateColumn(String column, Object value);

	void setCriteria(Criteria criteria);
}
