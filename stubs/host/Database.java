/* Part of the stand-in host: creates the role's PostgreSQL database (named in opm.db.url) when it is missing and
   applies the schema resource db/schema.sql, whose statements end with ';' at line end. */
package host;

import com.adventnet.management.transaction.ConnectionPool;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public final class Database
{
	private static boolean created;

	public static void prepare() throws Exception
	{
		String url = ConnectionPool.getURL();
		int slash = url.lastIndexOf('/');
		int query = url.indexOf('?', slash);
		String name = url.substring(slash + 1, query < 0 ? url.length() : query);
		String adminURL = url.substring(0, slash + 1) + "postgres" + (query < 0 ? "" : url.substring(query));
		try (Connection con = ConnectionPool.connect(adminURL); PreparedStatement ps = con.prepareStatement("SELECT 1 FROM pg_database WHERE datname = ?"))
		{
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery(); Statement st = con.createStatement())
			{
				if (!rs.next())
				{
					st.execute("CREATE DATABASE \"" + name.replace("\"", "\"\"") + "\"");
					created = true;
				}
			}
		}
		String schema;
		try (InputStream in = Database.class.getClassLoader().getResourceAsStream("db/schema.sql"))
		{
			schema = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^\\s*--.*$", "");
		}
		try (Connection con = ConnectionPool.connect(url); Statement st = con.createStatement())
		{
			for (String sql : schema.split(";\\s*(\\r?\\n|$)"))
			{
				if (!sql.isBlank())
				{
					st.execute(sql);
				}
			}
		}
	}

	/** True when prepare() created the database in this run. */
	public static boolean isCreated()
	{
		return created;
	}
}
