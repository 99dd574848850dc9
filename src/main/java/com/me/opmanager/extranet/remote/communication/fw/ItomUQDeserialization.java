package com.me.opmanager.extranet.remote.communication.fw;

import java.io.ByteArrayInputStream;

/**
 * Reads update queries and criteria written by a peer whose persistence classes carry another
 * serialVersionUID; the local class descriptors are used in their place.
 */
public class ItomUQDeserialization
{
	public Object readoldObject(ByteArrayInputStream in) throws Exception
	{
		// UncheckedUIDDataStream is an inner class of DataObject, which is why a DataObject
		// instance is created just to build it.
		DataObject.UncheckedUIDDataStream ois = new DataObject().new UncheckedUIDDataStream(in);
		try
		{
			ois.setClassName(new String[] {"com.adventnet.ds.query", "com.adventnet.persistence", Integer.class.getName(), Long.class.getName(), Boolean.class.getName(), Number.class.getName(), java.sql.Timestamp.class.getName()});
			return ois.readObject();
		}
		finally
		{
			// Runs whether readObject returns or throws.
			ois.close();
		}
	}
}
