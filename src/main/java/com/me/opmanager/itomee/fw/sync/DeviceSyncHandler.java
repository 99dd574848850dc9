/*
 * Finds which devices differ between a central server and one of its probes, and acts on the
 * differences. getData reads each device's name and ten status and identity fields into a map
 * keyed by name; the same method runs on both sides, filtered by probe ID only on a central
 * server. compareData splits the two maps into central-only, probe-only and field-mismatched name
 * lists under the three operation keys. performAction then pushes probe-only devices up from a
 * probe, or deletes central-only devices on a central server. addDataInReport writes the three
 * lists into one spreadsheet sheet.
 */
package com.me.opmanager.itomee.fw.sync;

import com.adventnet.me.opmanager.server.DeleteDevices;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.manageengine.opmanager.server.util.DataSyncHandler;
import com.me.opstor.utils.SANUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DeviceSyncHandler implements SyncHandler
{
	/**
	 * Positions of each field in the per-device list built by getData; compareData compares lists
	 * index by index, so both sides must fill them in this same order.
	 */
	private static final int DEVICE_STATUS = 0;
	private static final int DISPLAY_NAME = 1;
	private static final int STATE = 2;
	private static final int MANAGED = 3;
	private static final int DEBOUNCE_COUNT = 4;
	private static final int CATEGORY = 5;
	private static final int VENDORID = 6;
	private static final int TYPE = 7;
	private static final int IPADDRESS = 8;
	private static final int DNSNAME = 9;

	/**
	 * Keys of the map returned by compareData and read by performAction and the report:
	 * central-only names under 0, probe-only under 1, mismatched under 2.
	 */
	public static final int DELETE_DEVICE_IN_CENTRAL = 0;
	public static final int SEND_DEVICE_TO_CENTRAL = 1;
	public static final int DEVICE_MO_UPDATE = 2;
	/**
	 * Column titles in the same order as keys 0, 1 and 2; a device missing in the probe is one
	 * that only central has.
	 */
	private static final String[] REPORT_HEADERS = new String[]
            { "Devices missing in Probe", "Devices missing in Central", "Devices Props mismatched" };

	/**
	 * Returned by getModule, which the sync report uses as this handler's sheet name.
	 */
	public final String module = "Devices";

	@Override
	public String getModule()
	{
		return module;
	}

	@Override
	public Map getData(long probeID)
	{
		Map deviceMap = new HashMap();
		String query = "SELECT  ManagedObject.NAME as NAME, ManagedObject.MOID as MOID , ManagedObject.STATUS as STATUS, ManagedObject.DISPLAYNAME as DISPLAYNAME , ManagedObject.TYPE as TYPE ,"
				+ "  ManagedObject.MANAGED as MANAGED , ManagedObject.STATE as STATE , OpManagerObject.DEBOUNCECOUNT as DEBOUNCECOUNT ,OpManagerObject.CATEGORY as CATEGORY , OpManagerObject.VENDORID as VENDORID , TopoObject.IPADDRESS as IPADDRESS , NODE.DNSNAME as DNSNAME from OpManagerObject inner join "
				+ "ManagedObject on OpManagerObject.NAME=ManagedObject.NAME inner join TOPOOBJECT on ManagedObject.NAME=TOPOOBJECT.NAME inner join NODE on ManagedObject.NAME=NODE.NAME ";
		// Only a central server is narrowed to the given probe; on a probe, probeID is ignored and
		// every device that joins across the four tables is read.
		if (NmsUtil.isOPMCentral_OR_OPMPlusCentral || NmsUtil.isMSPCentral) {
			query += " Where ManagedObject.PROBEID = ?";
		}
		ResultSet rs = null;
		try {
			PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(query);
			// Uses the same condition as the query text, so a parameter is bound exactly when the
			// placeholder exists.
			if (NmsUtil.isOPMCentral_OR_OPMPlusCentral || NmsUtil.isMSPCentral) {
				ps.setLong(1, probeID);
			}
			rs = NmsUtil.relapi.executeQuery(ps);
			while (rs.next()) {
				// add(index, value) appends here, because each index equals the list's current
				// size at that point.
				List deviceList = new ArrayList();
				deviceList.add(DEVICE_STATUS, rs.getString("STATUS"));
				deviceList.add(DISPLAY_NAME, rs.getString("DISPLAYNAME"));
				deviceList.add(STATE, rs.getString("STATE"));
				deviceList.add(MANAGED, rs.getString("MANAGED"));
				deviceList.add(DEBOUNCE_COUNT, rs.getString("DEBOUNCECOUNT"));
				deviceList.add(CATEGORY, rs.getString("CATEGORY"));
				deviceList.add(VENDORID, rs.getString("VENDORID"));
				deviceList.add(TYPE, rs.getString("TYPE"));
				deviceList.add(IPADDRESS, rs.getString("IPADDRESS"));
				deviceList.add(DNSNAME, rs.getString("DNSNAME"));
				// A later row with the same NAME replaces the earlier list.
				deviceMap.put(rs.getString("NAME"), deviceList);
			}
		}
		catch (Exception e) {
			// A failure is thrown, so the map built so far is never compared as if complete.
			OpManagerLogger.DISTERR.fail("Error occurred : ", e);
			throw new IllegalStateException("Device sync data could not be read for probeID ::"+probeID, e);
		}
		finally {
			// Close errors are ignored, so they cannot replace the result or the rethrown failure.
			try {
				if (rs != null) {
					rs.close();
				}
			}
			catch (Exception ex) {}
		}
		return deviceMap;
	}

	@Override
	public Map compareData(Map<String, List> centralData, Map<String, List> probeData)
	{
		// Copies of the key sets, so removing matched names leaves the caller's maps untouched and
		// each copy ends with only its side's unmatched names. Example: central {A, B} and probe
		// {B, C} give delete [A] and send [C], while B is compared field by field.
		List<String> centralDevices = new ArrayList<>(centralData.keySet());
		List<String> probeDevices = new ArrayList<>(probeData.keySet());
		List<String> mismatchDevices = new ArrayList<>();
		for (Map.Entry<String, List> entry :probeData.entrySet())
		{
			String deviceName = entry.getKey();
			if (centralData.containsKey(deviceName)) {
				centralDevices.remove(deviceName);
				probeDevices.remove(deviceName);
				List probeDeviceDetails = probeData.get(deviceName);
				List centralDeviceDetails =  centralData.get(deviceName);
				// Bounded by the probe list's size; both lists come from getData with ten entries
				// each.
				for (int index = 0; index < probeDeviceDetails.size(); ++index)
				{
					String probeCurrData = (String)probeDeviceDetails.get(index);
					String centralCurrData = (String)centralDeviceDetails.get(index);
					// Objects.equals treats two nulls as equal, so a field missing on both sides
					// is no mismatch; the first differing field records the device once and stops
					// the loop.
					if (!Objects.equals(probeCurrData, centralCurrData))
					{
						mismatchDevices.add(deviceName);
						break;
					}
				}
			}
		}
		Map syncData = new HashMap();
		syncData.put(DELETE_DEVICE_IN_CENTRAL, centralDevices);
		syncData.put(SEND_DEVICE_TO_CENTRAL, probeDevices);
		syncData.put(DEVICE_MO_UPDATE, mismatchDevices);
		// The same central-only and probe-only list objects are also handed to
		// InterfaceSyncHandler through its static setters.
		InterfaceSyncHandler.setCentralDevices(centralDevices);
		InterfaceSyncHandler.setProbeDevices(probeDevices);
		return syncData;
	}

	@Override
	public boolean performAction(Map<Integer, List> dataMap)
	{
		// An empty request counts as success; every other path also returns true, including when
		// an exception is caught below.
		if (dataMap == null || dataMap.isEmpty()) {
			return true;
		}
		try {
			for (Map.Entry<Integer, List> entry : dataMap.entrySet()) {
				int operation = entry.getKey();
				List<String> data = entry.getValue();
				// Each operation is gated by server role: sending runs only on a probe, deleting
				// only on a central server, and other keys lead to no work here.
				if (operation == SEND_DEVICE_TO_CENTRAL && NmsUtil.isProbe) {
					for (String device : data) {
						OpManagerLogger.DISTOUT.log(MessageFormat.format("Device  {0} is being send to Central", device), 1);
						// A failed device is logged and the loop goes on to the next one.
						if (!DataSyncHandler.getInstance().syncDevicesFromProbetoCentral(device) ) {
							OpManagerLogger.DISTOUT.log(MessageFormat.format("Device = {0} sync failed", device), 1);
						}
					}
				}
				else if (operation == DELETE_DEVICE_IN_CENTRAL && NmsUtil.isCentral) {
					
					// Iterator.remove drops storage devices while looping, which data.remove would
					// not allow without a ConcurrentModificationException; the caller's list is
					// changed in place.
					for (Iterator iterator=data.iterator();iterator.hasNext();) {
						String name =(String)iterator.next();
						// Names with no managed object found stay on the delete list.
						OpManagerObject obj=APIUtil.getInstance().getMO(name);
						if (obj!=null)
						{
							String category=obj.getCategory().toLowerCase();
							if (SANUtil.storageTypes.contains(category)){
								OpManagerLogger.DISTOUT.log(MessageFormat.format("Device {0} is a Storage Device so delete Device skipped ", name), 1);
								iterator.remove();
							}
						}
					}
					// Virtual devices are dropped too, so only names that pass both filters reach
					// DeleteDevices.
					List<String> virtualDevices =MODBUtil.getInstance().getVirtualDeviceNames(data);
					data.removeAll(virtualDevices);
					OpManagerLogger.DISTOUT.log(MessageFormat.format("Devices {0} are virtual Devices so delete Device skipped ", virtualDevices), 1);
					OpManagerLogger.DISTOUT.log(MessageFormat.format("Devices {0} that are need to be deleted in Central", data), 1);
					String[] deviceList = data.toArray(new String[data.size()]);
					new DeleteDevices().delete(deviceList);
				}
			}
		}
		catch (Exception ex) {}
		return true;
	}

	@Override
	public void addDataInReport(XSSFWorkbook book, XSSFSheet sheet, Map<Integer, List> data) throws Exception
	{
		Map<String, Integer> countMap = new LinkedHashMap<>();
		// Largest list size over the entries, sent as maxRowsCount; sizes 2, 0 and 5 give 5, and
		// an empty map leaves -1.
		int maxCount = -1;
		for (Map.Entry<Integer, List> entry : data.entrySet()) {
			int key = entry.getKey();
			int size = entry.getValue().size();
			if (maxCount < size) {
				maxCount = size;
			}
		}
		countMap.put("maxRowsCount", maxCount);
		XLUtil xlUtil = new XLUtil();
		xlUtil.createSyncTroubleshootXLSFile(book, sheet, REPORT_HEADERS, data, countMap);
	}
}
