/* Stand-in for the host's multi-row insert query: one SQL INSERT of all added value rows; ON_DUPLICATE_PK_IGNORE
   skips rows whose key already exists. */
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccessException;
import java.util.ArrayList;
import java.util.List;

public class InsertQueryImpl implements Query
{
	public enum Condition
	{
		ON_DUPLICATE_PK_IGNORE
	}

	private final String tableName;
	private final Condition condition;
	private final String[] columns;
	private final List<Object[]> rows = new ArrayList<>();

	public InsertQueryImpl(String tableName, int expectedRows, Condition condition, String[] columns)
	{
		this.tableName = tableName;
		this.condition = condition;
		this.columns = columns;
	}

	public void addValues(Object[] values)
	{
		rows.add(values);
	}

	public String toSQL(List<Object[]> params) throws DataAccessException
	{
		if (rows.isEmpty())
		{
			throw new DataAccessException("Values to be inserted are not given for " + tableName);
		}
		StringBuilder sb = new StringBuilder("INSERT INTO ").append(RelationalAPI.quote(tableName)).append(" (");
		for (int i = 0; i < columns.length; i++)
		{
			sb.append(i > 0 ? ", " : "").append(RelationalAPI.quote(columns[i]));
		}
		sb.append(") VALUES ");
		for (int r = 0; r < rows.size(); r++)
		{
			sb.append(r > 0 ? ", (" : "(");
			for (int i = 0; i < columns.length; i++)
			{
				sb.append(i > 0 ? ", ?" : "?");
				params.add(new Object[]{rows.get(r)[i], MetaDataUtil.getSQLType(tableName, columns[i])});
			}
			sb.append(")");
		}
		return condition == Condition.ON_DUPLICATE_PK_IGNORE ? sb.append(" ON CONFLICT DO NOTHING").toString() : sb.toString();
	}
}
