package com.me.opmanager.extranet.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.util.TimeoutException;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalLicenseListener;
import com.me.opmanager.extranet.remote.communication.fw.CommunicationException;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalHandler;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;

import host.Peer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Licences and licence counts: a central (c6) as its own process, holding a licence file that does
 * not validate; the probe (p6) registers as a process, then starts again in this JVM.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LicenceTest
{
	/**
	 * This licence does not validate. Its text also serves as the marker searched for in the
	 * probe's copy.
	 */
	private static final String LICENCE = "<Unlicensed/>";
	private static Peer central;
	private static File probeLicence;
	private static boolean pushed;

	@BeforeAll
	static void start() throws Exception
	{
		Peer.reset("c6");
		Peer.reset("p6");
		// lib must exist before the licence is written, and the central reads it when it starts.
		new File(Peer.root("c6"), "lib").mkdirs();
		Files.writeString(new File(Peer.root("c6"), "lib/AdventNetLicense.xml").toPath(), LICENCE);
		central = new Peer("c6", List.of("-Dopm.http.port=22060", "-Dopm.https.port=22443"), "central");
		// Counted later: 3 interfaces, and one URL monitor that exceeds the unlicensed limit.
		Peer.execute("c6", "insert into SnmpInterface (NAME) values ('if1'), ('if2'), ('if3')");
		Peer.execute("c6", "insert into ManagedObject (NAME, TYPE, MANAGED) values ('url1', 'URL', true)");
		String key = Peer.installationKey("c6");
		probeLicence = new File(Peer.root("p6"), "temp_license/AdventNetLicense.xml");
		// The first p6 run registers afresh as its own process. Its result is kept in pushed
		// because the file is deleted right after.
		try(Peer fresh = new Peer("p6", List.of("-Dopm.central.port=22060"), "probe", "p6", key))
		{
			pushed = Peer.await(30, () -> Files.readString(probeLicence.toPath()).contains(LICENCE));
		}
		// Deleted so the fetch-before-start test proves the in-process start fetched the licence
		// again.
		Files.deleteIfExists(probeLicence.toPath());
		// Must be set before inProcess, which starts the probe against this port.
		System.setProperty("opm.central.port", "22060");
		Peer.inProcess("p6", "probe", "p6");
	}

	@AfterAll
	static void stop() throws Exception
	{
		central.close();
	}

	/**
	 * The central sends its licence file to a probe that registers afresh, once the probe's patch
	 * check is answered.
	 */
	@Test
	@Order(1)
	void centralSendsItsLicenceToAFreshProbe()
	{
		assertTrue(pushed);
	}

	/**
	 * The host's licence hook fetches the licence from the central before the probe's server starts;
	 * the unlicensed copy refuses it.
	 */
	@Test
	@Order(2)
	void probeFetchesTheLicenceBeforeItsServerStarts() throws Exception
	{
		assertTrue(Files.readString(probeLicence.toPath()).contains(LICENCE));
		assertEquals("true", System.getProperty("eelicense.download.dbstopped"));
	}

	/**
	 * The probe takes its counts from the central and holds them against its own (unlicensed) limit.
	 */
	@Test
	@Order(3)
	void probeCountsComeFromTheCentral()
	{
		assertEquals(3, LicenseQueryUtil.getAvailableInterfaceCount());
		assertTrue(LicenseQueryUtil.getInstance().isURLModuleCountExceeded());
	}

	/**
	 * A probe's patch check sends it the licence it has pending and leaves the other probes' pending rows.
	 */
	@Test
	@Order(3)
	void licenceSentToOneProbeLeavesTheOthersPending() throws Exception
	{
		// p6b stands for another probe; only p6's pending row may be consumed by p6's patch check.
		Peer.execute("c6", "insert into LicenseUpdateDetails (PROBEID, LICENSEFILENAME) values ('p6', 'AdventNetLicense.xml'), ('p6b', 'AdventNetLicense.xml')");
		NOCServerCommAPI api = NOCServerCommAPI.getInstance();
		SPPRegionalHandler.getInstance().getSession(api.getNOCServerName(), api.getNOCServerPort()).validatePatchVersion();

		assertTrue(Peer.await(30, () -> Long.valueOf(0).equals(Peer.value("c6", "select count(*) from LicenseUpdateDetails where PROBEID = 'p6'"))));
		assertEquals(1L, Peer.value("c6", "select count(*) from LicenseUpdateDetails where PROBEID = 'p6b'"));
	}

	/**
	 * A count the central leaves unanswered times out; with the central gone the request cannot be sent.
	 */
	@Test
	@Order(4)
	void unansweredAndUnsentCountRequestsFail() throws Exception
	{
		// The IPSLA request is one the central leaves unanswered. The central is closed only after
		// that assertion, because the second call needs it gone; it is closed again in @AfterAll.
		LicenseQueryUtil.getInstance().setTimeOut(2);
		assertThrows(TimeoutException.class, () -> RegionalLicenseListener.getInstance().getLicenseCountDetails(LicenseQueryUtil.IPSLA_MONITOR_DELETE_REQUEST, null));
		central.close();
		assertThrows(CommunicationException.class, () -> RegionalLicenseListener.getInstance().getLicenseCountDetails(LicenseQueryUtil.INTERFACE_COUNT, null));
	}
}
