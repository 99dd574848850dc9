/* Stand-in for the host's update query: sets columns of the rows of one table that match a criteria, as SQL UPDATE. */
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccessException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery
{
	private final String tableName;
	private final LinkedHashMap<String, Object> updates = new LinkedHashMap<>();
	private Criteria criteria;

	public UpdateQueryImpl(String tableName)
	{
		this.tableName = tableName;
	}

	@Override
	public String getTableName()
	{
		return tableName;
	}

	@Override
	public void setUpdateColumn(String column, Object value)
	{
		updates.put(column, value);
	}

	@Override
	public void setCriteria(Criteria criteria)
	{
		this.criteria = criteria;
	}

	public String toSQL(List<Object[]> params) throws DataAccessException
	{
		if (updates.isEmpty())
		{
			throw new DataAccessException("No column to update in " + tableName);
		}
		StringBuilder sb = new StringBuilder("UPDATE ").append(RelationalAPI.quote(tableName)).append(" SET ");
		String sep = "";
		for (Map.Entry<String, Object> e : updates.entrySet())
		{
			sb.append(sep).append(RelationalAPI.quote(e.getKey())).append(" = ?");
			params.add(new Object[]{e.getValue(), MetaDataUtil.getSQLType(tableName, e.getKey())});
			sep = ", ";
		}
		return criteria == null ? sb.toString() : sb.append(" WHERE ").append(criteria.toSQL(params)).toString();
	}
}
