/* Stand-in for the host's read-only query filter: a single SELECT (or WITH) statement with no ';' and, outside
   quoted text, no word that writes, locks or creates. */
package com.adventnet.db.api;

import java.util.regex.Pattern;

public class FilterReadOnlyQueries
{
	private static final Pattern WRITES = Pattern.compile("\\b(insert|update|delete|merge|truncate|drop|alter|create|grant|revoke"
		+ "|copy|into|lock|nextval|setval|pg_terminate_backend|pg_cancel_backend|pg_reload_conf|lo_\\w+|dblink\\w*)\\b");

	public static boolean isReadOnly(String query)
	{
		String s = query.replaceAll("'([^']|'')*'", "''").replaceAll("\"([^\"]|\"\")*\"", "\"\"").trim().toLowerCase();
		return (s.startsWith("select") || s.startsWith("with")) && s.indexOf(';') < 0 && !WRITES.matcher(s).find();
	}
}
