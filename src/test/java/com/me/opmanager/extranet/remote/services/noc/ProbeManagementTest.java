/*
 * Tests that run in a fixed order against one central in this JVM and one probe process, both set
 * up once and shared by every test. Setup resets both roots, starts the probe against the central,
 * waits for its FailOverDetails row and keeps its STARTID. Later tests read and change that state
 * through the central's handlers and check the results by querying the central's database with
 * Peer.value. The order matters: the customer test uses the customer that registration created,
 * and the deletion test runs last because it removes the probe and expects every probe-related
 * table to be empty afterwards.
 */
package com.me.opmanager.extranet.remote.services.noc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataObject;
import com.me.opmanager.extranet.remote.operations.server.probe.InitRMEProbe;

import host.Peer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The central (c10) run by this JVM through the stand-in host, with a probe (p10) registered over
 * HTTP as its own process: the central's customer and probe management.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProbeManagementTest
{
	/**
	 * Handle on the probe process; the after-all hook closes it.
	 */
	private static Peer probe;
	/**
	 * STARTID of the probe's RegionalServerInfo row. It serves as the probe ID for URL lookups,
	 * the FailOverDetails key and the CustomerToRegionalServerMap lookup.
	 */
	private static long startID;

	@BeforeAll
	static void start() throws Exception
	{
		// Both roots are wiped first, so the counts checked later (one FailOverDetails row here,
		// zero after deletion) see only this run's rows.
		Peer.reset("c10");
		Peer.reset("p10");
		probe = Peer.probeWithCentralInProcess("c10", 31060, 31443, "p10");
		// Registration finishes asynchronously, so this polls for up to 60 seconds until exactly
		// one FailOverDetails row exists; reading STARTID before then would find no row. The count
		// comes back as a Long, hence 1L.
		assertTrue(Peer.await(60, () -> Peer.value("c10", "select count(*) from FailOverDetails").equals(1L)));
		startID = (Long) Peer.value("c10", "select STARTID from RegionalServerInfo where NAME = 'p10'");
	}

	@AfterAll
	static void stop() throws Exception
	{
		probe.close();
	}

	/**
	 * The probe registered with a customer of its own, named after it.
	 */
	@Test
	@Order(0)
	void probeHasACustomerOfItsOwn() throws Exception
	{
		// The probe's ManagedObject row carries its customer ID in SITEID, and the CustomerInfo
		// row with that ID must bear the probe's name.
		long customerID = (Long) Peer.value("c10", "select SITEID from ManagedObject where NAME = 'p10'");
		assertEquals("p10", Peer.value("c10", "select CUSTOMERNAME from CustomerInfo where CUSTOMERID = ?", customerID));
	}

	/**
	 * The admin edits the probe's address, contact and display name; the probe URL and the status
	 * cache answer from what is stored.
	 */
	@Test
	@Order(1)
	void probeNatSettingsUrlsAndStatusCache() throws Exception
	{
		Properties nat = new Properties();
		nat.setProperty("name", "p10");
		nat.setProperty("natName", "probe10.example");
		nat.setProperty("natProtocol", "http");
		nat.setProperty("natPort", "8061");
		nat.setProperty("displayName", "Probe Ten");
		nat.setProperty("contactPerson", "Ann");
		nat.setProperty("contactEmail", "ann@example.com");
		nat.setProperty("serverMode", "PRIMARY");

		// One call spreads the settings over three tables: host name into FailOverDetails, contact
		// into CustomerInfo and display name into ManagedObject, as the assertions below check.
		assertTrue(RegionalServerHandler.getInstance().updateProbeNATSettings(nat));

		assertEquals("probe10.example", Peer.value("c10", "select HOSTNAME from FailOverDetails where ID = ?", startID));
		// There is no CUSTOMERID filter because the probe's own customer is the only one at this
		// point.
		assertEquals("Ann", Peer.value("c10", "select CONTACTPERSON from CustomerInfo"));
		assertEquals("Probe Ten", Peer.value("c10", "select DISPLAYNAME from ManagedObject where NAME = 'p10'"));
		long customerID = (Long) Peer.value("c10", "select SITEID from ManagedObject where NAME = 'p10'");
		assertEquals("http://probe10.example:8061", RegionalServerHandler.getInstance().getProbeURL(startID));
		assertEquals("http://probe10.example:8061", RegionalServerHandler.getInstance().getProbeURLbyCustomerID(customerID));
		// A dynamic proxy gives an HttpServletRequest without a servlet container.
		// getParameter("probeID") answers the STARTID and every other call returns null, so a
		// method returning a primitive would fail when the proxy tries to unbox that null.
		HttpServletRequest redirect = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
				(proxy, method, args) -> "getParameter".equals(method.getName()) && "probeID".equals(args[0]) ? String.valueOf(startID) : null);
		DistributedNocUtil cache = DistributedNocUtil.getInstance();
		Map<?, ?> details = cache.getProbeURLDetails(redirect);
		assertEquals("http://probe10.example:8061", details.get("ProbeURL"));
		assertEquals("Probe Ten", details.get("probeDisplayName"));

		// The return of this first call is not checked. The asserts show that status 5 leaves the
		// probe counted as up and status 1 counts it as down.
		cache.changeStatus(5, "p10");
		assertTrue(cache.isProbeUp("p10"));
		assertTrue(cache.changeStatus(1, "p10"));
		assertFalse(cache.isProbeUp("p10"));
		// The Down count is 1 because p10 is the only probe known to the cache.
		assertEquals("1", cache.getProbeCount().getProperty("Down"));
	}

	/**
	 * A customer added from the customer screen, with its licence notice, updated there and from
	 * the customer list, and deleted; the probe's own customer is the one its registration mapped
	 * to it.
	 */
	@Test
	@Order(2)
	void customersAreAddedUpdatedMappedAndDeleted() throws Exception
	{
		CustomerHandler customers = CustomerHandler.getInstance();
		// The customer fields are keyed by screen field name, and Hashtable accepts no null
		// values, so every field is given a value.
		Hashtable<String, String> acme = new Hashtable<String, String>(Map.of("CustomerName", "Acme", "Organisation", "Acme Ltd", "ContactPerson", "Bob", "ContactEmail", "bob@acme.example"));
		// The notice asks for mail at a threshold of 80 to one recipient; the join query below
		// checks that the recipient was stored for the new customer.
		Map<String, Object> notice = Map.of("sendMail", true, "isThresholdEnabled", true, "thresholdValue", 80, "mailIDs", new JSONArray(List.of("ops@acme.example")));

		DataObject added = customers.addCustomer(acme, false, Map.of(), true, notice);

		assertNotNull(added);
		long id = (Long) Peer.value("c10", "select CUSTOMERID from CustomerInfo where CUSTOMERNAME = 'Acme'");
		assertEquals("ops@acme.example", Peer.value("c10", "select EMAILID from LicenseNotificationMail m join CustomerLicenseNotification n on m.NOTIFICATION_ID = n.ID where n.CUSTOMERID = ?", id));
		// Adding a customer also creates a folder named by its ID under the root, holding
		// brandProps.properties; the deletion check below expects that folder to be gone.
		assertTrue(new File(PureUtils.rootDir, "Customers/" + id + "/brandProps.properties").exists());

		acme.put("ContactPerson", "Carol");
		// The update passes false with an empty notice map, and afterwards the customer's
		// notification row is gone.
		assertTrue(customers.updateCustomerDetails(id, acme, false, Map.of(), false, Map.of()));
		assertEquals("Carol", Peer.value("c10", "select CONTACTPERSON from CustomerInfo where CUSTOMERID = ?", id));
		assertNull(Peer.value("c10", "select ID from CustomerLicenseNotification where CUSTOMERID = ?", id));
		Hashtable<String, String> dave = new Hashtable<String, String>(Map.of("CustomerName", "Acme", "ContactPerson", "Dave"));
		// updateCustomerInfo takes a table whose "Update" key holds a Vector of per-customer
		// tables matched by CustomerName, and answers with the names it changed under "Updated".
		// The count check after it shows that updating by name does not add a second Acme.
		assertEquals(List.of("Acme"), customers.updateCustomerInfo(new Hashtable<String, Object>(Map.of("Update", new Vector<Object>(List.of(dave))))).get("Updated"));
		assertEquals(1L, Peer.value("c10", "select count(*) from CustomerInfo where CUSTOMERNAME = 'Acme'"));
		assertEquals("Dave", Peer.value("c10", "select CONTACTPERSON from CustomerInfo where CUSTOMERID = ?", id));

		// Registration mapped the probe's STARTID to its customer, so that mapping finds the
		// customer whose probe list must name p10.
		long probeCustomer = (Long) Peer.value("c10", "select CUSTOMERID from CustomerToRegionalServerMap where REGIONALSERVERID = ?", startID);
		assertEquals("p10", customers.getProbeListForCustomer(probeCustomer).get(0).getProperty("ProbeName"));
		// A customer with no probes gets an empty list, not null.
		assertTrue(customers.getProbeListForCustomer(id).isEmpty());

		// The ID is passed as a string.
		assertTrue(customers.deleteCustomerDetails(String.valueOf(id)));
		assertNull(Peer.value("c10", "select CUSTOMERNAME from CustomerInfo where CUSTOMERID = ?", id));
		assertFalse(new File(PureUtils.rootDir, "Customers/" + id).exists());
		// Deleting the customer leaves the probe's own registration in place.
		assertNotNull(Peer.value("c10", "select NAME from RegionalServerInfo where NAME = 'p10'"));
	}

	/**
	 * The probe's start script asks the central whether the probe must be updated first: exit code
	 * 1 when both have the same build; a probe of an older build is handed to the update client,
	 * which performs no update here, so it quits (0).
	 */
	@Test
	@Order(3)
	void smartUpdateCheckAsksTheCentral() throws Exception
	{
		assertEquals(1, initRMEProbe("128100"));
		assertEquals(0, initRMEProbe("128000"));
	}

	/**
	 * Builds a separate root per build number holding only a BUILD_NUMBER line in
	 * conf/serverparameters.conf, then runs InitRMEProbe in a new JVM with this test's classpath,
	 * the p10 database URL and the central's address. The child's combined output goes to out.log
	 * in that root. exitValue would throw if the process were still running, so the 60-second wait
	 * must succeed first.
	 */
	private static int initRMEProbe(String build) throws Exception
	{
		File root = new File(Peer.root("p10"), "sum-" + build);
		new File(root, "conf").mkdirs();
		Files.writeString(new File(root, "conf/serverparameters.conf").toPath(), "BUILD_NUMBER " + build + "\n");
		// The arguments are name and value pairs; 31060 is the central's HTTP port given to
		// Peer.probeWithCentralInProcess in setup.
		List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dopm.db.url=" + Peer.dbUrl("p10"), InitRMEProbe.class.getName(), "ROOT_DIR", root.getPath(), "nocServer", "localhost", "nocPort", "31060", "nocProtocol", "http"));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(root, "out.log")).start();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		return process.exitValue();
	}

	/**
	 * The admin deletes the probe: its rows, key, poller and folders go, and the central refuses
	 * the probe's requests from then on.
	 */
	@Test
	@Order(4)
	void deletedProbeLosesItsRowsAndFiles() throws Exception
	{
		// The key is read before deletion because its row is removed too; it is reused below to
		// show the central no longer accepts it.
		String key = (String) Peer.value("c10", "select AUTHKEY from EEPIKDetails where REGIONID = 'p10'");
		// The folder is created here so that its disappearance proves the deletion removes it.
		File conf = new File(FileConstants.CONF_DIR, "probe/p10");
		conf.mkdirs();
		assertTrue(new File(FileConstants.STATE_DIR, "communication/p10").isDirectory());

		assertTrue(RegionalServerHandler.getInstance().deleteRegionalServer("p10", "PRIMARY"));

		// Each entry is a table name, optionally with a where clause, appended to "select count(*)
		// from", and it is passed as the assertion message so a failure names the table.
		// CustomerInfo is counted without a filter, so zero also relies on Acme having been
		// deleted in the previous test.
		for(String table : new String[] {"FailOverDetails", "RegionalServerInfo", "ManagedObject where TYPE = 'Region'", "CustomerInfo", "CustomerToRegionalServerMap", "EEPIKDetails where REGIONID = 'p10'", "PolledData where NAME = 'Probe Tester'"})
		{
			assertEquals(0L, Peer.value("c10", "select count(*) from " + table), table);
		}
		assertFalse(conf.exists());
		assertFalse(new File(FileConstants.STATE_DIR, "communication/p10").exists());
		// The request carries region ID, old key and method as request headers; getResponseCode
		// sends it, and 401 shows the probe's request is refused.
		HttpURLConnection read = (HttpURLConnection) new URL("http://localhost:31060/servlet/com.me.opmanager.extranet.remote.communication.fw.fe.RegionalListener").openConnection();
		read.setRequestMethod("POST");
		Map.of("regionID", "p10", "authKey", key, "method", "Get").forEach(read::setRequestProperty);
		assertEquals(401, read.getResponseCode());
	}
}
