/* Stand-in for the host's persistence row: the column values of one row of a table. Column names compare ignoring
   case; the table's columns and types come from JDBC metadata. A row read from or written to the database keeps
   those values as its original values, which find it again for updates and deletes. */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Row implements Serializable
{
	private final String tableName;
	final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
	LinkedHashMap<String, Object> originals;
	boolean dirty;

	public Row(String tableName)
	{
		this.tableName = tableName;
	}

	public String getTableName()
	{
		return tableName;
	}

	public void set(String column, Object value)
	{
		values.put(key(column), value);
	}

	public void setAll(Map<?, ?> map)
	{
		map.forEach((k, v) -> set(String.valueOf(k), v));
	}

	/** On a new row, an unset column that the database generates reads as a UniqueValueHolder filled in by DataAccess.add. */
	public Object get(String column)
	{
		String k = key(column);
		if (!values.containsKey(k) && originals == null)
		{
			ColumnDefinition cd = definition(k);
			if (cd != null && cd.isAutoIncrement())
			{
				values.put(k, new UniqueValueHolder(tableName, k));
			}
		}
		return values.get(k);
	}

	public String getString(String column)
	{
		Object v = get(column);
		return v == null ? null : v.toString();
	}

	public Object getOriginalValue(String column)
	{
		return originals == null ? null : originals.get(key(column));
	}

	/** The table's columns, or the columns set when the table is unknown. */
	public List<String> getColumns()
	{
		TableDefinition td = table();
		List<String> columns = new ArrayList<>();
		if (td == null)
		{
			columns.addAll(values.keySet());
		}
		else
		{
			td.getColumnList().forEach(cd -> columns.add(key(cd.getColumnName())));
		}
		return columns;
	}

	public String getColumnType(String column)
	{
		ColumnDefinition cd = definition(column);
		return cd == null ? null : cd.getDataType();
	}

	/** Marks every column as changed, so an update writes them all. */
	public void markAsDirty(int ignored)
	{
		dirty = true;
	}

	@Override
	public String toString()
	{
		return tableName + values;
	}

	static String key(String column)
	{
		return column.toUpperCase(Locale.ROOT);
	}

	Row copy()
	{
		Row copy = new Row(tableName);
		copy.values.putAll(values);
		copy.originals = originals == null ? null : new LinkedHashMap<>(originals);
		copy.dirty = dirty;
		return copy;
	}

	void snapshot()
	{
		originals = new LinkedHashMap<>(values);
		dirty = false;
	}

	/** Values that identify the row: the primary key when all of it is set, otherwise every set column (null when none). */
	Criteria criteria(Map<String, Object> source)
	{
		TableDefinition td = table();
		List<String> columns = new ArrayList<>();
		if (td != null && td.getPrimaryKey() != null)
		{
			td.getPrimaryKey().getColumnList().forEach(c -> columns.add(key(c)));
		}
		if (columns.isEmpty() || !columns.stream().allMatch(c -> value(source.get(c)) != null))
		{
			columns.clear();
			for (Map.Entry<String, Object> e : source.entrySet())
			{
				// streams cannot be compared; a generated value not known yet identifies nothing
				if (!(e.getValue() instanceof InputStream) && !(e.getValue() instanceof UniqueValueHolder && value(e.getValue()) == null))
				{
					columns.add(e.getKey());
				}
			}
		}
		Criteria criteria = null;
		for (String c : columns)
		{
			Criteria one = new Criteria(Column.getColumn(tableName, c), value(source.get(c)), QueryConstants.EQUAL);
			criteria = criteria == null ? one : criteria.and(one);
		}
		return criteria;
	}

	static Object value(Object v)
	{
		return v instanceof UniqueValueHolder ? ((UniqueValueHolder) v).getValue() : v;
	}

	private TableDefinition table()
	{
		try
		{
			return MetaDataUtil.getTableDefinitionByName(tableName);
		}
		catch (DataAccessException e)
		{
			return null;
		}
	}

	private ColumnDefinition definition(String column)
	{
		TableDefinition td = table();
		return td == null ? null : td.getColumnDefinitionByName(column);
	}
}
