package com.me.opmanager.extranet.remote.communication.fw;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import host.TestRoot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class DataObjectTest
{
	@BeforeAll
	static void setUp() throws Exception
	{
		TestRoot.prepare();
		NmsUtil.setServerRole(1);
	}

	/**
	 * Written as a probe posts it and read as RegionalListener reads it.
	 */
	static DataObject overTheWire(DataObject dataObject) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try(ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(dataObject);
		}
		try(ITOMObjectInputStream in = new ITOMObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
		{
			in.setClassName(DataObject.class.getName());
			return (DataObject) in.readObject();
		}
	}

	@Test
	void batchOfObjectsComesBackWhole() throws Exception
	{
		Properties props = new Properties();
		props.setProperty("entity", "router1_Status");
		DataObject item = DataObjectUtil.getDataObject(props);
		item.setNotificationType(2);
		Vector<DataObject> batch = new Vector<DataObject>();
		batch.add(item);

		DataObject received = overTheWire(DataObjectUtil.getDataObject(batch));

		DataObject receivedItem = (DataObject) ((Vector) received.getObjectData()).get(0);
		assertEquals(2, receivedItem.getNotificationType());
		assertEquals(props, receivedItem.getObjectData());
	}

	@Test
	void elementComesBackWhole() throws Exception
	{
		Properties props = new Properties();
		props.setProperty("RegionID", "probe1");
		props.setProperty("ProbeStatusUpdate", "true");
		Element elt = XmlParseUtil.createDocElement(XmlParseUtil.createNodeFromProperties(props, "Status"));

		Element received = overTheWire(DataObjectUtil.getDataObject(elt)).getElementData();

		assertEquals("Status", received.getTagName());
		assertEquals(props, XmlParseUtil.getProperties(received));
	}
}
