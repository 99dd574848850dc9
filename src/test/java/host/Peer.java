package host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * A central or a probe for the end-to-end tests, started through the stand-in host: the test's own
 * JVM runs one role (inProcess), and the peer runs as its own process. Each server "name" has the
 * root target/it/name and the database opm_it_name.
 */
public final class Peer implements AutoCloseable
{
	/**
	 * One child process per Peer, started by the constructor and stopped by close().
	 */
	private final Process process;
	private final File log;

	public static File root(String name)
	{
		// Absolute, so that the opm.root given to the host does not depend on the working
		// directory.
		return new File("target/it/" + name).getAbsoluteFile();
	}

	public static String dbUrl(String name)
	{
		return "jdbc:postgresql://localhost:5432/opm_it_" + name;
	}

	/**
	 * A fresh server: its database dropped, its root emptied and given the shipped settings with
	 * the given server parameters.
	 */
	public static void reset(String name, String... serverParameters) throws Exception
	{
		try(Connection con = DriverManager.getConnection("jdbc:postgresql://localhost:5432/postgres", "opm", "opm"))
		{
			// The statement runs against the postgres database, since a database cannot be dropped
			// while connected to it; FORCE ends the server's open connections first.
			con.createStatement().execute("DROP DATABASE IF EXISTS opm_it_" + name + " WITH (FORCE)");
		}
		FileUtils.deleteDirectory(root(name));
		Host.copyConf(new File(root(name), "conf"));
		// The given parameters are appended after the shipped lines, one line each, e.g.
		// "NCM_EE_INSTALLED true".
		List<String> params = new ArrayList<String>(Files.readAllLines(new File(root(name), "conf/serverparameters.conf").toPath()));
		params.addAll(List.of(serverParameters));
		Files.write(new File(root(name), "conf/serverparameters.conf").toPath(), params);
	}

	/**
	 * Runs the role in this JVM, as the host starts it.
	 */
	public static void inProcess(String name, String... hostArgs) throws Exception
	{
		// These are JVM-wide properties, so only one role can run in this JVM.
		System.setProperty("opm.root", root(name).getPath());
		System.setProperty("opm.db.url", dbUrl(name));
		Host.start(hostArgs);
	}

	/**
	 * A central as its own process on the given HTTP and HTTPS ports, and a probe linked to it over HTTP
	 * in this JVM.
	 */
	public static Peer centralWithProbeInProcess(String central, int httpPort, int httpsPort, String probe) throws Exception
	{
		Peer peer = new Peer(central, List.of("-Dopm.http.port=" + httpPort, "-Dopm.https.port=" + httpsPort), "central");
		// Set before the probe starts in this JVM; the central's key is read from its database, so
		// it must already be up.
		System.setProperty("opm.central.port", String.valueOf(httpPort));
		inProcess(probe, "probe", probe, installationKey(central));
		return peer;
	}

	/**
	 * A central in this JVM on the given HTTP and HTTPS ports, and a probe linked to it over HTTP as its
	 * own process.
	 */
	public static Peer probeWithCentralInProcess(String central, int httpPort, int httpsPort, String probe) throws Exception
	{
		System.setProperty("opm.http.port", String.valueOf(httpPort));
		System.setProperty("opm.https.port", String.valueOf(httpsPort));
		inProcess(central, "central");
		return new Peer(probe, List.of("-Dopm.central.port=" + httpPort), "probe", probe, installationKey(central));
	}

	public static String installationKey(String central) throws Exception
	{
		// Null when the central has not yet written the key.
		return (String) value(central, "select AUTHKEY from EEPIKDetails where REGIONID = 'installationKey'");
	}

	public Peer(String name, List<String> properties, String... hostArgs) throws Exception
	{
		this.log = new File(root(name), "host.log");
		// The child runs with the test's own java and classpath.
		List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dopm.root=" + root(name), "-Dopm.db.url=" + dbUrl(name)));
		command.addAll(properties);
		command.add(Host.class.getName());
		command.addAll(List.of(hostArgs));
		// stdout and stderr both go to host.log, overwriting it.
		process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		// The result is not checked: the constructor returns after the startup line, an exit or 90
		// s, whichever comes first. An IOException while host.log does not yet exist only means
		// "not yet".
		await(90, () -> !process.isAlive() || Files.readString(log.toPath()).contains("started; server root"));
	}

	/**
	 * The first column of the first row the query finds in the server's database, or null.
	 */
	public static Object value(String name, String sql, Object... params) throws Exception
	{
		// A fresh connection on every call, so it works only while the database exists.
		try(Connection con = DriverManager.getConnection(dbUrl(name), "opm", "opm"); PreparedStatement stmt = con.prepareStatement(sql))
		{
			for(int i = 0; i < params.length; i++)
			{
				stmt.setObject(i + 1, params[i]);
			}
			ResultSet rs = stmt.executeQuery();
			// Only the first row is read; null when there is none.
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	public static void execute(String name, String sql) throws Exception
	{
		try(Connection con = DriverManager.getConnection(dbUrl(name), "opm", "opm"))
		{
			con.createStatement().execute(sql);
		}
	}

	/**
	 * Waits until the condition holds; false when the time runs out.
	 */
	public static boolean await(int seconds, Callable<Boolean> condition) throws Exception
	{
		// Polls every 250 ms. An IOException counts as "not yet", but any other exception, such as
		// a failing query, ends the wait and is thrown.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while(System.currentTimeMillis() < end)
		{
			try
			{
				if(condition.call())
				{
					return true;
				}
			}
			catch(IOException e)
			{
			}
			Thread.sleep(250);
		}
		return false;
	}

	public boolean isAlive()
	{
		return process.isAlive();
	}

	public int exitCode() throws InterruptedException
	{
		// -1 when the process has not exited within 60 s.
		return process.waitFor(60, TimeUnit.SECONDS) ? process.exitValue() : -1;
	}

	public String log() throws IOException
	{
		return Files.readString(log.toPath());
	}

	@Override
	public void close() throws Exception
	{
		// Waits at most 30 s; close() returns even if the process is still alive.
		process.destroy();
		process.waitFor(30, TimeUnit.SECONDS);
	}
}
