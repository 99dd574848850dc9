/* Stand-in for the host's persistence API: reads rows from PostgreSQL into DataObjects and writes a DataObject's
   added, updated and deleted rows back, all as SQL with the values as parameters. A Row used as a criteria matches
   on its primary key when that is set, otherwise on every column set in it. */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class DataAccess
{
	public static DataObject constructDataObject()
	{
		return new WritableDataObject();
	}

	public static DataObject get(String tableName, Criteria criteria) throws DataAccessException
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		query.setCriteria(criteria);
		return get(query);
	}

	public static DataObject get(String tableName, Row row) throws DataAccessException
	{
		return get(tableName, row == null ? null : row.criteria(row.values));
	}

	public static DataObject get(SelectQuery query) throws DataAccessException
	{
		SelectQueryImpl sq = (SelectQueryImpl) query;
		List<Object[]> params = new ArrayList<>();
		List<Column> columns = new ArrayList<>();
		String sql = sq.toSQL(params, columns);
		DataObject dobj = new WritableDataObject();
		dobj.joins = sq.getJoins();
		Map<String, Set<Object>> seen = new HashMap<>();
		try (PreparedStatement ps = connection().prepareStatement(sql))
		{
			RelationalAPI.bind(ps, params);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					Map<String, Row> line = new LinkedHashMap<>();
					for (int i = 0; i < columns.size(); i++)
					{
						Column c = columns.get(i);
						if (!c.isFunction())
						{
							line.computeIfAbsent(Row.key(c.getTableAlias()), a -> new Row(sq.getTableName(c.getTableAlias())))
								.set(c.getColumnName(), read(rs, i + 1));
						}
					}
					for (Row row : line.values())
					{
						// a joined query repeats rows; an outer join gives all-null rows
						if (row.values.values().stream().anyMatch(v -> v != null) && (dobj.joins.isEmpty()
							|| seen.computeIfAbsent(Row.key(row.getTableName()), t -> new HashSet<>()).add(identity(row))))
						{
							row.snapshot();
							dobj.rows.add(row);
						}
					}
				}
			}
		}
		catch (SQLException e)
		{
			throw failure(e, sql);
		}
		return dobj;
	}

	/** Inserts the rows added to the data object, in the order they were added. */
	public static DataObject add(DataObject dobj) throws DataAccessException
	{
		for (Row row : new ArrayList<>(dobj.added))
		{
			insert(row);
			dobj.added.remove(row);
		}
		return dobj;
	}

	public static void add(InsertQueryImpl query) throws DataAccessException
	{
		List<Object[]> params = new ArrayList<>();
		execute(query.toSQL(params), params);
	}

	/** Applies the data object's deleted, added and updated rows, in that order. */
	public static DataObject update(DataObject dobj) throws DataAccessException
	{
		for (Row row : new ArrayList<>(dobj.deleted))
		{
			delete(row.getTableName(), where(row, row.originals != null ? row.originals : row.values));
			dobj.deleted.remove(row);
		}
		add(dobj);
		for (Row row : new ArrayList<>(dobj.updated))
		{
			update(row);
			dobj.updated.remove(row);
		}
		return dobj;
	}

	public static int update(UpdateQuery query) throws DataAccessException
	{
		List<Object[]> params = new ArrayList<>();
		return execute(((UpdateQueryImpl) query).toSQL(params), params);
	}

	/** Deletes from the table of the criteria's (first) column. */
	public static int delete(Criteria criteria) throws DataAccessException
	{
		return delete(criteria.getColumn().getTableAlias(), criteria);
	}

	/** Deletes every row of the table when the criteria is null. */
	public static int delete(String tableName, Criteria criteria) throws DataAccessException
	{
		List<Object[]> params = new ArrayList<>();
		String sql = "DELETE FROM " + RelationalAPI.quote(tableName);
		return execute(criteria == null ? sql : sql + " WHERE " + criteria.toSQL(params), params);
	}

	public static int delete(DeleteQuery query) throws DataAccessException
	{
		return delete(query.getTableName(), query.getCriteria());
	}

	public static int delete(Row row) throws DataAccessException
	{
		return delete(row.getTableName(), row);
	}

	public static int delete(String tableName, Row row) throws DataAccessException
	{
		return delete(tableName, where(row, row.values));
	}

	private static void insert(Row row) throws DataAccessException
	{
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(row.getTableName());
		if (td == null)
		{
			throw new DataAccessException("Unknown table " + row.getTableName());
		}
		List<Object[]> params = new ArrayList<>();
		StringBuilder names = new StringBuilder();
		for (Map.Entry<String, Object> e : row.values.entrySet())
		{
			Object v = e.getValue();
			ColumnDefinition cd = td.getColumnDefinitionByName(e.getKey());
			if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() == null)
			{
				if (((UniqueValueHolder) v).isFor(row.getTableName(), e.getKey()))
				{
					continue;
				}
				throw new DataAccessException("The generated value " + v + " used in " + row.getTableName() + " is not added yet");
			}
			if (v == null && cd != null && cd.isAutoIncrement())
			{
				continue;
			}
			e.setValue(Row.value(v));
			names.append(names.length() > 0 ? ", " : "").append(RelationalAPI.quote(e.getKey()));
			params.add(new Object[]{e.getValue(), cd == null ? Types.NULL : cd.getSQLType()});
		}
		String sql = "INSERT INTO " + RelationalAPI.quote(row.getTableName()) + (params.isEmpty() ? " DEFAULT VALUES"
			: " (" + names + ") VALUES (" + "?, ".repeat(params.size() - 1) + "?)");
		try (PreparedStatement ps = connection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS))
		{
			RelationalAPI.bind(ps, params);
			ps.executeUpdate();
			try (ResultSet rs = ps.getGeneratedKeys())
			{
				ResultSetMetaData md = rs.getMetaData();
				if (rs.next())
				{
					// the inserted row as stored: fill in the values the database generated or defaulted
					for (int c = 1; c <= md.getColumnCount(); c++)
					{
						String k = Row.key(md.getColumnName(c));
						Object old = row.values.get(k);
						if (old == null || old instanceof UniqueValueHolder)
						{
							Object v = read(rs, c);
							if (old != null)
							{
								((UniqueValueHolder) old).setValue(v);
							}
							row.values.put(k, v);
						}
					}
				}
			}
		}
		catch (SQLException e)
		{
			throw failure(e, sql);
		}
		row.snapshot();
	}

	/** Writes the columns changed since the row was read (all of them for a row marked dirty or never read). */
	private static void update(Row row) throws DataAccessException
	{
		Map<String, Object> source = row.originals != null ? row.originals : row.values;
		List<Object[]> params = new ArrayList<>();
		StringBuilder sql = new StringBuilder("UPDATE ").append(RelationalAPI.quote(row.getTableName())).append(" SET ");
		for (Map.Entry<String, Object> e : row.values.entrySet())
		{
			if (row.dirty || row.originals == null || !Objects.equals(e.getValue(), row.originals.get(e.getKey())))
			{
				sql.append(params.isEmpty() ? "" : ", ").append(RelationalAPI.quote(e.getKey())).append(" = ?");
				params.add(new Object[]{e.getValue(), MetaDataUtil.getSQLType(row.getTableName(), e.getKey())});
			}
		}
		if (!params.isEmpty())
		{
			execute(sql.append(" WHERE ").append(where(row, source).toSQL(params)).toString(), params);
		}
		row.snapshot();
	}

	private static Criteria where(Row row, Map<String, Object> source) throws DataAccessException
	{
		Criteria criteria = row.criteria(source);
		if (criteria == null)
		{
			throw new DataAccessException("No value identifies the row " + row);
		}
		return criteria;
	}

	private static int execute(String sql, List<Object[]> params) throws DataAccessException
	{
		try (PreparedStatement ps = connection().prepareStatement(sql))
		{
			RelationalAPI.bind(ps, params);
			return ps.executeUpdate();
		}
		catch (SQLException e)
		{
			throw failure(e, sql);
		}
	}

	/** A column value as JDBC returns it; binary values become an InputStream. */
	private static Object read(ResultSet rs, int column) throws SQLException
	{
		Object v = rs.getObject(column);
		return v instanceof byte[] ? new ByteArrayInputStream((byte[]) v) : v;
	}

	private static Object identity(Row row)
	{
		Criteria key = row.criteria(row.values);
		return key == null ? row.values.toString() : key.toString();
	}

	private static Connection connection() throws SQLException
	{
		return ConnectionPool.getInstance().getConnection();
	}

	private static DataAccessException failure(SQLException e, String sql)
	{
		return new DataAccessException(e.getMessage() + " [" + sql + "]", e);
	}
}
