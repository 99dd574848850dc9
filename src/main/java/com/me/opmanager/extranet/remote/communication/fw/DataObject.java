/*
 * Wraps one payload, either a DOM element or a serializable object, as compressed and optionally
 * encrypted bytes, together with routing metadata such as region, data ID, priority, notification
 * type, operation type and entity details. setElementData and setObjectData turn the payload into
 * bytes, compress them through setBytes, optionally encrypt them, and stamp the data type and
 * creation time. Only the byte array and metadata survive Java serialization, because the element
 * and object fields are transient. On a received copy, getElementData and getObjectData therefore
 * rebuild the payload by decrypting, decompressing and then parsing or deserializing the bytes.
 * getObjectData falls back to other readers when reading fails with InvalidClassException.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.server.api.DiagnosticsApiUtil;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.util.NVProperties;
import com.manageengine.opmanager.server.advancedreports.ondemandreports.OnDemandReportBuilder;
import com.manageengine.opmanager.server.advancedreports.ondemandreports.OnDemandReportFilterObject;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DataObject implements Serializable {

    /**
     * dataType value meaning the bytes hold a Java-serialized object; it is also the default for a
     * new instance.
     */
    public static final int OBJECT = 0;
    /**
     * Generated Serial Version UID
     */
    private static final long serialVersionUID = 2031698547782725346L;
        /**
         * dataType value meaning the bytes hold XML bytes produced from an Element.
         */
        public static final int ELEMENT = 1;

    /**
     * Cached payloads; being transient, both are null after this object is deserialized, and the
     * getters rebuild them from data.
     */
    private transient Element element = null;
    private transient Object object = null;

    private int dataType = OBJECT;
    private String regionID = null;
    private int dataPriority = 0;
    private String dataID = null;
    /**
     * Compressed payload bytes, encrypted after compression when advancedDataEncryption is set;
     * this is the only payload form that is serialized.
     */
    private byte[] data;
    private int notificationType;
    private Properties userProps;
    private String authKey;
    private boolean isDataEncrypted = false;
    /**
     * When true, the payload setters encrypt after compressing, the getters decrypt with regionID
     * before decompressing, and the getters ignore the cached element or object.
     */
    private boolean advancedDataEncryption = false;
    /**
     * The File Name of DataID for the Current DataObject.
     */
    public String getFileID() {
        return fileID;
    }

    public void setFileID(String fileID) {
        this.fileID = fileID;
    }
    private String fileID = null;

    /*Operation Type*
     * Add=0
     * Update=1
     * Update_Criteria=2
     * Delete=3
     * Delete_Criteria=4*/
    private int operationType = 0;
    /**
     * Values for operationType; a new instance starts at ADD (0).
     */
    public static final int ADD=0;
    public static final int UPDATE=1;
    public static final int UPDATE_CRITERIA=2;
    public static final int DELETE=3;
    public static final int DELETE_CRITERIA=4;
    /**
     * Set to System.currentTimeMillis() only when a payload setter actually stores bytes.
     */
    private long createdTime;

    private String entityId = null;
    private String entityType = null;
    private String requestType = null;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getRequestType() {
        return requestType;
    }


    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public boolean isAdvancedDataEncryption() {
        return advancedDataEncryption;
    }

    public void setadvancedDataEncryption(boolean advancedDataEncryption) {

        this.advancedDataEncryption = advancedDataEncryption;

    }
	
    public int getOperationType() {
        return operationType;
    }
    
    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    /**
     * Every payload path stores only the compressed form here, before any encryption, so readers
     * must decrypt first and decompress second.
     */
    private void setBytes(byte[] data) {
        this.data = NmsUtil.compress(data);
    }

    public String getDataID() {
        return dataID;
    }

    public void setDataID(String dataID) {
        this.dataID = dataID;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getRegionID() {
        return regionID;
    }

    public void setRegionID(String regionID) {
        this.regionID = regionID;
    }

    public String getAuthKey() {
        return authKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public int getDataPriority() {
        return dataPriority;
    }

    public void setDataPriority(int dataPriority) {
        this.dataPriority = dataPriority;
    }

    public int getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(int notificationType) {
        this.notificationType = notificationType;
    }

    public Properties getUserProperties() {
        return userProps;
    }

    public void setUserProperties(Properties userProps) {
        this.userProps = userProps;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    /**
     * False for null or zero-length bytes, for example when setElementData got no bytes back from
     * XmlParseUtil.
     */
    public boolean isDataAvailable() {
        if (this.data == null) {
            return false;
        }
        if (this.data.length <= 0) {
            return false;
        }
        return true;
    }

    /**
     * The element is cached even if conversion fails; in that case data, dataType and createdTime
     * keep their old values, so the element is available only on this instance.
     */
    public void setElementData(Element ele) {
        this.element = ele;

        byte[] result = null;

        try {
            // Conversion errors are printed and leave result null, which skips the storing block
            // below.
            result = XmlParseUtil.getBytes(ele);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (result != null && result.length > 0) {
            setBytes(result);
            // Order matters: compress first, then encrypt, matching the decrypt-then-decompress
            // order in the getters.
            if (advancedDataEncryption) {
                data = EEFrameworkUtil.doAdvancedEncryption(data);
            }
            setDataType(ELEMENT);
            setCreatedTime(System.currentTimeMillis());
        }
    }

    /**
     * A NotSerializableException reaches the caller; other write errors are only printed.
     */
    public void setObjectData(Object obj) throws NotSerializableException {
        this.object = obj;

        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;

        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(obj);
        } catch (NotSerializableException nse) {
            throw nse;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                }
                if (baos != null) {
                    baos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // ByteArrayOutputStream keeps its contents after close, so the bytes can still be read
        // here.
        byte[] result = baos.toByteArray();

        if (result != null && result.length > 0) {
            setBytes(result);
            if (advancedDataEncryption) {
                data = EEFrameworkUtil.doAdvancedEncryption(data);
            }
            setDataType(OBJECT);
            setCreatedTime(System.currentTimeMillis());
        }
    }

    /**
     * Returns the cached element only when neither encryption flag is set; otherwise, or when
     * nothing is cached, it reparses data on every call and replaces the cache. Decrypt,
     * decompress and parse errors are printed, and the previous element, possibly null, is
     * returned.
     */
    public Element getElementData() {

        if ((!isDataEncrypted) && (!advancedDataEncryption) && this.element != null) {
            return this.element;
        }

        try {
            if (this.data != null && this.data.length > 0) {

                byte[] decompressedData = null;
                // Each branch undoes the setter steps in reverse: decrypt, then decompress.
                if (isDataEncrypted) {
                    decompressedData = EEFrameworkUtil.decryptDataObject(this.data);
                    decompressedData = NmsUtil.decompress(decompressedData);
                } else if (advancedDataEncryption) {
                    decompressedData = EEFrameworkUtil.doAdvancedDecryption(this.data, this.regionID);
                    decompressedData = NmsUtil.decompress(decompressedData);
                } else {
                    decompressedData = NmsUtil.decompress(this.data);
                }

                String resultStr = new String(decompressedData);
                // Payload is logged in full only for notification type 2 without an auth key
                if ((resultStr.contains(" authKey=")) || (notificationType != 2)) {
                    // In this branch only the module name, looked up by notificationType, is
                    // logged instead of the payload.
                    OpManagerLogger.DISTOUT.log("Received dataObj identification of " + DiagnosticsApiUtil.getInstance().getModulesMap().get(notificationType), 4);
                } else {
                    OpManagerLogger.DISTOUT.log("DataObject getElementData decompressedData : " + resultStr, 4);
                }

                DocumentBuilder builder = XmlUtil.getSafeDocumentBuilder();
                Document doc = builder.parse(new ByteArrayInputStream(decompressedData));
                // normalize merges adjacent text nodes, so callers see one text node per run of
                // text.
                this.element = doc.getDocumentElement();
                this.element.normalize();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.element;
    }

    /**
     * Works like getElementData but deserializes with ITOMObjectInputStream; a null data array
     * returns the cached object, possibly null.
     */
    public Object getObjectData() {
        if ((!isDataEncrypted) && (!advancedDataEncryption) && this.object != null) {
            return this.object;
        }
        ByteArrayInputStream bais = null;
        ITOMObjectInputStream ois = null;
        byte[] decompressedData = null;
        try {
            if (this.data != null) {

                if (isDataEncrypted) {
                    decompressedData = EEFrameworkUtil.decryptDataObject(this.data);
                    decompressedData = NmsUtil.decompress(decompressedData);
                } else if (advancedDataEncryption) {
                    decompressedData = EEFrameworkUtil.doAdvancedDecryption(this.data, this.regionID);
                    decompressedData = NmsUtil.decompress(decompressedData);
                } else {
                    decompressedData = NmsUtil.decompress(this.data);
                }

                bais = new ByteArrayInputStream(decompressedData);
                ois = new ITOMObjectInputStream(bais);
                // Class names and package names handed to the stream through setClassName before
                // readObject; a type that a payload needs must appear here for this path.
                String[] classNames = new String[]
                         {
                                 Integer.class.getName(),
                                 Boolean.class.getName(),
                                 Number.class.getName(),
                                 Long.class.getName(),
                                 Float.class.getName(),
                                 Double.class.getName(),
                                 int[].class.getName(),
                                 char[].class.getName(),
                                 long[].class.getName(),
                                 boolean[].class.getName(),
                                 float[].class.getName(),
                                 double[].class.getName(),
                                 WritableDataObject.class.getName(),
                                 UpdateQueryImpl.class.getName(),
                                 Criteria.class.getName(),
                                 Table.class.getName(),
                                 Column.class.getName(),
                                 Row.class.getName(),
                                 TableDefinition.class.getName(),
                                 java.sql.Timestamp.class.getName(),
                                 UniqueValueHolder.class.getName(),
                                 Document.class.getName(),
                                 ColumnDefinition.class.getName(),
                                 PrimaryKeyDefinition.class.getName(),
                                 Certificate.class.getName(),
                                 NVProperties.class.getName(),
                                 OnDemandReportBuilder.class.getName(),
                                 OnDemandReportFilterObject.class.getName(),
                                 ReportParams.class.getName(),
                                 ReportParams.TimeObject.class.getName(),
                                 ReportParams.RangeObject.class.getName(),
                                 SelectQuery.class.getName(),
                                 SelectQueryImpl.class.getName(),
                                 StringBuilder.class.getName(),
                                 "com.adventnet.persistence.DataObject",
                                 "org.apache.xerces.dom",
                                 "com.adventnet.nms.eventdb",
                                 "com.me.opmanager.server.loadbalancer.topoobject",
                                 "com.adventnet.nms.topodb" ,
                                 java.math.BigDecimal.class.getName()

                };

                ois.setClassName(classNames);

                // The result is cached so later unencrypted calls return it without reading again.
                this.object = ois.readObject();
            }
        } catch (java.io.InvalidClassException ice) {
            // Three fallbacks are chosen by the exception message. A message containing
            // "Unauthorized resolveClass()" returns the cached object. A message that mentions
            // UpdateQueryImpl or Criteria retries with ItomUQDeserialization. Any other message
            // retries with getUncheckedUIDData.
            if (ice.getMessage().contains("Unauthorized resolveClass()")) {
                OpManagerLogger.DISTERR.fail("Error occurs while De-Serializing the data for module id "+this.notificationType, ice);
                return this.object;
            }else if(ice.getMessage().contains("UpdateQueryImpl") || ice.getMessage().contains("Criteria")){
                try{
                    OpManagerLogger.DISTOUT.log("About to De-Serialize the data via ItomUQDeserialization for module id  "+this.notificationType, 1);
                    ByteArrayInputStream bytein = new ByteArrayInputStream(decompressedData);
                    ItomUQDeserialization iois=new ItomUQDeserialization();
                    // This result is returned directly and not cached in object, so the next call
                    // reads the bytes again.
                    return iois.readoldObject(bytein);
                }catch (Exception ex){
                    OpManagerLogger.DISTERR.fail("Error occurs while De-Serializing the data in ItomUQDeserialization for module id "+this.notificationType, ice);
                    // Besides logging, each failure of this fallback stores a row through
                    // addErrorEntry.
                    addErrorEntry(this.notificationType, ice.getMessage(), System.currentTimeMillis());
                    OpManagerLogger.DISTERR.fail("Error occurs while De-Serializing the data for module id "+this.notificationType, ice);
                    return this.object;
                }
            }else {
                // The fallback result is cached; if that read fails too, it returns whatever
                // object held before.
                this.object = getUncheckedUIDData(decompressedData);
                return this.object;
            }
        } catch (Exception e) {
            // Any other error is logged with the notification type, and the method returns the
            // cached object, which is null on a freshly received copy.
            OpManagerLogger.DISTERR.fail("Error occurs while De-Serializing the data for module id "+this.notificationType, e);
        } finally {
            try {
                if (ois != null) {
                    ois.close();
                }
                if (bais != null) {
                    bais.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this.object;
    }

    /**
     * Shallow copy: the data array, element, object and userProps are shared with the original, so
     * a change made through one is visible in the other.
     */
    @Override
    public DataObject clone() {
        DataObject dataObject = new DataObject();

        dataObject.element = this.element;
        dataObject.object = this.object;
        dataObject.dataType = this.dataType;
        dataObject.regionID = this.regionID;
        dataObject.dataID = this.dataID;
        dataObject.data = this.data;
        dataObject.notificationType = this.notificationType;
        dataObject.userProps = this.userProps;
        dataObject.authKey = this.authKey;
        dataObject.isDataEncrypted = this.isDataEncrypted;
        dataObject.advancedDataEncryption = this.advancedDataEncryption;
        dataObject.operationType = this.operationType;
        dataObject.entityId=this.entityId;
        dataObject.entityType=this.entityType;
        dataObject.requestType=this.requestType;
        dataObject.createdTime = this.createdTime;

        return dataObject;
    }

    @Override
    public String toString() {
        // Uses the identity hash and the cached payloads only; on a received copy both print as
        // null until a getter has run.
        return "DataObj" + Integer.toHexString(this.hashCode()) + "[" + this.element + ":" + this.object + "]";
    }

    /**
     * Acts only when advancedDataEncryption is set. It clears the flag so the setter stores plain
     * compressed bytes from the cached payload, and restores the flag in finally even if the
     * setter throws. It then encrypts once, passing regionID as the getters do. It needs the
     * element or object still cached on this instance, so it must run before the object is
     * serialized.
     */
    public void checkAndPerformEncryption() {
        try {
            if (advancedDataEncryption) {
                advancedDataEncryption = false;
                try {
                    if (this.getDataType() == ELEMENT) {
                        setElementData(this.element);
                    } else {
                        setObjectData(this.object);
                    }
                } finally {
                    advancedDataEncryption = true;
                }
                data = EEFrameworkUtil.doAdvancedEncryption(this.data, this.regionID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds one row in EEDeSerilizationErrorTracker with the notification type, message and time,
     * then adds it through DataAccess; database failures are only logged.
     */
    private void addErrorEntry(int notifyType, String errorMsg, long timeInMillis) {
        try {
            com.adventnet.persistence.DataObject dataObj = DataAccess.constructDataObject();
            Row row = new Row("EEDeSerilizationErrorTracker");
            row.set("NOTIFICATION_TYPE", notifyType);
            row.set("ERROR_MESSAGE", errorMsg);
            row.set("OCCURRED_TIME", new java.sql.Timestamp(timeInMillis));
            dataObj.addRow(row);
            DataAccess.add(dataObj);
        }catch(Exception e){
            OpManagerLogger.DISTERR.fail("Error occurred while adding error entry in DB :: "+e.getMessage(), e);
        }
    }

    /**
     * Rereads the already decompressed bytes with UncheckedUIDDataStream and a shorter names list
     * that lacks the last four entries of getObjectData's list. Null input returns the cached
     * object; read errors are logged and also return the cached object.
     */
    private Object getUncheckedUIDData(byte[] decompressedData){
        ByteArrayInputStream bais = null;
        ITOMObjectInputStream ois = null;
        try {
            if (decompressedData != null) {
                bais = new ByteArrayInputStream(decompressedData);
                ois = new UncheckedUIDDataStream(bais);
                String[] classNames = new String[]
                        {
                                Integer.class.getName(),
                                Boolean.class.getName(),
                                Number.class.getName(),
                                Long.class.getName(),
                                Float.class.getName(),
                                Double.class.getName(),
                                int[].class.getName(),
                                char[].class.getName(),
                                long[].class.getName(),
                                boolean[].class.getName(),
                                float[].class.getName(),
                                double[].class.getName(),
                                WritableDataObject.class.getName(),
                                UpdateQueryImpl.class.getName(),
                                Criteria.class.getName(),
                                Table.class.getName(),
                                Column.class.getName(),
                                Row.class.getName(),
                                TableDefinition.class.getName(),
                                java.sql.Timestamp.class.getName(),
                                UniqueValueHolder.class.getName(),
                                Document.class.getName(),
                                ColumnDefinition.class.getName(),
                                PrimaryKeyDefinition.class.getName(),
                                Certificate.class.getName(),
                                NVProperties.class.getName(),
                                OnDemandReportBuilder.class.getName(),
                                OnDemandReportFilterObject.class.getName(),
                                ReportParams.class.getName(),
                                ReportParams.TimeObject.class.getName(),
                                ReportParams.RangeObject.class.getName(),
                                SelectQuery.class.getName(),
                                SelectQueryImpl.class.getName(),
                                StringBuilder.class.getName(),
                                "com.adventnet.persistence.DataObject",
                                "org.apache.xerces.dom",
                                "com.adventnet.nms.eventdb"
                        };

                ois.setClassName(classNames);
                this.object = ois.readObject();
            }
        }catch(Exception e){
            OpManagerLogger.DISTERR.fail("Error occurs while De-Serializing the data in ItomUQDeserialization for module id "+this.notificationType, e);
        }finally{
            try {
                if (ois != null) {
                    ois.close();
                }
                if (bais != null) {
                    bais.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this.object;
    }

    /**
     * Uses the local class descriptor when the serialVersionUID in the stream differs.
     */
    class UncheckedUIDDataStream extends ITOMObjectInputStream{

        /**
         * Only passes the stream to ITOMObjectInputStream; all behavior changes are in
         * readClassDescriptor.
         */
        public UncheckedUIDDataStream(InputStream is) throws IOException {
            super(is);
        }

        /**
         * The class is resolved through this stream's resolveClass, so the names list set on the
         * stream still applies. ObjectStreamClass.lookup returns null for a class that is not
         * Serializable, and then the stream descriptor is kept.
         */
        @Override
        public ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
            ObjectStreamClass streamDescriptor = super.readClassDescriptor();
            Class localClass = resolveClass(streamDescriptor);
            ObjectStreamClass localDescriptor = ObjectStreamClass.lookup(localClass);
            if (localDescriptor != null && localDescriptor.getSerialVersionUID() != streamDescriptor.getSerialVersionUID()) {
                return localDescriptor;
            }
            return streamDescriptor;
        }

    }

    /**
     * Size of the stored compressed and possibly encrypted bytes, not of the original payload; 0
     * when no bytes are stored.
     */
    public long getSize()
    {
        if(this.data != null)
        {
            return this.data.length;
        }
        else
            return 0;
    }


}
