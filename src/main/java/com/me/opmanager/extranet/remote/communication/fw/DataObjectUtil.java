/*
 * Static factories that build a DataObject from an Element or a serializable Object, with advanced
 * encryption optionally turned on. The flag is set before the payload setter runs, because the
 * setter decides at that moment whether to encrypt the bytes.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import java.io.NotSerializableException;

import org.w3c.dom.Element;

public class DataObjectUtil {

    public static DataObject getDataObject(Element ele) {
        return getDataObject(ele, false);
    }

    public static DataObject getDataObject(Element ele, boolean advancedEncryptionNeeded) {
        // Null input gives null, not an empty DataObject.
        if (ele == null) {
            return null;
        }
        DataObject dataObject = new DataObject();
        dataObject.setadvancedDataEncryption(advancedEncryptionNeeded);
        dataObject.setElementData(ele);
        return dataObject;
    }

    public static DataObject getDataObject(Object obj) throws NotSerializableException {
        return getDataObject(obj, false);
    }

    public static DataObject getDataObject(Object obj, boolean advancedEncryptionNeeded) throws NotSerializableException {
        if (obj == null) {
            return null;
        }
        DataObject dataObject = new DataObject();
        dataObject.setadvancedDataEncryption(advancedEncryptionNeeded);
        try {
            dataObject.setObjectData(obj);
            return dataObject;
        }
        catch (NotSerializableException nse) {
            throw nse;
        }
    }
}
