/*
 * A test in which a central in this JVM, with NCM installed, sends NCM settings and table rows to
 * a probe started as a separate process on ports 25061 and 25444. Six sends are addressed to the
 * probe by name. The probe's database is then polled for the stored rows and its log for the
 * settings listener call.
 */
package com.me.opmanager.itomee;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.itomee.ncm.common.NCMEESettingsListener;

import host.Peer;

import java.util.HashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A central with NCM installed, run by this JVM through the stand-in host, sends NCM data to a
 * probe (p9b) started as its own process.
 */
class ModuleDataToProbeTest
{
	/**
	 * Handle on the probe process, used to read its log and closed after the test.
	 */
	private static Peer probe;

	@BeforeAll
	static void start() throws Exception
	{
		Peer.reset("c9b", "NCM_EE_INSTALLED true");
		Peer.reset("p9b", "NCM_EE_INSTALLED true", "PROBE_STATUS_UPDATE_INTERVAL 3600");
		probe = Peer.probeWithCentralInProcess("c9b", 25061, 25444, "p9b");
	}

	@AfterAll
	static void stop() throws Exception
	{
		probe.close();
	}

	/**
	 * Wraps the operation type and the rows under the given key in a map, and sends it to p9b
	 * under the module.
	 */
	private static void send(int module, int operation, String key, DataObject rows) throws Exception
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("OperationType", operation);
		map.put(key, rows);
		assertTrue(ITOMEEDataTransfer.getInstance().sendData("p9b", DataObjectUtil.getDataObject(map), module));
	}

	/**
	 * Builds a DataObject holding one row of the table with two column values.
	 */
	private static DataObject row(String table, String column1, Object value1, String column2, Object value2)
	{
		DataObject dobj = new WritableDataObject();
		Row row = new Row(table);
		row.set(column1, value1);
		row.set(column2, value2);
		dobj.addRow(row);
		return dobj;
	}

	/**
	 * The NCM listeners of the probe's common package take the central's settings and tables.
	 */
	@Test
	void ncmSettingsAndTablesReachTheProbe() throws Exception
	{
		send(DataTransferID.NCM_SETTINGS_DATA_TOPROBES, NCMEESettingsListener.OPERATION_ADD_TAG_CUST_COLUMN, "DataObject", row("NCMTagCustomColumnDetails", "COLUMNNAME1", "Owner", "COLUMNNAME2", "Site"));
		// Each module sends one NCMResource row whose RESOURCEID is the module's number and whose
		// location is "sent to " followed by that number, with operation type 1.
		for(int module : new int[] {DataTransferID.NCM_DEVICE_TEMPLATE_TRANSFER, DataTransferID.NCM_INVENTORY_DATA_DISTRIBUTION, DataTransferID.NCM_FIRMWARE_VULNERABILITY_DATA_DISTRIBUTION, DataTransferID.NCM_INTEGRATION_DATA_DISTRIBUTION, DataTransferID.NCM_CONFIGLET_DISTRIBUTION})
		{
			send(module, 1, "DataObject", row("NCMResource", "RESOURCEID", (long) module, "SYSTEMLOCATION", "sent to " + module));
		}

		assertTrue(Peer.await(30, () -> "Site".equals(Peer.value("p9b", "select COLUMNNAME2 from NCMTagCustomColumnDetails where COLUMNNAME1 = 'Owner'"))));
		assertTrue(Peer.await(30, () -> probe.log().contains("[setTagCustomColumnNames, Owner, Site, null]")));
		// The count of 5 relies on the five module numbers being distinct. The SQL concatenation
		// checks that each row's location matches its own ID.
		assertTrue(Peer.await(30, () -> Long.valueOf(5).equals(Peer.value("p9b", "select count(*) from NCMResource where SYSTEMLOCATION = 'sent to ' || RESOURCEID"))));
	}
}
