/*
 * Expands "$"-prefixed tokens in alert message text using the alert's Properties and related
 * device, interface, monitor and custom-field data. It also builds the catalog of label and token
 * pairs offered when editing templates. setOpMVariables, run from the Properties constructor or
 * the three-argument replaceOpmVariables, must come first: it stores the alert and caches the
 * lookups in instance fields. replaceOpmVariables then passes the text through alarm, monitor,
 * device, interface, custom-field, NetFlow and FWA steps in a fixed order, and skips each step
 * unless its token prefix appears. getMailVariables never reads the alert; it only pairs localized
 * labels with token strings.
 */
package com.me.opmanager.server.util;

import com.adventnet.la.util.nf.FwaAlertUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.util.CustomFieldsDBUtil;
import com.adventnet.me.opmanager.server.util.NotificationHandler;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.service.tpiservice.util.TPIOPMVariables;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netflow.flow.util.NetFlowExtendedUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.manageengine.opmanager.server.rca.RCADBUtil;
import com.me.opmanager.itomee.OpmeeHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instances keep per-alert state in the package-private fields below, so one instance serves the
 * alert most recently passed to setOpMVariables.
 */
public final class OpmVariables implements TPIOPMVariables {

    /**
     * Dropping the "$" gives the alert property key for most entries; $alarmid reads "id" and
     * $eventType reads "EVENTTYPE", while $rcaLinkedToTheAlarm and $lastPolledValue are computed.
     * The order must match the label array built in getMailVariables, because the two are paired
     * by index.
     */
    String[] alarmVariables = new String[]{"$alarmid","$message","$rcaLinkedToTheAlarm","$displayName","$category","$stringseverity","$strModTime","$eventType","$entity","$lastPolledValue"};  
    /**
     * Used only for the catalog when the server role is 1. replaceAlarmVariables always walks
     * alarmVariables, so $lastPolledValue is still expanded in that role.
     */
    String[] alarmVariables_central = new String[]{"$alarmid","$message","$rcaLinkedToTheAlarm","$displayName","$category","$stringseverity","$strModTime","$eventType","$entity"};  
    /**
     * The text inside the parentheses is the key looked up in deviceProps; the order pairs with
     * the moPropsForDevices labels.
     */
    String[] deviceVariables = new String[]{"$DeviceField(type)","$DeviceField(ipAddress)","$DeviceField(isSNMP)","$DeviceField(dependent)","$DeviceField(hardDiskSize)","$DeviceField(ramSize)","$DeviceField(vendor)"};
    /**
     * Keys inside the parentheses are read from intfProps, with "" as the default; the order pairs
     * with the moPropsForInterfaces labels.
     */
    String[] intfVariables = new String[]{"$IntfField(ifDescr)","$IntfField(displayName)","$IntfField(ifAlias)","$IntfField(ifName)","$IntfField(ipAddress)","$IntfField(physMedia)","$IntfField(ifIndex)","$IntfField(ifCircuitID)","$IntfField(ifSpeedIn)","$IntfField(ifSpeedOut)"};
    String[] monitorVariables = new String[]{"$MonitorField(monitorName)","$MonitorField(instance)","$MonitorField(protocol)"};
    /**
     * Filled from the probeName that getDeviceProps adds, and replaced only when the server role
     * is 1.
     */
    String[] probeVariables = new String[]{"$DeviceField(probeName)"};
    
    /**
     * Set from NmsUtil.getAPI in setOpMVariables and used for the device and interface lookups.
     */
    TopoAPI topoAPI = null;
    /**
     * The alert being expanded; keys read include source, ALARMCODE, entity, pollid, modTime and
     * instance.
     */
    Properties alert = null;
    Properties deviceProps = null;
    Properties intfProps = null;
    Properties monitorProps = null;
    /**
     * Maps each custom field's FIELDNAME to its value for the alert's device (type 1) or interface
     * (type 2).
     */
    Properties customFieldsDeviceProps = null;
    Properties customFieldIntfProps = null;
    
    private static final Logger LOGGER = Logger.getLogger("com.adventnet.opmanager");
    
    /**
     * Leaves every field null; suitable for the catalog methods or for the three-argument
     * replaceOpmVariables, which sets the state itself.
     */
    public OpmVariables() {
    }

    /**
     * Loads all per-alert lookups at once, so later replaceOpmVariables calls only read cached
     * fields.
     */
    public OpmVariables(Properties alertProp) {
        setOpMVariables(alertProp);
    }
    
