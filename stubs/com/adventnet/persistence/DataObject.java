/* Stand-in for the host's persistence data object: rows grouped by table (names compare ignoring case), which
   remembers the rows added, updated and deleted since it was read, for DataAccess to apply. Sent to the peer
   server, the rows it read unchanged from its own database arrive as new rows, for the peer to add. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataObject implements Serializable
{
	final ArrayList<Row> rows = new ArrayList<>();
	final ArrayList<Row> added = new ArrayList<>();
	final ArrayList<Row> updated = new ArrayList<>();
	final ArrayList<Row> deleted = new ArrayList<>();
	// joins of the query that read the rows, to find related rows; not sent along with the rows
	transient List<Join> joins;

	public void addRow(Row row)
	{
		rows.add(row);
		added.add(row);
	}

	/** Marks a row as changed. A row of another data object replaces the values of this one's row with the same key. */
	public void updateRow(Row row)
	{
		if (!contains(rows, row))
		{
			Criteria key = row.criteria(row.values);
			for (Row r : rows)
			{
				if (key != null && r.getTableName().equalsIgnoreCase(row.getTableName()) && key.matches(r))
				{
					r.values.putAll(row.values);
					r.dirty |= row.dirty;
					row = r;
					break;
				}
			}
			if (!contains(rows, row))
			{
				rows.add(row);
			}
		}
		if (!contains(added, row) && !contains(updated, row))
		{
			updated.add(row);
		}
	}

	public void deleteRow(Row row)
	{
		rows.removeIf(r -> r == row);
		updated.removeIf(r -> r == row);
		if (!added.removeIf(r -> r == row))
		{
			deleted.add(row);
		}
	}

	public void deleteRows(String tableName, Criteria criteria)
	{
		for (Row row : list(tableName, criteria))
		{
			deleteRow(row);
		}
	}

	/** Adds the rows of another data object as new rows. */
	public void append(DataObject other)
	{
		for (Row row : other.rows)
		{
			addRow(row);
		}
	}

	/** Takes in the rows of another data object with their pending changes. */
	public void merge(DataObject other)
	{
		for (Row row : other.rows)
		{
			if (!contains(rows, row))
			{
				rows.add(row);
				if (contains(other.added, row))
				{
					added.add(row);
				}
				else if (contains(other.updated, row))
				{
					updated.add(row);
				}
			}
		}
		deleted.addAll(other.deleted);
	}

	/** Sets a column of the table's first row. */
	public void set(String tableName, String column, Object value) throws DataAccessException
	{
		Row row = getFirstRow(tableName);
		if (row == null)
		{
			throw new DataAccessException("No row of " + tableName);
		}
		row.set(column, value);
		updateRow(row);
	}

	public boolean isEmpty()
	{
		return rows.isEmpty();
	}

	public boolean containsTable(String tableName)
	{
		return !list(tableName, null).isEmpty();
	}

	public List<String> getTableNames()
	{
		List<String> names = new ArrayList<>();
		for (Row row : rows)
		{
			if (names.stream().noneMatch(n -> n.equalsIgnoreCase(row.getTableName())))
			{
				names.add(row.getTableName());
			}
		}
		return names;
	}

	public int size(String tableName)
	{
		return list(tableName, null).size();
	}

	public Iterator<Row> getRows(String tableName)
	{
		return list(tableName, null).iterator();
	}

	public Row getRow(String tableName)
	{
		return getRow(tableName, (Criteria) null);
	}

	public Row getFirstRow(String tableName)
	{
		return getRow(tableName, (Criteria) null);
	}

	public Object getFirstValue(String tableName, String column)
	{
		Row row = getFirstRow(tableName);
		return row == null ? null : row.get(column);
	}

	public Row getRow(String tableName, Criteria criteria)
	{
		List<Row> found = list(tableName, criteria);
		return found.isEmpty() ? null : found.get(0);
	}

	/** A row of the same table matching the given row's key or set values, or the row of another table joined to it. */
	public Row getRow(String tableName, Row row)
	{
		if (row == null || row.getTableName().equalsIgnoreCase(tableName))
		{
			return getRow(tableName, row == null ? null : row.criteria(row.values));
		}
		for (Join j : joins == null ? new ArrayList<Join>() : joins)
		{
			boolean forward = j.getBaseTableName().equalsIgnoreCase(row.getTableName()) && j.getReferencedTableName().equalsIgnoreCase(tableName);
			boolean backward = j.getReferencedTableName().equalsIgnoreCase(row.getTableName()) && j.getBaseTableName().equalsIgnoreCase(tableName);
			if (forward || backward)
			{
				String[] from = forward ? j.getBaseTableColumns() : j.getReferencedTableColumns();
				String[] to = forward ? j.getReferencedTableColumns() : j.getBaseTableColumns();
				Criteria criteria = null;
				for (int i = 0; i < from.length; i++)
				{
					Criteria one = new Criteria(Column.getColumn(tableName, to[i]), row.get(from[i]), QueryConstants.EQUAL);
					criteria = criteria == null ? one : criteria.and(one);
				}
				return getRow(tableName, criteria);
			}
		}
		return null;
	}

	/** A copy with copies of the rows, keeping the pending changes. */
	@Override
	public DataObject clone()
	{
		DataObject copy = new WritableDataObject();
		Map<Row, Row> copies = new IdentityHashMap<>();
		for (Row row : rows)
		{
			copy.rows.add(copies.computeIfAbsent(row, Row::copy));
		}
		added.forEach(row -> copy.added.add(copies.computeIfAbsent(row, Row::copy)));
		updated.forEach(row -> copy.updated.add(copies.computeIfAbsent(row, Row::copy)));
		deleted.forEach(row -> copy.deleted.add(copies.computeIfAbsent(row, Row::copy)));
		copy.joins = joins;
		return copy;
	}

	@Override
	public String toString()
	{
		return "DataObject" + rows;
	}

	private List<Row> list(String tableName, Criteria criteria)
	{
		List<Row> found = new ArrayList<>();
		for (Row row : rows)
		{
			if (row.getTableName().equalsIgnoreCase(tableName) && (criteria == null || criteria.matches(row)))
			{
				found.add(row);
			}
		}
		return found;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		for (Row row : rows)
		{
			if (!contains(added, row) && !contains(updated, row))
			{
				added.add(row);
			}
		}
	}

	static boolean contains(List<Row> list, Row row)
	{
		return list.stream().anyMatch(r -> r == row);
	}
}
