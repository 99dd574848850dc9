/*
 * Builds a static lookup of SQL used for table-by-table sync, keyed by a table name and holding a
 * two-element array of base query and extra criteria fragment. The map is filled by loadTables,
 * which the private constructor runs when getInstance first creates the singleton, so the entries
 * are present once getInstance has returned; because loadTables is static it can also be called
 * directly. Each criteria fragment is non-empty only when NmsUtil reports server role 1, and then
 * carries one "?" placeholder that whoever runs the query must bind. Most queries alias a key
 * column as NAME, so each row set exposes a common identifier column.
 */
package com.me.opmanager.itomee.fw.sync;

import com.adventnet.nms.util.NmsUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no instance state of its own; the singleton only ensures that loadTables has run once
 * through getInstance.
 */
public class TableWiseSyncDetails {
    /**
     * Lazily created sole instance; stays null until the first getInstance call.
     */
    private static TableWiseSyncDetails handle = null;
    /**
     * Shared by all callers and filled as a side effect of construction; index 0 of each value is
     * the query and index 1 the criteria fragment, which is an empty string when no filter
     * applies.
     */
    public static Map<String, String[]> table = new HashMap<>();

    /**
     * Private so instances come only from getInstance; constructing one exists to trigger
     * loadTables.
     */
    private TableWiseSyncDetails() {
        loadTables();
    }

    /**
     * Synchronized so that two threads calling at once cannot both see null and run the
     * constructor, and with it loadTables, twice.
     */
    public static synchronized TableWiseSyncDetails getInstance() {
        // Assigns a new instance only on the first call; later calls write the existing instance
        // back and return it unchanged.
        return handle = handle == null ? new TableWiseSyncDetails() : handle;
    }

