/*
 * Runs probe p8 in this JVM against central process c8 and routes the probe's requests through a
 * local recording proxy, then checks registration, self-monitoring, notices and the loss of the
 * central's shared folder. start resets both peers, creates the shared folder, starts the proxy on
 * port 24128 and writes the probe's proxy settings before the central and the probe are started.
 * THROUGH_PROXY is filled by the proxy's handler threads and read by the tests. The tests run in
 * @Order, and the last one renames the folder away and back.
 */
package com.me.opmanager.extranet.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.itomee.fw.EEWSNotifier;
import com.sun.net.httpserver.HttpServer;

import host.Peer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A probe (p8) run by this JVM behind an HTTP proxy on this machine, linked to a central (c8) whose
 * state lies in a failover shared folder, started as its own process.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProbeBehindProxyTest
{
	/**
	 * Direct address of the central's listener on its HTTP port 24060. Tests compare it with the
	 * absolute URI the proxy records, and postToTheListener posts to it without the proxy.
	 */
	private static final String LISTENER = "http://localhost:24060/servlet/com.me.opmanager.extranet.remote.communication.fw.fe.RegionalListener";
	/**
	 * Holds one entry per proxied request. Entries are added from the proxy's thread pool while
	 * test threads stream over the list, so a copy-on-write list is used.
	 */
	private static final List<String> THROUGH_PROXY = new CopyOnWriteArrayList<String>();
	/**
	 * The central's failover shared folder, which lostShareStopsTheDataFlowUntilItIsBack renames
	 * to share.lost and back.
	 */
	private static final File SHARE = new File(Peer.root("c8"), "share");
	private static HttpServer proxy;
	private static Peer central;

	@BeforeAll
	static void start() throws Exception
	{
		// Gives the central its shared folder setting. The folder itself is created after both
		// resets.
		Peer.reset("c8", "FOS_SHARED_FOLDER " + SHARE);
		Peer.reset("p8", "PROBE_STATUS_UPDATE_INTERVAL 3600");
		SHARE.mkdirs();
		// The proxy must be listening before the probe starts, because the first test looks for
		// the probe's registration among the recorded requests.
		proxy = startProxy();
		// The probe runs from its server root, whose conf/OpManager holds the proxy settings (password encoded).
		File proxySettings = new File(Peer.root("p8"), "conf/OpManager/ProxyServer.properties");
		proxySettings.getParentFile().mkdirs();
		// The password is stored Base64-encoded. The first test expects the proxy to receive
		// u8:pw8 as Basic credentials and the probe's database to hold the decoded pw8.
		Files.writeString(proxySettings.toPath(), "host=localhost\nport=24128\nusername=u8\npassword=" + Base64.getEncoder().encodeToString("pw8".getBytes()) + "\n");
		// Set before centralWithProbeInProcess, which starts the probe in this JVM.
		System.setProperty("user.dir", Peer.root("p8").getPath());
		central = Peer.centralWithProbeInProcess("c8", 24060, 24443, "p8");
	}

	@AfterAll
	static void stop() throws Exception
	{
		central.close();
		// stop(0) closes the proxy without waiting for exchanges still in progress.
		proxy.stop(0);
	}

	/**
	 * A forwarding proxy: records each request (method, URL, "method" header, proxy credentials)
	 * and passes it on.
	 */
	private static HttpServer startProxy() throws Exception
	{
		// A backlog of 0 lets the system pick its default.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 24128), 0);
		server.createContext("/", exchange ->
		{
			// Entries are space-separated. A missing header is concatenated as null, so a request
			// without credentials ends in "null".
			THROUGH_PROXY.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("method") + " " + exchange.getRequestHeaders().getFirst("Proxy-Authorization"));
			// A proxied request line carries an absolute URI, so toURL gives the target. NO_PROXY
			// stops the forwarded call from passing through this proxy or a system one again.
			HttpURLConnection con = (HttpURLConnection) exchange.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
			con.setRequestMethod(exchange.getRequestMethod());
			// Only the first value of each header is forwarded, Proxy-Authorization included.
			exchange.getRequestHeaders().forEach((name, values) -> con.setRequestProperty(name, values.get(0)));
			byte[] body = exchange.getRequestBody().readAllBytes();
			// Output is opened only when there is a body, because setDoOutput on a bodiless GET
			// would turn it into a POST.
			if(body.length > 0)
			{
				con.setDoOutput(true);
				con.getOutputStream().write(body);
			}
			int code = con.getResponseCode();
			// For status 400 and above the body comes from the error stream, which may be null. In
			// that case an empty reply is sent.
			InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
			byte[] reply = in == null ? new byte[0] : in.readAllBytes();
			// -1 declares no response body. For example, a 401 with nothing to read is answered as
			// sendResponseHeaders(401, -1).
			exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		// A cached pool lets concurrent probe requests be forwarded in parallel instead of one at
		// a time.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	/**
	 * A post without a probe's headers: 401, or 500 while the central's shared folder is lost.
	 */
	private static int postToTheListener() throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL(LISTENER).openConnection(Proxy.NO_PROXY);
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		// Closing the output stream sends an empty body. getResponseCode then returns 401 or 500
		// without throwing.
		con.getOutputStream().close();
		return con.getResponseCode();
	}

	@Test
	@Order(1)
	void probeReachesTheCentralThroughTheConfiguredProxy() throws Exception
	{
		assertNotNull(Peer.value("c8", "select AUTHKEY from EEPIKDetails where REGIONID = 'p8'"));
		String credentials = "Basic " + Base64.getEncoder().encodeToString("u8:pw8".getBytes());
		assertTrue(THROUGH_PROXY.stream().anyMatch(request -> request.equals("POST " + LISTENER + " Post " + credentials)));
		// Every request to the listener, not only the registration, must carry the proxy
		// credentials.
		assertTrue(THROUGH_PROXY.stream().filter(request -> request.contains(LISTENER)).allMatch(request -> request.endsWith(credentials)));
		assertEquals("pw8", Peer.value("p8", "select PROXYPASSWORD from EEPROXYSERVERDETAILS where PROXYHOST = 'localhost' and PROXYPORT = '24128'"));
	}

	/**
	 * The start-up adds the EE self-monitoring polled data; the host's poller hands them to
	 * EESelfMonitoringProvider, which stores the values EESelfMonitoringUtil measures.
	 */
	@Test
	@Order(2)
	void selfMonitoringPollsTheEEMonitors() throws Exception
	{
		// Exactly one active eeBasicMonitor row on agent p8 with protocol EE_SM_POLL must exist.
		assertEquals(1L, Peer.value("p8", "select count(*) from PolledData where NAME = 'eeBasicMonitor' and AGENT = 'p8' and PROTOCOL = 'EE_SM_POLL' and ACTIVE"));
		// Due now rather than two minutes after the start
		Peer.execute("p8", "update PolledData set TIMEVAL = 0 where POLICYNAME = 'EESelfMonitor'");
		// Query prefix; each check appends a quoted instance name. max(VAL) stays null until a
		// value is collected for that instance.
		String basic = "select max(VAL) from CollectedData join PolledData on POLLID = ID where NAME = 'eeBasicMonitor' and CollectedData.INSTANCE = ";
		// Only FILE_READ is awaited. ROUND_TRIP_TIME and FILE_WRITE are then read at once, so they
		// are expected from the same poll.
		assertTrue(Peer.await(60, () -> Peer.value("p8", basic + "'FILE_READ'") != null));
		assertTrue((Double) Peer.value("p8", basic + "'ROUND_TRIP_TIME'") > 0);
		assertTrue((Double) Peer.value("p8", basic + "'FILE_WRITE'") > 0);
		assertTrue(new File(Peer.root("p8"), "state/communication/testFile.dmp").length() > 1000000);
	}

	@Test
	@Order(3)
	void probeNoticeReachesTheCentralsNoticeService() throws Exception
	{
		EEWSNotifier.getInstance().sendData("{\"RealtimeMonitors\":{\"cpu\":42}}", "RealtimeMonitors", null);

		assertTrue(Peer.await(30, () -> central.log().contains("Push to RealtimeMonitors null: {\"RealtimeMonitors\":{\"cpu\":42}}")));
		assertTrue(THROUGH_PROXY.stream().anyMatch(request -> request.startsWith("POST " + LISTENER + " wsData ")));
	}

	/**
	 * While the central's shared folder is gone, its listener refuses the probe and the probe's
	 * queued data waits; once the folder is back the data reaches the central.
	 */
	@Test
	@Order(4)
	void lostShareStopsTheDataFlowUntilItIsBack() throws Exception
	{
		String refusal = "Shared Folder access is not accessible in Central Server";
		File lost = new File(Peer.root("c8"), "share.lost");
		assertTrue(SHARE.renameTo(lost));
		// The central notices the missing folder on its own schedule, so direct posts are retried
		// for up to 30 seconds until one gets 500.
		assertTrue(Peer.await(30, () -> postToTheListener() == 500));

		Properties status = new Properties();
		status.setProperty("RegionID", "p8");
		status.setProperty("ProbeStatusUpdate", "true");
		status.setProperty("UpdatePollInterval", "77");
		assertTrue(ITOMEEDataTransfer.getInstance().sendData(DataObjectUtil.getDataObject(XmlParseUtil.createDocElement(XmlParseUtil.createNodeFromProperties(status, "Status"))), DataTransferID.PROBE_STATUS, 1));
		// Splitting with limit -1 keeps trailing empty parts, so n refusals give n+1 parts. For
		// example, 2 logged refusals give 3.
		int refused = central.log().split(refusal, -1).length;
		// A length above refused + 1 means at least two new refusals. This shows the queued status
		// was tried again after the first refusal.
		assertTrue(Peer.await(60, () -> central.log().split(refusal, -1).length > refused + 1));
		// The refused status must not have set the probe's poll interval yet.
		assertNotEquals(77, Peer.value("c8", "select POLLINTERVAL from ManagedObject where NAME = 'p8'"));

		// Once the folder is back, the still-queued status must reach the central and set its poll
		// interval to 77.
		assertTrue(lost.renameTo(SHARE));
		assertTrue(Peer.await(60, () -> Integer.valueOf(77).equals(Peer.value("c8", "select POLLINTERVAL from ManagedObject where NAME = 'p8'"))));
	}
}