    /**
     * Finds the managed object named by the alert's "source" and returns its properties, or null
     * if there is no such object or the lookup fails. When the server role is 1, probeName is
     * resolved from probeID. devProp is assigned before that step, so if probeID is missing the
     * exception is caught and the properties come back without probeName.
     */
    public Properties getDeviceProps() {
        Properties devProp = null;
        try {
            ManagedObject mObj = topoAPI.getByName(alert.getProperty("source"));
            if(mObj != null) {
                devProp = mObj.getProperties();
                if(NmsUtil.getServerRole() == 1){
                     devProp.setProperty("probeName",OpmeeHandler.getInstance().getProbeDisplayName(Long.valueOf(devProp.getProperty("probeID"))));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return devProp;
    }

    /**
     * For IF_BANDWIDTH_EXCEEDED codes, the moID is taken from entity: the text after the last '-',
     * cut at the first '.'. For example, "node-1234.5" gives "1234". For any other code, ifIndex
     * is the part after the last '_', so "IF_X_12" gives "12".
     */
    public Properties getInterfaceProps() {
        String alarmCode = alert.getProperty("ALARMCODE");
        SnmpInterface intfObj = null;
        String index = "";
        String moid = "";
        if (alarmCode.startsWith("IF_BANDWIDTH_EXCEEDED")) {
            String entity = alert.getProperty("entity");
            moid = entity.substring(entity.lastIndexOf("-") + 1);
            if (moid.indexOf(".") != -1) {
                moid = moid.substring(0, moid.indexOf("."));
            }
        } else {
            index = alarmCode.substring(alarmCode.lastIndexOf("_") + 1);
        }
        try {
            Vector v = null;
            // Candidates must belong to the alert's source node and be managed, and must also
            // match on either moID or ifIndex; only the first match is used.
            Properties matchCriteria = new Properties();
            matchCriteria.setProperty("parentNode", alert.getProperty("source"));
            matchCriteria.setProperty("managed", "true");
            if (alarmCode.startsWith("IF_BANDWIDTH_EXCEEDED")) {
                matchCriteria.setProperty("moID", moid);
            } else {
                matchCriteria.put("ifIndex", index);
            }
            v = topoAPI.getObjects("SnmpInterface", matchCriteria);
            if(v != null && !v.isEmpty()) {
                intfObj =(SnmpInterface)v.get(0);
            }
            // If no interface matches or any lookup throws, the catch block returns null, and
            // interface tokens are then left unexpanded.
            return intfObj.getProperties();
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A monitorDisplayName on the alert takes priority and yields only monitorName. Otherwise the
     * polled-data details for pollid are used. Returns null when neither source gives data or the
     * lookup fails.
     */
    public Properties getMonitorProps() {
        Properties mProps = null;
        try{
            String monitorName = alert.getProperty("monitorDisplayName");
            if(monitorName != null){
                mProps = new Properties();
                mProps.setProperty("monitorName", monitorName);
            }
            else{
                String pollID = alert.getProperty("pollid");
                Map<String,Properties> pollMap = APIDBUtil.getInstance().getGraphandPolleddataDetailsForPollID(pollID);
                if(pollMap.containsKey(pollID)){
                    mProps = pollMap.get(pollID);
                }
                // for multiple instances alarms
                if(mProps != null && "multiple".equals(mProps.getProperty("graphTypeName", "")) && (alert.getProperty("entity","").indexOf("_") > 0) ){
                    mProps.setProperty("instance", alert.getProperty("instance",""));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return mProps; 
    } 

    public Properties getDeviceCustomFields() {
        return customFieldsDeviceProps;
    }
    
    public Properties getInterfaceCustomFields() {
        return customFieldIntfProps;
    }
    
    /**
     * Type 1 reads device fields keyed by the alert source. Type 2 reads interface fields keyed by
     * intfProps "name", so intfProps must already be loaded. Each entry's FIELDNAME gets the value
     * stored under the key that its ALIASNAME names, or "" if none. For example, {FIELDNAME=f,
     * ALIASNAME=a, a=v} gives f=v.
     */
    private Properties getCustomFieldProps(int fieldType) {
        Properties customProps = null;
        try {
            Map customFieldValues = null;
            String tableName = "CustomFieldsForDevices";
            String moName = alert.getProperty("source");

            if (fieldType == 2) {
                tableName = "CustomFieldsForInterfaces";
                moName = intfProps.getProperty("name");
            }

            customFieldValues = CustomFieldsDBUtil.getInstance().getCFsForThisDevice(moName, new Integer(fieldType), tableName);
            Iterator it =null;
            // customProps is created only for a non-null map; the method returns null if the
            // lookup yields no map or throws.
            if(customFieldValues != null){
                customProps = new Properties();
            }
            it=customFieldValues.entrySet().iterator();
            while(it.hasNext()){
                Map.Entry e = (Map.Entry)it.next();
                Properties nextProps=(Properties)e.getValue();
                String aliasName=nextProps.getProperty("ALIASNAME");
                if(nextProps.get(aliasName)!=null){
                    customProps.setProperty(nextProps.getProperty("FIELDNAME"),nextProps.getProperty(aliasName));
                }else{
                    customProps.setProperty(nextProps.getProperty("FIELDNAME"), "");
                }
            }
           
        } catch (Exception e) {
            e.printStackTrace();
        }
        return customProps;
    }
    /**
     * Returns localized section titles mapped to lists of {key=label, value=token}. With
     * isFromTempate true it holds the alarm section plus NetFlow and FWA sections; otherwise it
     * holds the alarm, device, monitor, interface and both custom-field sections. The probe
     * section is added for server role 1 in either case.
     */
    public Map getMailVariables(boolean isFromTempate) throws Exception {
        String[] messageListsForSubject = null;
        List alarmlist = null;
       // Labels and tokens must have equal counts, since getMailVariablesAsList pairs them by
       // index. Role 1 uses nine labels with the nine central tokens, and the other branch uses
       // ten.
       if(NmsUtil.getServerRole() == 1) {
            messageListsForSubject = new String[]{NmsUtil.GetString("webclient.admin.profiledetails.AlarmID"),NmsUtil.GetString("webclient.admin.profiledetails.Message"),
				NmsUtil.GetString("webclient.admin.profiledetails.rcaProfile"),NmsUtil.GetString("webclient.admin.profiledetails.Source"),NmsUtil.GetString("webclient.admin.profiledetails.Category"),
				NmsUtil.GetString("webclient.admin.profiledetails.Severity"),NmsUtil.GetString("webclient.admin.profiledetails.Time"),NmsUtil.GetString("webclient.admin.profiledetails.Eventtype"),
				NmsUtil.GetString("webclient.admin.profiledetails.Entity")};
           alarmlist=getMailVariablesAsList(messageListsForSubject, alarmVariables_central);
       }
       else {
        messageListsForSubject = new String[]{NmsUtil.GetString("webclient.admin.profiledetails.AlarmID"),NmsUtil.GetString("webclient.admin.profiledetails.Message"),
				NmsUtil.GetString("webclient.admin.profiledetails.rcaProfile"),NmsUtil.GetString("webclient.admin.profiledetails.Source"),NmsUtil.GetString("webclient.admin.profiledetails.Category"),
				NmsUtil.GetString("webclient.admin.profiledetails.Severity"),NmsUtil.GetString("webclient.admin.profiledetails.Time"),NmsUtil.GetString("webclient.admin.profiledetails.Eventtype"),
				NmsUtil.GetString("webclient.admin.profiledetails.Entity"),NmsUtil.GetString("webclient.admin.alarmescalation.lastPolledValue")};
        alarmlist=getMailVariablesAsList(messageListsForSubject, alarmVariables);
       }
        
        // Labels and tokens come from two separate queries; pairing them relies on both returning
        // fields in the same order.
        String[] customFieldsForMessage = setCFMessageLists(false, 1);
        String[] customFieldsForArgument = setCFMessageLists(true, 1);
        List deviceCustomFields = getMailVariablesAsList(customFieldsForMessage,customFieldsForArgument);
        
        String[] intfCustomFieldsForMessage = setCFMessageLists(false, 2);
        String[] intfCustomFieldsForArgument = setCFMessageLists(true, 2);
        List intfCustomFields = getMailVariablesAsList(intfCustomFieldsForMessage,intfCustomFieldsForArgument);
         
        String[] moPropsForDevices = {NmsUtil.GetString("webclient.admin.profiledetails.message.DeviceType"),NmsUtil.GetString("webclient.admin.profiledetails.message.IpAddress")
                ,NmsUtil.GetString("webclient.admin.profiledetails.message.SnmpEnabled"),NmsUtil.GetString("webclient.admin.profiledetails.message.Dependent"),
				NmsUtil.GetString("webclient.admin.profiledetails.message.HarddiskSize"), NmsUtil.GetString("webclient.admin.profiledetails.message.Ramsize"), NmsUtil.GetString("widget.entitytype.vendor")};
        List moPropsDeviceList = getMailVariablesAsList(moPropsForDevices,deviceVariables);

        String[] moPropsForInterfaces = {NmsUtil.GetString("webclient.map.actions.ifdescr"),NmsUtil.GetString("webclient.map.actions.displayname"),NmsUtil.GetString("webclient.devices.details.ifalias")
                ,NmsUtil.GetString("webclient.devices.details.ifname"),NmsUtil.GetString("webclient.admin.profiledetails.message.IpAddress"),
				NmsUtil.GetString("webclient.devices.intftypes.type"), NmsUtil.GetString("webclient.devices.details.index"), NmsUtil.GetString("webclient.devices.details.circuitid"), NmsUtil.GetString("webclient.devices.details.inSpeed"), NmsUtil.GetString("webclient.devices.details.outSpeed")};
        List moPropsIntfList = getMailVariablesAsList(moPropsForInterfaces,intfVariables);
 
        
        String[] moPropsForMonitors = {NmsUtil.GetString("webclient.admin.profiledetails.message.MonitorName"),NmsUtil.GetString("webclient.admin.profiledetails.message.Instance"),
				NmsUtil.GetString("webclient.admin.profiledetails.message.Protocol")};
        List moPropsMonitorsList = getMailVariablesAsList(moPropsForMonitors,monitorVariables);
      
        // A HashMap, so the sections come back in no fixed order.
        Map toRet = new HashMap<String, List<Properties>>();
        
        if(NmsUtil.getServerRole() == 1) {
             String[] propsForProbeDetails = {NmsUtil.GetString("webclient.admin.profiledetails.message.ProbeName")};
             List  probeDetailsList = getMailVariablesAsList(propsForProbeDetails,probeVariables);
             toRet.put(NmsUtil.GetString("webclient.admin.profiledetails.message.ProbeProps"), probeDetailsList);
        }
        
        toRet.put(NmsUtil.GetString("webclient.admin.profiledetails.message.AlarmVariable"), alarmlist);
 
        	if(isFromTempate){ 
                    
                    // These token values carry their label as a prefix, such as "label:
                    // $NetFlowField(sourceIP)", so the inserted text includes its caption.
                    String[] mailVariablesForNFA = new String[] {NmsUtil.GetString("webclient.nfa.sourcetype"),NmsUtil.GetString("webclient.nfa.sourcename"),
					NmsUtil.GetString("webclient.nfa.sourceIP"),NmsUtil.GetString("webclient.nfa.sourceDesc"),NmsUtil.GetString("webclient.nfa.sourceINSpeed"),NmsUtil.GetString("webclient.nfa.sourceOUTSpeed"),NmsUtil.GetString("webclient.nfa.alertname"),
					NmsUtil.GetString("webclient.nfa.alerttype"),NmsUtil.GetString("webclient.nfa.criteria")};
                   
                    String[] mailVariablesForNFAArgument = new String[] {NmsUtil.GetString("webclient.nfa.sourcetype")+ ": $NetFlowField(sourceType)",NmsUtil.GetString("webclient.nfa.sourcename")+ ": $NetFlowField(sourceName)",
					NmsUtil.GetString("webclient.nfa.sourceIP")+ ": $NetFlowField(sourceIP)",NmsUtil.GetString("webclient.nfa.sourceDesc")+ ": $NetFlowField(sourceDesc)",NmsUtil.GetString("webclient.nfa.sourceINSpeed")+ ": $NetFlowField(sourceINSpeed)",NmsUtil.GetString("webclient.nfa.sourceOUTSpeed")+ ": $NetFlowField(sourceOUTSpeed)",NmsUtil.GetString("webclient.nfa.alertname")+ ": $NetFlowField(alertName)",
					NmsUtil.GetString("webclient.nfa.alerttype")+ ": $NetFlowField(alertType)",NmsUtil.GetString("webclient.nfa.criteria")+ ": $NetFlowField(criteria)"};
                      
                    List mailVariablesForNFAList = getMailVariablesAsList(mailVariablesForNFA,mailVariablesForNFAArgument);
                   
                    String[] fwaVariables = new String[]{NmsUtil.GetString("webclient.fwa.profileName"),NmsUtil.GetString("webclient.fwa.criteria"),NmsUtil.GetString("webclient.fwa.alertMsg")};
                    String[] fwaArguments = new String[]{NmsUtil.GetString("webclient.fwa.profileName") + ": $FwaField(profileName)",NmsUtil.GetString("webclient.fwa.criteria") + ": $FwaField(criteria)",NmsUtil.GetString("webclient.fwa.alertMsg") + ": $FwaField(alertMsg)"};
                    List fwaVarList = getMailVariablesAsList(fwaVariables,fwaArguments);

                    // The static isNetFlow and isFWA flags select a single section. Otherwise each
                    // section is added when its module is visible, so both can appear.
                    if(NmsUtil.isNetFlow){
                        toRet.put(NmsUtil.GetString("webclient.nfa.alarmvariables"), mailVariablesForNFAList);
                    }
                    else if(NmsUtil.isFWA){
                        toRet.put(NmsUtil.GetString("webclient.fwa.AlarmVariable"), fwaVarList);
                    }
                    else{
                        boolean isNFAEnabled = UserUtil.getInstance().isModuleVisible("isNFAVisible");
                        if(isNFAEnabled){
                            toRet.put(NmsUtil.GetString("webclient.nfa.alarmvariables"), mailVariablesForNFAList);
                        }

                        boolean isFWAEnabled = UserUtil.getInstance().isModuleVisible("isFWAVisible");    
                        if(isFWAEnabled){
                            toRet.put(NmsUtil.GetString("webclient.fwa.AlarmVariable"), fwaVarList);
                        }
                    }

                }
        else {	
			// The device, monitor, interface and custom-field sections are offered only outside
			// templates.
			toRet.put(NmsUtil.GetString("webclient.admin.profiledetails.message.DeviceProps"), moPropsDeviceList);
            toRet.put(NmsUtil.GetString("webclient.admin.profiledetails.message.MonitorProps"), moPropsMonitorsList);
            toRet.put(NmsUtil.GetString("webclient.devices.intftypes.intfProps"), moPropsIntfList);
            toRet.put(NmsUtil.GetString("webclient.admin.profiledetails.message.CFfordevice"), deviceCustomFields);
            toRet.put(NmsUtil.GetString("webclient.admin.profiledetails.message.CFforIntf"), intfCustomFields);
        }
        return toRet;
        
    }
   
    /**
     * Builds one Properties per index, pairing keys[i] with values[i]. values must be at least as
     * long as keys, and extra values are ignored. Empty keys give an empty list. For example, keys
     * {"A"} and values {"$x"} give [{key=A, value=$x}].
     */
    public List getMailVariablesAsList(String[] keys,String[] values) throws Exception {
      
        List list=new ArrayList();
       for(int index=0;index<keys.length;index++)
       {
            Properties prop=new Properties();
            prop.put("key",keys[index]);
        prop.put("value",values[index]);
            list.add(prop);
       }
       return list;
    }
    
    /**
     * Reads the custom fields assigned for the type. With isArgument false, each FIELDNAME is
     * resolved through NmsUtil.GetString as a label. With isArgument true it becomes a token: type
     * 2 with FIELDNAME "rack" gives "$IntfCustomField(rack)", and type 1 gives
     * "$CustomField(rack)". If the query throws, the map stays empty and a zero-length array is
     * returned.
     */
    private String[] setCFMessageLists(boolean isArgument, int type) {
        Map assignedCustomFields = new HashMap();
        String fieldStr = "$CustomField";
        int toReturnLength;
        if(type == 2) {
            fieldStr = "$IntfCustomField";
        }
        try {
            assignedCustomFields = CustomFieldsDBUtil.getInstance().getAssignedDeviceCFAsProps(new Integer(type));
        } catch (Exception e) {
            e.printStackTrace();
        }
        toReturnLength = assignedCustomFields.size();
        String[] fieldNames = new String[assignedCustomFields.size()];
        int m = 0;
        Iterator itr = assignedCustomFields.keySet().iterator();
        while(itr.hasNext()) {
            Object key = itr.next();
            Properties nextElement = (Properties)assignedCustomFields.get(key);
            fieldNames[m++] = (String) nextElement.get("FIELDNAME");
        }
        String[] toRet = new String[toReturnLength];
        if (assignedCustomFields.size() > 0) {
            if (!isArgument) {
                for (int i = 0; i < toReturnLength; i++) {
                    toRet[i] = NmsUtil.GetString(fieldNames[i]);
                }

            } else {
                for (int j = 0; j < toReturnLength; j++) {
                    toRet[j] = fieldStr + "(" + fieldNames[j] + ")";
                }
            }
        }
        return toRet;
    }
     /**
      * Returns a new Properties with every value expanded against the current alert, without
      * escaping; the input is not modified.
      */
     public Properties replaceOpmVariables(Properties prop){
        Properties toRet =  new Properties();
        for(Object key : prop.keySet()) {
            String keyVal = key.toString();
            toRet.put(keyVal, replaceOpmVariables(prop.getProperty(keyVal)));
        }
        return toRet;
    }
    
    public String replaceOpmVariables(String cStr) {
        return replaceOpmVariables(cStr, false);
    }

    /**
     * The order matters: interface props must load before interface custom fields, which look up
     * by the interface name. "testCode" skips every lookup. Interface data loads only for codes
     * starting "IF-" or "IF_". Fields not reassigned here keep whatever they held before.
     */
    private void setOpMVariables(Properties alertProp) {
        topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
        alert = alertProp;
        String alarmCode = alert.getProperty("ALARMCODE");
        if (!alarmCode.equals("testCode")) {
            deviceProps = getDeviceProps();
            monitorProps = getMonitorProps();
            customFieldsDeviceProps = getCustomFieldProps(1);
            if (alarmCode.startsWith("IF-") || alarmCode.startsWith("IF_")) {
                intfProps = getInterfaceProps();
                customFieldIntfProps = getCustomFieldProps(2);
            }
        }
    }

    /**
     * Reloads all state for alertProp first, so one instance can be reused across alerts.
     */
    public String replaceOpmVariables(String cStr, Properties alertProp, boolean escapeReservedCharacter) {
        setOpMVariables(alertProp);
        return replaceOpmVariables(cStr, escapeReservedCharacter);        
    }
    
    /**
     * Text without "$" and test alerts come back unchanged. Each step scans the output of the
     * steps before it, so a substituted value that contains a later token prefix is expanded as
     * well. If a step throws, the exception is logged and the text is returned as replaced up to
     * that point.
     */
    public String replaceOpmVariables(String cStr, boolean escapeReservedCharacter) {
        try {
            if (!cStr.contains("$")) {
                return cStr;
            }
            if (alert.getProperty("ALARMCODE").equals("testCode")) {
                return cStr;
            }
            cStr = replaceAlarmVariables(cStr, escapeReservedCharacter);
            if (cStr.contains("$MonitorField(")) {
                cStr = replaceMonitorVariables(cStr);
            }
            if (cStr.contains("$DeviceField(")) {
                cStr = replaceDeviceVariables(cStr);
            }
            if (cStr.contains("$IntfField(")) {
                cStr = replaceIntfVariables(cStr, escapeReservedCharacter);
            }
            if (cStr.contains("$CustomField(")) {
                cStr = replaceCustomFieldsForDevices(cStr);
            }
            if (cStr.contains("$IntfCustomField(")) {
                cStr = replaceCustomFieldsForInterfaces(cStr);
            }
            if (cStr.contains("$NetFlowField(")) {
                cStr = NetFlowExtendedUtil.getInstance().replaceMessageWithNFAVariables(cStr, alert);
            }
            if (cStr.contains("$FwaField(")) {
                cStr = FwaAlertUtil.getInstance().replaceMessage(cStr, alert);
            }
        } catch (Exception x) {
            NmsLogMgr.NOTIFICATION.log("Exception occured when replaceTheDollarTokens for :: " + cStr + " properties :: " + alert + " cause :: " + x.toString(), 3);
        }
        return cStr;
    }

    /**
     * Handles the two extended time tokens first. "$strModTime" in alarmVariables is a prefix of
     * "$strModTime(format", so running the plain list first would rewrite part of the extended
     * token and break its parsing.
     */
    private String replaceAlarmVariables(String cStr, boolean escapeReservedCharacter) {
        String[] newAlarmVariables = new String[]{"$strModTime(format", "$modTime(millisecond)"};

        for (String newAlarmVariable : newAlarmVariables) {
            if (cStr.contains(newAlarmVariable)) {
                if (newAlarmVariable.equals("$strModTime(format")) {
                    try {
                        // Matches from "$strModTime(" to the first ")", so the format part cannot
                        // contain ")". Only the first match is parsed, but replace swaps every
                        // identical occurrence.
                        String regex = "\\$strModTime\\([^\\)]+\\)";
                        Pattern pattern = Pattern.compile(regex);
                        Matcher matcher = pattern.matcher(cStr);
                        String extracted = "";
                        if (matcher.find()) {
                            extracted = matcher.group();
                        }

                        /* From the extracted string "$strModTime( format : EEEE, MMM dd yyyy HH:mm:ss z , UTC )"
                         split at the last comma to identify the time,date,timezone format separately */
                        String substr = extracted.substring((extracted.indexOf(':') + 1));
                        // The lookahead allows no later comma, so the split happens only at the
                        // last comma. For " EEEE, MMM dd yyyy HH:mm:ss z , UTC )" this gives the
                        // format "EEEE, MMM dd yyyy HH:mm:ss z" and the zone " UTC )". If there is
                        // no comma, timeAndZone[1] throws; the error is logged and the token stays
                        // in the text.
                        String[] timeAndZone = substr.split(",(?=[^,]*$)");
                        String dateTimeFormat = timeAndZone[0].trim();
                        String zone = timeAndZone[1];

                        zone = zone.replace(")", "").trim(); //removing the extra closing braces that are already included in timezone obtained separately

                        // modTime must be epoch milliseconds in decimal; if it is missing or
                        // malformed, the exception is logged and the token is left in place.
                        Date modifiedDate = new Date(Long.parseLong(alert.getProperty("modTime")));

                        SimpleDateFormat formatter = new SimpleDateFormat(dateTimeFormat);
                        // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
                        formatter.setTimeZone(TimeZone.getTimeZone(zone));
                        String formattedDate = formatter.format(modifiedDate);
                        cStr = cStr.replace(extracted, formattedDate);

                        OpManagerLogger.printLog(4, "Opm Variables: replaceAlarmVariables---> Time,Date,TimeZone Format given by User  - " + extracted);
                        OpManagerLogger.printLog(4, "Opm Variables: replaceAlarmVariables---> Time,Date,TimeZone applied  - " + formattedDate);

                    } catch (Exception e) {
                        e.printStackTrace();
                        LOGGER.log(Level.SEVERE, "OpmVarables : replaceAlarmVariables :  Error while applying Time,Date,TimeZone " + e.getMessage());
                    }
                }
                else if (newAlarmVariable.equals("$modTime(millisecond)")) {
                    // Inserts the raw modTime string without any formatting.
                    cStr = cStr.replace("$modTime(millisecond)", alert.getProperty("modTime"));
                }
            }
        }
        
        for (String alarmVariable : alarmVariables) {
            if (cStr.contains(alarmVariable)) {
                if(alarmVariable.equals("$rcaLinkedToTheAlarm")){
                // The RCA entry linked to the alarm's entity supplies its "name"; if there is no
                // entry, the token is removed.
                Map rcaVariables = new RCADBUtil().getAlarmAssociatedRCA(alert.getProperty("entity"));
                if(!rcaVariables.isEmpty()){
                    String rcaName=rcaVariables.get("name").toString();
                     cStr = cStr.replace("$rcaLinkedToTheAlarm", rcaName);
                }
                else{
                    cStr = cStr.replace("$rcaLinkedToTheAlarm","");   
                    }
               }  
                else if((alarmVariable.equals("$lastPolledValue"))){
                    // A "-" result is treated as no value and becomes an empty string.
                    String sLastPolledVal = NotificationHandler.getInstance().getLastPolledValue(alert.getProperty("ALARMCODE"), alert.getProperty("EVENTTYPE"), alert.getProperty("pollid"),alert.getProperty("entity"),alert.getProperty("source"));
                    if("-".equals(sLastPolledVal)){
                        sLastPolledVal = "";
                    }
                    cStr = cStr.replace("$lastPolledValue", sLastPolledVal);
                }
                else {	
                    String property = alarmVariable.replace("$", "");
                    if (property.equals("alarmid")) {
                        property = "id";
                    } else if (property.equals("eventType")) {
                        property = "EVENTTYPE";
                    }
                    String value = alert.getProperty(property);
                    // category and stringseverity hold resource keys, so their values are
                    // localized before insertion.
                    if (property.matches("category|stringseverity")) {
                        value = NmsUtil.GetString(alert.getProperty(property));
                    }
                    if (escapeReservedCharacter) {
                        // Backslashes are doubled before quotes are escaped, so the backslashes
                        // added for quotes are not doubled again. For example, a"b\c becomes
                        // a\"b\\c, which is usable inside a double-quoted string.
                        value = value.replace("\\", "\\\\").replace("\"", "\\\"");
                    }
                     cStr = cStr.replace(alarmVariable, value);
                }
            }
        } 
        return cStr;        
    }

    /**
     * Tokens with no value are replaced by themselves and so stay in the text. When
     * monitorDisplayName was present, only monitorName resolves.
     */
    private String replaceMonitorVariables(String cStr) {
        if(monitorProps != null) {
            for (String monitorVariable : monitorVariables) {
                if (cStr.contains(monitorVariable)) {
                    String property = monitorVariable.replace("$MonitorField(", "").replace(")", "");
                    cStr = cStr.replace(monitorVariable, (monitorProps.getProperty(property) != null)? monitorProps.getProperty(property): monitorVariable);
                }
            }
        }
        return cStr;
    }

    private String replaceDeviceVariables(String cStr) {
        // Nothing is replaced when the device is unknown or its type contains "URL"; the device
        // tokens then stay in the text.
        if(deviceProps != null && !deviceProps.getProperty("type").contains("URL")) {
            for (String deviceVariable : deviceVariables) {
                if (cStr.contains(deviceVariable)) {
                    String property = deviceVariable.replace("$DeviceField(", "").replace(")", "");
                    String moVal = deviceProps.getProperty(property);
                    if (property.equals("dependent")) {
                        // dependent holds a name that is turned into a display name; isSNMP is
                        // localized through a key built from its value.
                        moVal = OpManagerDBUtil.getInstance().getDisplayName(moVal);
                    } else if(property.equals("isSNMP")) {
                        moVal = NmsUtil.GetString("webclient.reports.isfavourite." + moVal);
                    } else if(property.equals("vendor")){
                        try{
                           // The vendor name comes from vendorID. On failure, moVal keeps the raw
                           // vendor property and the error is logged.
                           moVal = OpManagerUtil.getVendorName(Long.valueOf(deviceProps.getProperty("vendorID")));
                        }
                            catch(Exception e){
                            e.printStackTrace();
                             LOGGER.log(Level.SEVERE, "Error while appending vendor to Alarm Message "+e.getMessage());
                        }
                    }
                    cStr = cStr.replace(deviceVariable, (moVal != null) ? moVal : "");
                }
            }
            // Replaced on every call in role 1, even when the text has no probe token.
            if(NmsUtil.getServerRole() == 1) {
                for(String probeVariable: probeVariables) {
                    cStr = cStr.replace(probeVariable, deviceProps.getProperty("probeName"));
                }
            }
        }
        return cStr;
    }

    private String replaceIntfVariables(String cStr, boolean escapeReservedCharacter) {
        if(intfProps != null) {
            for (String intfVariable : intfVariables) {
                if (cStr.contains(intfVariable)) {
                    String property = intfVariable.replace("$IntfField(", "").replace(")", "");
                    if (escapeReservedCharacter) {
                        // Same escaping order as for alarm values: backslashes first, then quotes.
                        cStr = cStr.replace(intfVariable, intfProps.getProperty(property, "").replace("\\", "\\\\").replace("\"", "\\\""));
                    } else {
                        cStr = cStr.replace(intfVariable, intfProps.getProperty(property, ""));
                    }
                }
            }
        }
        return cStr;
    }
    
    private String replaceCustomFieldsForDevices(String cStr) {
        if(customFieldsDeviceProps != null) {
            // Only fields present in the cache are replaced, so tokens for unassigned fields stay
            // in the text.
            for(Object field : customFieldsDeviceProps.keySet()) {
                String fieldVariable = "$CustomField("+field+")";
                if(cStr.contains(fieldVariable)) {
                    cStr = cStr.replace(fieldVariable, customFieldsDeviceProps.getProperty(field.toString()));
                }
            }
        }
        return cStr;
    }

    private String replaceCustomFieldsForInterfaces(String cStr) {
        if(customFieldIntfProps != null) {
            // Interface counterpart of the device custom-field step, keyed by the names cached in
            // customFieldIntfProps.
            for(Object field : customFieldIntfProps.keySet()) {
                String fieldVariable = "$IntfCustomField("+field+")";
                if(cStr.contains(fieldVariable)) {
                    cStr = cStr.replace(fieldVariable, customFieldIntfProps.getProperty(field.toString()));
                }
            }
        }
        return cStr;
    }
}
