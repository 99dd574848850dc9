/*
 * Stores a configlet template in the test database, hands the listener an edit request carrying
 * new contents, and reads the stored contents back from the database.
 */
package com.me.opmanager.itomee.ncm.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;

import host.TestRoot;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A probe takes the central's configlet templates.
 */
class NCMEESettingsListenerTest
{
	/**
	 * An edit that keeps the template's name replaces the contents the probe holds.
	 */
	@Test
	void templateEditKeepingItsNameIsApplied() throws Exception
	{
		// Set before prepare(), since prepare() does its work only on its first call in the JVM.
		System.setProperty("opm.server.role", "2");
		TestRoot.prepare();
		Criteria named = new Criteria(new Column("NCMTemplate", "TEMPLATE_NAME"), "backup-template", 0);
		// Clearing any earlier row with this name first leaves one template per name, so
		// getFirstValue at the end reads this run's row even on a reused database.
		DataAccess.delete(named);
		DataObject template = new WritableDataObject();
		Row row = new Row("NCMTemplate");
		row.set("TEMPLATE_NAME", "backup-template");
		row.set("TEMPLATE_CONTENTS", "copy run start");
		template.addRow(row);
		DataAccess.add(template);
		DataObject edit = DataAccess.get("NCMTemplate", named);
		// The fetched row goes to updateRow unchanged; the new contents reach the listener only
		// through CONTENTS in AdditionalParameters.
		edit.updateRow(edit.getFirstRow("NCMTemplate"));
		// The Map.of maps are copied into HashMaps to match the declared HashMap type.
		HashMap<String, Object> map = new HashMap<String, Object>(Map.of("OperationType", NCMEESettingsListener.OPERATION_EDIT_CONFIGLETS, "DataObject", edit,
				"AdditionalParameters", new HashMap<String, Object>(Map.of("CONTENTS", "copy run tftp", "TEMPLATE_ID", "25"))));

		NCMEESettingsListener.getInstance().setRequest(DataObjectUtil.getDataObject(map));

		// Reads from the database, not from the edit DataObject, so the check passes only if the
		// listener wrote the new contents.
		assertEquals("copy run tftp", DataAccess.get("NCMTemplate", named).getFirstValue("NCMTemplate", "TEMPLATE_CONTENTS"));
	}
}
