/* Stand-in for the host's query criteria: a comparison of a column with a value (see QueryConstants), or an AND/OR
   of two criteria. Becomes SQL with the values as parameters, and can also be tested against a Row in memory. */
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.Row;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public class Criteria implements Serializable
{
	private Column column;
	private Object value;
	private int comparator;
	private Criteria left;
	private Criteria right;
	private String operator;

	public Criteria(Column column, Object value, int comparator)
	{
		this.column = column;
		this.value = value instanceof Collection ? ((Collection<?>) value).toArray() : value;
		this.comparator = comparator;
	}

	private Criteria(Criteria left, String operator, Criteria right)
	{
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public Criteria and(Criteria c)
	{
		return new Criteria(this, "AND", c);
	}

	public Criteria or(Criteria c)
	{
		return new Criteria(this, "OR", c);
	}

	/** The column of the first comparison. */
	public Column getColumn()
	{
		return left != null ? left.getColumn() : column;
	}

	/** Appends one {value, java.sql.Types code} pair to params for each '?' of the returned SQL. */
	public String toSQL(List<Object[]> params)
	{
		if (left != null)
		{
			return "(" + left.toSQL(params) + " " + operator + " " + right.toSQL(params) + ")";
		}
		String col = column.toSQL();
		Integer type = MetaDataUtil.getSQLType(column.getTableAlias(), column.getColumnName());
		Object[] values = value instanceof Object[] ? (Object[]) value : new Object[]{value};
		switch (comparator)
		{
			case QueryConstants.EQUAL:
				return value == null ? col + " IS NULL" : col + " = " + param(params, value, type);
			case QueryConstants.GREATER_THAN:
				return col + " > " + param(params, value, type);
			case QueryConstants.LESS_THAN:
				return col + " < " + param(params, value, type);
			case QueryConstants.LIKE:
				return col + " LIKE " + param(params, value, type);
			case QueryConstants.BETWEEN:
				return col + " BETWEEN " + param(params, values[0], type) + " AND " + param(params, values[1], type);
			case QueryConstants.IN:
			case QueryConstants.NOT_IN:
				if (values.length == 0)
				{
					return comparator == QueryConstants.IN ? "1 = 0" : "1 = 1";
				}
				StringBuilder sb = new StringBuilder(col).append(comparator == QueryConstants.IN ? " IN (" : " NOT IN (");
				for (int i = 0; i < values.length; i++)
				{
					sb.append(i > 0 ? ", " : "").append(param(params, values[i], type));
				}
				return sb.append(")").toString();
			default:
				throw new IllegalArgumentException("Unknown comparator " + comparator);
		}
	}

	private static String param(List<Object[]> params, Object value, Integer type)
	{
		params.add(new Object[]{value, type});
		return "?";
	}

	public boolean matches(Row row)
	{
		if (left != null)
		{
			return "AND".equals(operator) ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
		}
		Object v = row.get(column.getColumnName());
		Object[] values = value instanceof Object[] ? (Object[]) value : new Object[]{value};
		switch (comparator)
		{
			case QueryConstants.EQUAL:
				return same(v, value);
			case QueryConstants.GREATER_THAN:
				return v != null && compare(v, value) > 0;
			case QueryConstants.LESS_THAN:
				return v != null && compare(v, value) < 0;
			case QueryConstants.LIKE:
				return v != null && likePattern(String.valueOf(value)).matcher(String.valueOf(v)).matches();
			case QueryConstants.BETWEEN:
				return v != null && compare(v, values[0]) >= 0 && compare(v, values[1]) <= 0;
			case QueryConstants.IN:
			case QueryConstants.NOT_IN:
				boolean found = false;
				for (Object o : values)
				{
					found |= same(v, o);
				}
				return v != null && found == (comparator == QueryConstants.IN);
			default:
				throw new IllegalArgumentException("Unknown comparator " + comparator);
		}
	}

	private static boolean same(Object a, Object b)
	{
		return a == null || b == null ? a == b : compare(a, b) == 0;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static int compare(Object a, Object b)
	{
		if (a instanceof Number && b instanceof Number)
		{
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		}
		if (a instanceof Comparable && a.getClass() == b.getClass())
		{
			return ((Comparable) a).compareTo(b);
		}
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	private static Pattern likePattern(String like)
	{
		StringBuilder re = new StringBuilder();
		for (char ch : like.toCharArray())
		{
			re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
		}
		return Pattern.compile(re.toString(), Pattern.DOTALL);
	}

	@Override
	public String toString()
	{
		return left != null ? "(" + left + " " + operator + " " + right + ")" : column + " [" + comparator + "] " + value;
	}
}