    /**
     * Calling again re-runs every put under the same keys, so HashMap replaces the old arrays
     * instead of adding duplicates, and the role check is evaluated afresh.
     */
    public static void loadTables(){
        try {
            String tableName = "DeviceProps";
            // Inner joins on the shared NAME column mean a device appears only if it has a row in
            // all of OpManagerObject, ManagedObject and TopoObject.
            String query = "SELECT  ManagedObject.NAME as NAME, ManagedObject.DISPLAYNAME as DISPLAYNAME,  ManagedObject.MOID as MOID , ManagedObject.TYPE as TYPE ,  ManagedObject.MANAGED as MANAGED , ManagedObject.STATE as STATE , ManagedObject.STATUS as STATUS  , OpManagerObject.DEBOUNCECOUNT as DEBOUNCECOUNT ,OpManagerObject.CATEGORY as CATEGORY , OpManagerObject.VENDORID as VENDORID, OpManagerObject.UPDEPENDENCY as UPDEPENDENCY, OpManagerObject.DEPENDENT as DEPENDENT , OpManagerObject.RAMSIZE as RAM,OpManagerObject.HARDDISKSIZE as HDD,TopoObject.IPADDRESS as IPADDRESS from OpManagerObject inner join ManagedObject on OpManagerObject.NAME=ManagedObject.NAME inner join TopoObject on TopoObject.NAME=OpManagerObject.NAME";
            String criteria = "";
            // The role is queried again before each entry; outside role 1 the fragment stays "",
            // leaving the base query unfiltered.
            if (NmsUtil.getServerRole() == 1) {
                // Starts with Where because this base query has no WHERE clause of its own.
                criteria = "Where ManagedObject.PROBEID = ?";
            }
            table.put(tableName, new String[]{query, criteria});

            tableName = "InterfaceProps";
            // distinct removes identical rows, such as those from several matching IpAddress rows;
            // the left join keeps interfaces whose parent node has no OpManagerObject row.
            query = "select distinct ManagedObject.NAME, ManagedObject.MOID, ManagedObject.DISPLAYNAME, ManagedObject.TYPE as TYPE ,  ManagedObject.MANAGED as MANAGED , ManagedObject.STATE as STATE , ManagedObject.STATUS as STATUS  ,SnmpInterface.IFINDEX,SnmpInterface.PHYSMEDIA ,SnmpInterface.PHYSADDR ,SnmpInterface.IFDESCR ,SnmpInterface.IFNAME,SnmpInterface.IFALIAS,SnmpInterface.IFADMINSTATUS ,SnmpInterface.IFOPERSTATUS, IpAddress.PARENTNODE from SnmpInterface inner join ManagedObject ON SnmpInterface.NAME=ManagedObject.NAME inner join IpAddress on SnmpInterface.NAME=IpAddress.NAME left join OpManagerObject oo on IpAddress.PARENTNODE=oo.NAME";
            criteria = "";
            if (NmsUtil.getServerRole() == 1) {
                criteria = "Where ManagedObject.PROBEID = ?";
            }
            table.put(tableName, new String[]{query, criteria});

            tableName = "CustomFieldsDevicesMapping";
            // Restricted to definitions with OBJECTTYPE 1, returned as DeviceORInterface; the
            // interface mapping below uses 2.
            query = "select fmd.aliasname as Name, fieldname,  cf.OBJECTTYPE As DeviceORInterface, DESCRIPTION, cf.FIELDLENGTH, cf.DATATYPE, FieldTypeID As PredefinedOrCustom from  RelationshipTable rt INNER JOIN CustomFieldsDefinition cf ON  rt.customfieldid=cf.customfieldid INNER JOIN FieldsMetaData fmd ON fmd.ID=rt.ID where cf.OBJECTTYPE = 1 ";
            criteria = "";
            if (NmsUtil.getServerRole() == 1) {
                // Begins with or because the base query already ends in a WHERE clause, so the
                // fragment widens the match to one specific CustomFieldID rather than narrowing
                // it.
                criteria = " or cf.CustomFieldID = ? ";
            }
            table.put(tableName, new String[]{query, criteria});

            tableName = "CustomFieldsInterfaceMapping";
            query = "select fmd.aliasname as Name, fieldname,  cf.OBJECTTYPE As DeviceORInterface, DESCRIPTION, cf.FIELDLENGTH, cf.DATATYPE, FieldTypeID As PredefinedOrCustom from  RelationshipTable rt INNER JOIN CustomFieldsDefinition cf ON  rt.customfieldid=cf.customfieldid INNER JOIN FieldsMetaData fmd ON fmd.ID=rt.ID where   cf.OBJECTTYPE = 2";
            criteria = "";
            if (NmsUtil.getServerRole() == 1) {
                criteria = " or cf.CustomFieldID = ?";
            }
            table.put(tableName, new String[]{query, criteria});

            tableName = "CustomFieldsDevices";
            // The left join keeps custom-field rows whose DEVICENAME has no ManagedObject, with
            // NAME then null; CFD.* returns every column of the custom-field table.
            query = "Select MO.Name as NAME , CFD.* from CustomFieldsForDevices CFD left join ManagedObject MO on CFD.DEVICENAME = MO.NAME ";
            criteria = "";
            if (NmsUtil.getServerRole() == 1) {
                criteria = "Where MO.PROBEID = ?";
            }
            table.put(tableName, new String[]{query, criteria});

            tableName = "CustomFieldsInterfaces";
            query = "Select MO.Name as NAME , CFD.* from CustomFieldsForInterfaces CFD left join ManagedObject MO on CFD.DEVICENAME = MO.NAME ";
            criteria = "";
            if (NmsUtil.getServerRole() == 1) {
                criteria = "Where MO.PROBEID = ?";
            }
            table.put(tableName, new String[]{query, criteria});

            tableName = "PolledDataProps";
            // The NOT IN test on the left-joined PolledData also drops ManagedObject rows without
            // polled data, since their PROTOCOL is null and the comparison is not true.
            query = "SELECT PolledData.ID as Name, ManagedObject.NAME as MONAME,ManagedObject.MOID,PolledData.PERIOD FROM  ManagedObject  LEFT JOIN PolledData on ManagedObject.NAME=PolledData.PARENTOBJ where PolledData.PROTOCOL not in ('FOSSM_POLL', 'PROBE_SPOLL', 'SM_POLL') ";
            criteria = "";
            if (NmsUtil.getServerRole() == 1) {
                // Starts with and because the base query already has a WHERE clause.
                criteria = "and ManagedObject.PROBEID = ?";
            }
            table.put(tableName, new String[]{query, criteria});

            tableName = "HardWareDetails";
            // NAME here holds the MOID, not ManagedObject.NAME, so these rows are keyed by id.
            query = "SELECT  MANAGEDOBJECT.MOID as NAME , HardwareInformation.HW_MODEL, HardwareInformation.HW_SERIALNUMBER, HardwareInformation.HW_OS, HardwareInformation.HW_OSVERSION, HardwareInformation.HW_MANUFACTURER, HardwareInformation.HW_ARCHITECTURE, HardwareInformation.HW_SERVICETAG, HardwareInformation.HW_UUID from ManagedObject inner join HardwareInformation on ManagedObject.MOID = HardwareInformation.MOID";
            criteria = "";
            if (NmsUtil.getServerRole() == 1) {
                criteria = "Where ManagedObject.PROBEID = ?";
            }
            table.put(tableName, new String[]{query, criteria});

            tableName = "UrlObject";
            query = "SELECT  UrlObject.NAME as NAME, ManagedObject.PARENTKEY as PARENTKEY, ManagedObject.DISPLAYNAME as DISPLAYNAME, ManagedObject.TYPE as TYPE,  ManagedObject.MANAGED as MANAGED, ManagedObject.STATE as STATE, ManagedObject.STATUS as STATUS, UrlObject.MATCHCONTENT as MATCHCONTENT, UrlObject.TIMEOUT as TIMEOUT, UrlObject.ACCEPTCOOKIE as ACCEPTCOOKIE, UrlObject.URL as URL from UrlObject inner join ManagedObject on UrlObject.NAME = ManagedObject.NAME";
            criteria = "";
            if (NmsUtil.getServerRole() == 1) {
                criteria = "Where ManagedObject.PROBEID = ?";
            }
            table.put(tableName, new String[]{query, criteria});

            tableName = "TopoUserProps";
            // Only DeviceReachable property rows are returned; the left join keeps them without a
            // ManagedObject match unless the role filter on ManagedObject.PROBEID is appended,
            // which drops such rows.
            query = "Select TopoUserProps.NAME, TopoUserProps.OWNERNAME, TopoUserProps.PROPNAME, TopoUserProps.PROPVAL from TopoUserProps left Join ManagedObject on ManagedObject.NAME = TopoUserProps.NAME where PROPNAME = 'DeviceReachable'";
            criteria = "";
            if (NmsUtil.getServerRole() == 1) {
                criteria = " and ManagedObject.PROBEID = ?";
            }
            table.put(tableName, new String[]{query, criteria});

            // From here on criteria is not reassigned, so each remaining entry stores the fragment
            // left by TopoUserProps: " and ManagedObject.PROBEID = ?" in role 1, otherwise "".
            tableName = "ACIObject";
            // The inner join on MOID limits rows to ACI ids that have a ManagedObject row.
            query = "select ACIObject.ACIID as NAME, ACIObject.NODENAME, ACIObject.OUTBANDIPADDRESS from ACIObject inner join ManagedObject on ManagedObject.MOID= ACIObject.ACIID";
            table.put(tableName, new String[]{query, criteria});

            tableName = "APICObject";
            query = "select APICObject.APICID as NAME, APICObject.NODENAME , APICObject.NODEID, APICObject.DNAME from APICObject inner join ManagedObject on ManagedObject.MOID=APICObject.APICID";
            table.put(tableName, new String[]{query, criteria});

            tableName = "ACIFabricObject";
            query = "select ACIFabricObject.ACIFABRICID as NAME, ACIFabricObject.NODEID, ACIFabricObject.DNAME from ACIFabricObject inner join ManagedObject on ManagedObject.MOID=ACIFabricObject.ACIFABRICID";
            table.put(tableName, new String[]{query, criteria});

            tableName = "MerakiControllerDetails";
            query = "select MerakiControllerDetails.MOID as NAME, MerakiControllerDetails.NAME as MerakiName,MerakiControllerDetails.CONTROLLERORGID from MerakiControllerDetails inner join ManagedObject on ManagedObject.MOID=MerakiControllerDetails.MOID";
            table.put(tableName, new String[]{query, criteria});

            tableName = "MerakiCtrlrNetworkDetails";
            query = "select MerakiCtrlrNetworkDetails.NETWORKMOID as NAME, MerakiCtrlrNetworkDetails.NETWORKMONAME,MerakiCtrlrNetworkDetails.NETWORKNAME,MerakiCtrlrNetworkDetails.NETWORKMOID,MerakiCtrlrNetworkDetails.CONTROLLERMONAME,MerakiCtrlrNetworkDetails.CONTROLLERMOID,MerakiCtrlrNetworkDetails.NETWORKID from MerakiCtrlrNetworkDetails inner join ManagedObject on ManagedObject.MOID = MerakiCtrlrNetworkDetails.NETWORKMOID";
            table.put(tableName, new String[]{query, criteria});

            tableName = "MerakiDeviceDetails";
            query = "select MerakiDeviceDetails.DEVICEMONAME as NAME,MerakiDeviceDetails.CONTROLLERMONAME,MerakiDeviceDetails.NETWORKMONAME,MerakiDeviceDetails.NETWORKID from MerakiDeviceDetails inner join ManagedObject on ManagedObject.NAME = MerakiDeviceDetails.DEVICEMONAME";
            table.put(tableName, new String[]{query, criteria});

            tableName = "OPMDEVICEDETAILS";
            query = "select OPMDEVICEDETAILS.MOID as NAME,OPMDEVICEDETAILS.ADDED_TIME from OPMDEVICEDETAILS inner join ManagedObject on ManagedObject.MOID = OPMDEVICEDETAILS.MOID";
            table.put(tableName, new String[]{query, criteria});

            tableName = "APDetails";
            query = "select APDetails.MOID as NAME,APDetails.NAME as APNAME, APDetails.ADVANCEMONITORING ,APDetails.REPORTSERVER,APDetails.MACADDRESS,APDetails.IPADDRESS,APDetails.CHANNEL from APDetails inner join ManagedObject on ManagedObject.MOID = APDetails.MOID";
            table.put(tableName, new String[]{query, criteria});

            tableName = "SwitchStackDetails";
            // concat joins two columns with the literal #opm# into one NAME key, so MOID 12 and
            // SWITCHINSTANCE 3 give "12#opm#3", keeping several stack members of one device
            // distinct.
            query = "select concat(SwitchStackDetails.MOID,'#opm#',SWITCHINSTANCE) as NAME, SwitchStackDetails.MACADDRESS, SwitchStackDetails.SWITCHNUMBER, SwitchStackDetails.ROLE, SwitchStackDetails.STATE, SwitchStackDetails.SERIALNUMBER, SwitchStackDetails.MODEL, SwitchStackDetails.STATUS from SwitchStackDetails inner join ManagedObject on ManagedObject.MOID = SwitchStackDetails.MOID";
            table.put(tableName, new String[]{query, criteria});

            tableName = "WLCSSIDLastPolledData";
            // Same composite-key pattern built from POLLID and INSTANCE, so a poll with several
            // instances yields one NAME per instance.
            query = "select concat(POLLID,'#opm#',INSTANCE) as NAME, AGENT, TOTALBYTES, CLIENTCOUNT, TTIME from WLCSSIDLastPolledData inner join ManagedObject on ManagedObject.NAME = WLCSSIDLastPolledData.AGENT";
            table.put(tableName, new String[]{query, criteria});

            tableName = "WLCAPSSIDDetails";
            query = "select concat(INSTANCE,'#opm#',PARENTOBJ) as NAME, SSIDNAME from WLCAPSSIDDetails inner join ManagedObject on ManagedObject.NAME = WLCAPSSIDDetails.PARENTOBJ";
            table.put(tableName, new String[]{query, criteria});

            tableName = "WLCRogueAPDetails";
            // The key is built from INSTANCE then PARENTKEY, the reverse of the id-first order in
            // the switch-stack key.
            query = "select concat(INSTANCE,'#opm#',WLCRogueAPDetails.PARENTKEY) as NAME, SSIDNAME, MACADDRESS, IPADDRESS, CHANNEL, CLIENTCOUNT, DETECTEDTIME from WLCRogueAPDetails inner join ManagedObject on ManagedObject.NAME = WLCRogueAPDetails.PARENTKEY";
            table.put(tableName, new String[]{query, criteria});

        } catch (Exception ex) {
            // A failure is only printed: entries stored before it remain, the rest are not added
            // on this pass, and neither the constructor nor getInstance sees an error.
            ex.printStackTrace();
        }
    }
}
