/* Stand-in for the host's select query: select columns ("*" expands to the table's columns from JDBC metadata),
   joins, criteria and sort order, turned into one SQL SELECT with parameters. */
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccessException;
import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery
{
	private final Table table;
	private final List<Column> columns = new ArrayList<>();
	private final List<Join> joins = new ArrayList<>();
	private final List<SortColumn> sortColumns = new ArrayList<>();
	private Criteria criteria;

	public SelectQueryImpl(Table table)
	{
		this.table = table;
	}

	@Override
	public void addSelectColumn(Column column)
	{
		columns.add(column);
	}

	@Override
	public void setCriteria(Criteria criteria)
	{
		this.criteria = criteria;
	}

	@Override
	public void addJoin(Join join)
	{
		joins.add(join);
	}

	@Override
	public void addSortColumn(SortColumn sortColumn)
	{
		sortColumns.add(sortColumn);
	}

	public List<Join> getJoins()
	{
		return joins;
	}

	/** The table behind a table alias of this query. */
	public String getTableName(String alias)
	{
		return alias.equalsIgnoreCase(table.getTableAlias()) ? table.getTableName() : alias;
	}

	/** Fills selected with the selected columns ("*" expanded, in result order) and params with the parameters. */
	public String toSQL(List<Object[]> params, List<Column> selected) throws DataAccessException
	{
		for (Column c : columns)
		{
			if (!"*".equals(c.getColumnName()))
			{
				selected.add(c);
				continue;
			}
			TableDefinition td = MetaDataUtil.getTableDefinitionByName(getTableName(c.getTableAlias()));
			if (td == null)
			{
				throw new DataAccessException("Unknown table " + c.getTableAlias());
			}
			for (ColumnDefinition cd : td.getColumnList())
			{
				Column e = new Column(c.getTableAlias(), cd.getColumnName());
				e.setType(cd.getSQLType());
				selected.add(e);
			}
		}
		StringBuilder sb = new StringBuilder("SELECT ");
		for (int i = 0; i < selected.size(); i++)
		{
			Column c = selected.get(i);
			sb.append(i > 0 ? ", " : "").append(c.toSQL());
			if (c.getColumnAlias() != null)
			{
				sb.append(" AS ").append(RelationalAPI.quote(c.getColumnAlias()));
			}
		}
		sb.append(" FROM ").append(RelationalAPI.quote(table.getTableName())).append(' ').append(RelationalAPI.quote(table.getTableAlias()));
		for (Join j : joins)
		{
			sb.append(j.toSQL());
		}
		if (criteria != null)
		{
			sb.append(" WHERE ").append(criteria.toSQL(params));
		}
		for (int i = 0; i < sortColumns.size(); i++)
		{
			sb.append(i > 0 ? ", " : " ORDER BY ").append(sortColumns.get(i).toSQL());
		}
		return sb.toString();
	}
}
