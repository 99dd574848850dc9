package com.me.opmanager.extranet.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.manageengine.opmanager.server.advancedreports.ondemandreports.OnDemandReportBuilder;
import com.me.opmanager.extranet.remote.topo.server.noc.RegionalServerTester;
import com.me.opmanager.itomee.ProbeRequestGenerator;
import com.me.opmanager.itomee.fw.EEOPMTrustManager;

import host.Peer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A central run by this JVM through the stand-in host, with a probe (p8x) started as its own process over HTTPS, which
 * names the central 127.0.0.2 (a name the central's certificate does not hold) and serves the API path on its web port.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CentralForwardsToProbeTest
{
	/**
	 * Started asynchronously because the probe cannot register until the first test whitelists the
	 * central's name. start() must not wait for it.
	 */
	private static CompletableFuture<Peer> probe;

	@BeforeAll
	static void start() throws Exception
	{
		Peer.reset("c8x");
		Peer.reset("p8x");
		File details = new File(Peer.root("p8x"), "conf/NOCServerDetails.xml");
		Files.writeString(details.toPath(), Files.readString(details.toPath()).replace("NOCServerName=\"localhost\"", "NOCServerName=\"127.0.0.2\""));
		// Set before central starts in this JVM. The probe is given 32443 for central and 32080
		// for its own web server.
		System.setProperty("opm.http.port", "32060");
		System.setProperty("opm.https.port", "32443");
		Peer.inProcess("c8x", "central");
		// The probe needs central's installation key to register.
		String key = Peer.installationKey("c8x");
		probe = CompletableFuture.supplyAsync(() ->
		{
			try
			{
				return new Peer("p8x", List.of("-Dopm.central.port=32443", "-Dopm.central.protocol=https", "-Dwebserver.port=32080"), "probe", "p8x", key);
			}
			catch(Exception e)
			{
				throw new IllegalStateException(e);
			}
		});
	}

	@AfterAll
	static void stop() throws Exception
	{
		probe.get().close();
	}

	private static String log() throws Exception
	{
		return Files.readString(new File(Peer.root("p8x"), "host.log").toPath());
	}

	/**
	 * The probe trusts the central's certificate on first contact, but refuses the central's name until it is
	 * whitelisted; once approved it registers, and its own check marks the name as not in the certificate. The
	 * FIPS-mode trust manager trusts what that trust store holds and nothing else.
	 */
	@Test
	@Order(1)
	void probeRefusesAnUnlistedCentralNameUntilItIsApproved() throws Exception
	{
		// The probe logs the hostname refusal, and central has no start ID for it, so it has not
		// registered.
		assertTrue(Peer.await(60, () -> log().contains("HTTPS hostname wrong")));
		assertNull(Peer.value("c8x", "select STARTID from RegionalServerInfo where NAME = 'p8x'"));

		Peer.execute("p8x", "insert into HNVWLModules (MODULE_NAME) values ('Enterprise_Communication') on conflict do nothing");
		Peer.execute("p8x", "insert into HNVWLDetails select MODULE_ID, 'CENTRAL_PRIMARY', '127.0.0.2', false, true from HNVWLModules where MODULE_NAME = 'Enterprise_Communication'");

		// get() waits until the Peer constructor returns, so the probe process has been started.
		assertTrue(probe.get().isAlive());
		assertNotNull(Peer.value("c8x", "select STARTID from RegionalServerInfo where NAME = 'p8x'"));
		// The probe's own check marks the whitelisted name as a mismatch, because the certificate
		// does not hold it.
		assertTrue(Peer.await(30, () -> Boolean.TRUE.equals(Peer.value("p8x", "select IS_MISMATCH from HNVWLDetails where TARGET_IDENTIFIER = 'CENTRAL_PRIMARY'"))));
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		try(InputStream in = new FileInputStream(new File(Peer.root("p8x"), "conf/truststore.p12")))
		{
			trusted.load(in, "changeit".toCharArray());
		}
		// The alias holds the name and port the probe used to reach central.
		assertTrue(trusted.containsAlias("127.0.0.2_32443_0"));

		// Points the FIPS trust manager at the probe's store only while it is created. The
		// property is cleared afterwards so later code in this JVM is unaffected.
		System.setProperty("javax.net.ssl.trustStore", new File(Peer.root("p8x"), "conf/truststore.p12").getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		EEOPMTrustManager fipsTrust = EEOPMTrustManager.getInstance();
		System.clearProperty("javax.net.ssl.trustStore");
		fipsTrust.checkServerTrusted(new X509Certificate[] {(X509Certificate) trusted.getCertificate("127.0.0.2_32443_0")}, "RSA");
		TrustManagerFactory jdk = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		jdk.init((KeyStore) null);
		// A JDK default CA that is absent from the probe's store must be refused.
		X509Certificate stranger = ((X509TrustManager) jdk.getTrustManagers()[0]).getAcceptedIssuers()[0];
		assertThrows(CertificateException.class, () -> fipsTrust.checkServerTrusted(new X509Certificate[] {stranger}, "RSA"));
	}

	/**
	 * An API request for the probe's data (eeProbeID) is sent on to the probe's web server and its answer comes back.
	 */
	@Test
	@Order(2)
	void apiRequestIsForwardedToTheOwningProbe() throws Exception
	{
		Object probeId = Peer.value("c8x", "select PROBEID from ManagedObject where NAME = 'p8x'");
		// Central's HTTP port. eeProbeID picks the probe the request is forwarded to.
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:32060/api/json/device/listDevices?category=Server&apiKey=k1&eeProbeID=" + probeId).openConnection();
		assertEquals(200, con.getResponseCode());
		JSONObject answer = new JSONObject(new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("result");
		assertEquals("p8x", answer.getString("probe"));
		assertEquals("/api/json/device/listDevices", answer.getString("path"));
		assertEquals("Server", answer.getJSONObject("parameters").getString("category"));
		// apiKey is not passed on to the probe.
		assertFalse(answer.getJSONObject("parameters").has("apiKey"));
	}

	/**
	 * A multipart upload for the probe is sent on with its file, and the probe's answer comes back.
	 */
	@Test
	@Order(2)
	void multipartUploadIsForwardedWithItsFile() throws Exception
	{
		Object probeId = Peer.value("c8x", "select PROBEID from ManagedObject where NAME = 'p8x'");
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:32060/api/json/device/importDevices?apiKey=k1&eeProbeID=" + probeId).openConnection();
		// A stalled forward fails the test instead of hanging it.
		con.setReadTimeout(30000);
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
		// A hand-built multipart body with CRLF line ends. The closing boundary ends with --.
		con.getOutputStream().write(("--b0undary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"devices.csv\"\r\nContent-Type: text/csv\r\n\r\n"
				+ "dev-a,10.8.0.1\r\n--b0undary--\r\n").getBytes(StandardCharsets.UTF_8));
		assertEquals(200, con.getResponseCode());
		JSONObject answer = new JSONObject(new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("result");
		assertEquals("dev-a,10.8.0.1", answer.getJSONObject("files").getString("devices.csv"));
	}

	/**
	 * An on-demand request is recorded for the probes that are up and reaches each of them over the probe link.
	 */
	@Test
	@Order(3)
	void onDemandRequestReachesTheProbesThatAreUp() throws Exception
	{
		// Collects data for p8x first, so the generator treats it as up. "absent" was never
		// started and must be reported down.
		new RegionalServerTester().collectData(new Vector<String>(List.of("p8x")));
		ProbeRequestGenerator generator = new ProbeRequestGenerator(1, List.of("p8x", "absent"));
		long requestId = generator.startRequestGeneration();

		assertEquals(List.of("absent"), generator.getDownProbes());
		// Central records one probe request ID per probe that is up, mapped to the request.
		assertEquals(generator.getProbeRequestId("p8x"), Peer.value("c8x", "select PROBEREQUESTID from REQUESTTOPROBEMAPPING where REQUESTID = ?", requestId));
		assertTrue(generator.sendObjectToProbes("p8x", new OnDemandReportBuilder()));
		// Waits for the probe to log that the report arrived over the probe link.
		assertTrue(Peer.await(30, () -> log().contains("ModuleId For Report is")));
	}

	/**
	 * With the probe's web server gone, the central answers that the probe is not running.
	 */
	@Test
	@Order(4)
	void stoppedProbeIsReportedNotRunning() throws Exception
	{
		// Once the probe process is closed, its web server no longer answers, and central must
		// reply 503 with probenotrunning.
		probe.get().close();
		Object probeId = Peer.value("c8x", "select PROBEID from ManagedObject where NAME = 'p8x'");
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:32060/api/json/device/listDevices?apiKey=k1&eeProbeID=" + probeId).openConnection();
		assertEquals(503, con.getResponseCode());
		assertTrue(new String(con.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).contains("probenotrunning"));
	}
}
