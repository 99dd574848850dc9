/*
 * Runs a central server inside this JVM and starts a probe as a separate process pointed at its
 * HTTP port, then checks, in the order the Order annotations fix, the central's listeners and
 * servlets, request authentication, registration, refusal of mismatched probes, the patch check,
 * heartbeats, data sent to the probe, and down and up marking. The tests share state: the static
 * probe field, the installation key and the rows inserted at start, so later tests rely on earlier
 * ones having run. Test 9 stops and restarts the probe, replacing the field that stop closes.
 */
package com.me.opmanager.extranet.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.noc.NocDownloadHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPRegionalCommBE;
import com.me.opmanager.extranet.remote.topo.server.noc.RegionalServerTester;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import host.Peer;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A central run by this JVM through the stand-in host, with a probe (probea) started against it
 * over HTTP as its own process.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CentralWithProbeTest
{
	/**
	 * The servlet paths a probe posts to; the tests post to them directly with chosen headers to
	 * read the central's authentication answer.
	 */
	private static final String LISTENER = "/servlet/com.me.opmanager.extranet.remote.communication.fw.fe.RegionalListener";
	private static final String COLLECTOR = "/servlet/com.me.opmanager.extranet.remote.communication.fw.fe.FileCollector";
	private static Peer probe;
	/**
	 * Read from the central once, and reused by every probe started against it.
	 */
	private static String installationKey;

	@BeforeAll
	static void start() throws Exception
	{
		Peer.reset("centrala");
		// The status update interval of 2 given here is what test 6 reads back as the probe's poll
		// interval on the central, and what test 9's 5 second silence is measured against.
		Peer.reset("probea", "PROBE_STATUS_UPDATE_INTERVAL 2");
		// Both ports must be set before the central starts in process; the probe reaches the same
		// HTTP port through its -D option.
		System.setProperty("opm.http.port", "18060");
		System.setProperty("opm.https.port", "18443");
		Peer.inProcess("centrala", "central");
		// Inserted before the probe starts, so test 8 can find this row on the probe as proof that
		// a fresh probe copied the central's startup tables.
		Peer.execute("centrala", "insert into Module (MODULE_ID, MODULENAME) values (1, 'OpManager')");
		installationKey = Peer.installationKey("centrala");
		probe = startProbe();
	}

	private static Peer startProbe() throws Exception
	{
		// Each call starts a new process under the same name and key, so a restart registers as
		// the same probe.
		return new Peer("probea", List.of("-Dopm.central.port=18060"), "probe", "probea", installationKey);
	}

	@AfterAll
	static void stop() throws Exception
	{
		probe.close();
	}

	/**
	 * Sends a POST with an empty body and the given headers, and returns only the status code.
	 */
	private static int post(String base, String servlet, Map<String, String> headers) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL(base + servlet).openConnection();
		// For HTTPS the connection trusts the central's own PKCS12 keystore, so the handshake
		// succeeds against its certificate without the default trust store.
		if(con instanceof HttpsURLConnection)
		{
			KeyStore keystore = KeyStore.getInstance("PKCS12");
			keystore.load(new FileInputStream(new File(Peer.root("centrala"), "conf/server.p12")), "changeit".toCharArray());
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(keystore);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(null, trust.getTrustManagers(), null);
			((HttpsURLConnection) con).setSSLSocketFactory(ssl.getSocketFactory());
		}
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		headers.forEach(con::setRequestProperty);
		// Closing the empty output stream completes the request; getResponseCode then reads the
		// status.
		con.getOutputStream().close();
		return con.getResponseCode();
	}

	@Test
	@Order(1)
	void centralStartsWithItsListenersAndServlets() throws Exception
	{
		// Each of these module IDs must have a listener registered on the central's handler once
		// it has started.
		for(int module : new int[] {DataTransferID.ID_REQUEST, DataTransferID.TOPOLOGY, DataTransferID.EVENT, DataTransferID.POLLED_DATA, DataTransferID.PROBE_STATUS, 21})
		{
			assertTrue(SPPNOCHandler.getInstance().isNotificationTypeExist(module), "listener of module " + module);
		}
		assertTrue(NmsUtil.getAPI("SPPCommAPI") instanceof SPPRegionalCommBE);
		// Without headers every servlet answers 401, over HTTP and HTTPS alike.
		assertEquals(401, post("http://localhost:18060", LISTENER, Map.of()));
		assertEquals(401, post("https://localhost:18443", LISTENER, Map.of()));
		assertEquals(401, post("https://localhost:18443", COLLECTOR, Map.of()));
	}

	@Test
	@Order(2)
	void probeRequestsAreAuthenticated() throws Exception
	{
		String http = "http://localhost:18060";
		// A known region with a wrong key gets 403, an unknown region or a missing key gets 401,
		// for both servlets.
		assertEquals(403, post(http, LISTENER, Map.of("regionID", "probea", "authKey", "wrong", "method", "Post")));
		assertEquals(401, post(http, LISTENER, Map.of("regionID", "stranger", "authKey", "wrong", "method", "Post")));
		assertEquals(401, post(http, LISTENER, Map.of("regionID", "probea", "method", "Post")));
		assertEquals(403, post(http, COLLECTOR, Map.of("regionID", "probea", "authKey", "wrong", "FILENAME", "a.zip", "Content-Type", "application/zip")));
		assertEquals(401, post(http, COLLECTOR, Map.of("regionID", "stranger", "authKey", "wrong", "FILENAME", "a.zip", "Content-Type", "application/zip")));
	}

	@Test
	@Order(3)
	void probeRegistersWithTheCentral() throws Exception
	{
		// The key the central issued must match the one the probe stored, and the probe must hold
		// the central's port and its own customer name.
		Object probeKey = Peer.value("centrala", "select AUTHKEY from EEPIKDetails where REGIONID = 'probea'");
		assertNotNull(probeKey);
		assertNotNull(Peer.value("centrala", "select STARTID from RegionalServerInfo where NAME = 'probea'"));
		assertEquals(probeKey, Peer.value("probea", "select AUTHKEY from EEPIKDetails where REGIONID = 'probea'"));
		assertEquals("18060", Peer.value("probea", "select NOCSERVERPORT from CentralDetails"));
		assertEquals("probea", Peer.value("probea", "select CUSTOMERNAME from CustomerInfo"));
		// The probe keeps its key in its table; no key properties file may exist under conf after
		// registration.
		assertFalse(new File(Peer.root("probea"), "conf/AuthenticationKey.properties").exists());
	}

	/**
	 * The central's answer to a probe whose licence type, build or database differs from its own.
	 */
	@Test
	@Order(4)
	void centralRefusesAMismatchedProbe() throws Exception
	{
		assertEquals("LicenseType Mismatch", refusal("licenseType", "Professional"));
		assertEquals("Build Mismatch", refusal("build", "1"));
		assertEquals("Database Mismatch", refusal("ProbeDBType", "MSSQL"));
	}

	/**
	 * Builds an ID request for a probe name the central has not registered, with the central's own
	 * build and a POSTGRESQL database, then overrides one attribute: licenseType on the IDRequest
	 * element, any other on its Element child. For example refusal("build", "1") changes only the
	 * build, so the reply's message is "Build Mismatch". The handler is called directly, without
	 * HTTP.
	 */
	private static String refusal(String attribute, String value) throws Exception
	{
		Document doc = XmlParseUtil.createNewDocument();
		Element request = doc.createElement("IDRequest");
		doc.appendChild(request);
		request.setAttribute("regionID", "probez");
		request.setAttribute("warmStart", "false");
		request.setAttribute("isInstallation", "true");
		Element details = doc.createElement("Element");
		request.appendChild(details);
		details.setAttribute("notificationType", "0");
		details.setAttribute("build", NmsUtil.getParameter("BUILD_NUMBER"));
		details.setAttribute("ProbeDBType", "POSTGRESQL");
		(attribute.equals("licenseType") ? request : details).setAttribute(attribute, value);
		Element reply = SPPNOCHandler.getInstance().processRegionIdRequest(request).getElementData();
		return XmlParseUtil.getFirstChild(reply).getAttribute("message");
	}

	/**
	 * A probe of a newer build is told so by the patch check and stops (exit code 10).
	 */
	@Test
	@Order(5)
	void patchCheckStopsAProbeOfANewerBuild() throws Exception
	{
		// Build 128200 is newer than the central's 128100, which the probe is expected to record
		// in EEBuildNo.properties before exiting with code 10.
		Peer.reset("probenew", "BUILD_NUMBER 128200");
		try(Peer newer = new Peer("probenew", List.of("-Dopm.central.port=18060"), "probe", "probenew", installationKey))
		{
			assertEquals(10, newer.exitCode());
			Properties builds = new Properties();
			builds.load(new FileInputStream(new File(Peer.root("probenew"), "conf/EEBuildNo.properties")));
			assertEquals("128100", builds.getProperty("CENTRAL_BUILD_NO"));
		}
	}

	@Test
	@Order(6)
	void heartbeatUpdatesTheProbesLastContact() throws Exception
	{
		long before = (Long) Peer.value("centrala", "select LASTUPDATETIME from RegionalServerInfo where NAME = 'probea'");
		// Waits up to 30 seconds for the last contact time to grow past the value read just
		// before.
		assertTrue(Peer.await(30, () -> (Long) Peer.value("centrala", "select LASTUPDATETIME from RegionalServerInfo where NAME = 'probea'") > before));
		assertEquals(2, Peer.value("centrala", "select POLLINTERVAL from ManagedObject where NAME = 'probea'"));
	}

	@Test
	@Order(7)
	void centralDataReachesTheProbe() throws Exception
	{
		Document doc = XmlParseUtil.createNewDocument();
		Element request = doc.createElement("DownloadRequest");
		doc.appendChild(request);
		request.setAttribute("fileName", "SPPCommunication.xml");
		request.setAttribute("nocPath", "conf/");
		request.setAttribute("probePath", "conf/");
		request.setAttribute("destFileName", "central-communication.xml");
		request.setAttribute("localUpdate", "false");
		// The central's conf file is packed into a data object; destFileName gives it a different
		// name on the probe, so its arrival cannot be confused with the probe's own copy.
		DataObject file = NocDownloadHandler.getInstance().processDownloadRequest(request);

		assertTrue(ITOMEEDataTransfer.getInstance().sendData("probea", file, DataTransferID.DOWNLOAD_REQUEST));

		File received = new File(Peer.root("probea"), "conf/central-communication.xml");
		assertTrue(Peer.await(30, received::exists));
		// After the file appears, its content gets up to 5 more seconds to contain a name found in
		// the sent file.
		assertTrue(Peer.await(5, () -> Files.readString(received.toPath()).contains("HTTPProbeCommInit")));
	}

	@Test
	@Order(8)
	void freshProbeTakesTheCentralsStartupTables() throws Exception
	{
		assertEquals("OpManager", Peer.value("probea", "select MODULENAME from Module where MODULE_ID = 1"));
	}

	/**
	 * The poller (RegionalServerTester) marks a probe down once it misses two status updates, and
	 * up again when it reports; a name no longer in the topology does not end its pass.
	 */
	@Test
	@Order(9)
	void silentProbeIsMarkedDownAndUpAgain() throws Exception
	{
		RegionalServerTester tester = new RegionalServerTester();
		// "gone" is not in the topology and comes first, so the pass must go on past it to reach
		// probea.
		Vector<String> probes = new Vector<String>(List.of("gone", "probea"));
		probe.close();
		// 5 seconds of silence is more than two 2 second status intervals (4 seconds), so the
		// probe has missed two updates when the poller runs.
		Thread.sleep(5000);
		tester.collectData(probes);
		assertEquals(1, Peer.value("centrala", "select STATUS from ManagedObject where NAME = 'probea'"));
		assertEquals("PROBE_DOWN_probea", EventMgr.getFaultMgr().getAlert("probea").getProperties().getProperty("ALARMCODE"));

		// The restarted probe replaces the shared field, so stop closes this process.
		probe = startProbe();
		long restarted = System.currentTimeMillis();
		// A last contact later than the restart proves the new process has reported before the
		// poller runs again and expects status 5.
		assertTrue(Peer.await(30, () -> (Long) Peer.value("centrala", "select LASTUPDATETIME from RegionalServerInfo where NAME = 'probea'") > restarted));
		tester.collectData(probes);
		assertEquals(5, Peer.value("centrala", "select STATUS from ManagedObject where NAME = 'probea'"));
	}
}
