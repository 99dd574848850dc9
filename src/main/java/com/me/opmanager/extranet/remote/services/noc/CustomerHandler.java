/*
 * Keeps customer records for a network management server: the CustomerInfo rows, the links between
 * customers and regional servers (probes), per-customer license allocation and notification rows,
 * and the tree nodes, maps and map symbols that show customers. Fixed lookups run through prepared
 * statements that the singleton's constructor registers once with NmsUtil.relapi; each call
 * fetches a pooled statement by id and hands it back in a finally block. Other reads and writes go
 * through DataAccess criteria and update queries. Many branches depend on the NmsUtil.isMSPCentral
 * and isRMMCentral flags. Most failures are printed or logged and turned into null, -1, false or
 * an empty collection rather than thrown.
 */
package com.me.opmanager.extranet.remote.services.noc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.itom.framework.msp.MSPAllocatedLicenseQueryUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.MSPUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.fe.common.NmsTreeAPI;
import com.adventnet.nms.fe.common.PanelTreeNode;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.nms.util.XMLNode;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.security.authorization.AuthorizationAdmin;
import com.adventnet.security.authorization.AuthorizationEngine;
import com.adventnet.security.authorization.OperationObject;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.OpmeeHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

/**
 * Singleton whose only state is the static ids of the prepared statements registered in the
 * constructor; the instance methods read those ids, so they work only after getInstance has run
 * once.
 */
public class CustomerHandler {

    /**
     * Created on the first getInstance call and kept for the life of the class.
     */
    private static CustomerHandler singleInstance=null;
    /**
     * Handle returned by relapi.getPreparedStatementID for the statement that looks up a
     * CustomerInfo row by name; passed to fetchPreparedStatement on each use.
     */
    private static int prepareStmtForCheckCustomerID;
    /**
     * Statement id for the lookup of a customer name by regional server name.
     */
    private static int prepareStmtForGetCustomerForRegionID;
    /**
     * Statement id for the lookup of every regional server name linked to one customer name.
     */
    private static int prepareStmtForGetRegionsForCustomerID;
    /**
     * Statement id for the parameterless query that lists all regional server names.
     */
    private static int prepareStmtForGetAllRegionsID;
    /**
     * Statement id for deleting a CustomerInfo row by name; registered here but not fetched by any
     * method in this class.
     */
    private static int prepareStmtForRemoveCustomerID;
    /**
     * Statement id for deleting a customer's regional-server links by name; like the one above,
     * registered but not fetched in this class.
     */
    private static int prepareStmtForRemoveCustomerRegionMapID;

    private CustomerHandler()
    {
        // Each SQL text is registered once, and only the returned id is kept. The '?' placeholders
        // are filled with setString at call time, so names are bound as values and never spliced
        // into the SQL.
        String sqlStringForCheckCustomer = "select CUSTOMERNAME from CustomerInfo where CUSTOMERNAME=?";
        prepareStmtForCheckCustomerID = NmsUtil.relapi.getPreparedStatementID(sqlStringForCheckCustomer); 

        String sqlStringForGetCustomerForRegion = "select CUSTOMERNAME from CustomerToRegionalServerMap where REGIONALSERVERNAME=?";
        prepareStmtForGetCustomerForRegionID = NmsUtil.relapi.getPreparedStatementID(sqlStringForGetCustomerForRegion);

        String sqlStringForGetRegionsForCustomer = "select REGIONALSERVERNAME from CustomerToRegionalServerMap where CUSTOMERNAME=?";
        prepareStmtForGetRegionsForCustomerID = NmsUtil.relapi.getPreparedStatementID(sqlStringForGetRegionsForCustomer);

        String sqlStringForGetAllRegions = "select NAME from RegionalServerInfo";
        prepareStmtForGetAllRegionsID = NmsUtil.relapi.getPreparedStatementID(sqlStringForGetAllRegions);

        String sqlStringForRemoveCustomer = "delete from CustomerInfo where CUSTOMERNAME=?";
        prepareStmtForRemoveCustomerID = NmsUtil.relapi.getPreparedStatementID(sqlStringForRemoveCustomer);

        String sqlStringForRemoveCustomerRegionMap = "delete from CustomerToRegionalServerMap where CUSTOMERNAME=?";
        prepareStmtForRemoveCustomerRegionMapID = NmsUtil.relapi.getPreparedStatementID(sqlStringForRemoveCustomerRegionMap);
    }

    /**
     * Lazily builds the single instance. Building it is what fills the static statement ids, so
     * any caller reaching the query methods must come through here first.
     */
    public static CustomerHandler getInstance()
    {
        if(singleInstance==null)
        {
            singleInstance=new CustomerHandler();
        }
        return singleInstance;
    }

    /**
     * This method checks that the given customer name is not already used by a regional server
     * (only checked when this is not the MSP central server).
     * @param customer
     * @return false if the name is already used by a regional server.
     */
    public boolean isValidCustomer(String customer)
    {
        // A customer name is rejected when it equals a regional server name, and only when this
        // server is not the MSP central. For example, with regions [east, west], a non-central
        // server rejects "east" but accepts "north"; the central server accepts both.
        Vector regions = getAllRegionalServerNames();
        if(!NmsUtil.isMSPCentral && regions.contains(customer))
        {
            return false;
        }           
        return true;
    }

    /**
     * This method is to check whether the given region exists in database or not.
     * @param region
     * @return false if the given region is already added.
     */
    public boolean isValidRegion(String region)
    {
        // A region name is rejected when it is already a customer name, which is checked only off
        // the MSP central. On every server it is also rejected when it matches an existing
        // regional server name. For example, "east" is invalid whenever a regional server named
        // "east" exists.
        if(!NmsUtil.isMSPCentral && doesCustomerExist(region))
        {
            return false;
        }

        Vector regions = getAllRegionalServerNames();
        if(regions.contains(region))
        {
            return false;
        }

        return true;
    }

    /**
     * Reports whether a CustomerInfo row has this exact name. Any exception is swallowed and
     * yields false. A stored value that is empty or the literal string "NULL" also counts as
     * absent.
     */
    public boolean doesCustomerExist(String customerName)
    {
        // The pooled statement is borrowed here and must be returned in the finally block below,
        // or the pool keeps it.
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForCheckCustomerID);       
        ResultSet rs = null;
        String result = null;
        try {
            PreparedStatement prepareStmtForCheckCustomer = ps.getPreparedStatement();
            // The name is bound as the single parameter of the registered query, so quotes in it
            // need no escaping.
            prepareStmtForCheckCustomer.setString(1, customerName);
            rs = NmsUtil.relapi.executeQuery(prepareStmtForCheckCustomer);
            if(rs.next()){
                result = rs.getString(1);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch(Exception ex) { ex.printStackTrace(); }
            // Returned after the result set is closed, whether the query succeeded or threw.
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        // Only the first matching row is read. For example, a row whose name is "NULL" makes this
        // return false, just as no row does.
        if (( result != null) && (!result.equals("")) && (!result.equals("NULL")))
            return true;
        else
            return false;
    }

    /**
     * This method returns the customer Name to which the regionName has been mapped.
     * @param regionName
     * @return customerName
     */
    public String getCustomerForRegion(String regionName)
    {
        // Returns the name from the first mapping row for the region. The result is null when
        // there is no row or the query throws, so callers must check for null. Unlike the
        // neighbouring lookups, this one calls executeQuery on the statement directly.
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetCustomerForRegionID);
        ResultSet rs = null;
        String customer = null;
        try {
            PreparedStatement prepareStmtForGetCustomer = ps.getPreparedStatement();
            prepareStmtForGetCustomer.setString(1, regionName);
            rs = prepareStmtForGetCustomer.executeQuery();
            if(rs.next()){
                customer = rs.getString(1);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch(Exception ex) { ex.printStackTrace();}
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return customer;
    }

    /**
     * Collects every regional server name linked to the customer, in result-set order. No links
     * give an empty Vector. If binding or executing the query throws, the Vector is never created
     * and null is returned. deleteCustomer calls size() on this result.
     */
    public Vector getRegionalServerNames(String customerName)
    {
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetRegionsForCustomerID);
        ResultSet rs = null;
        Vector toReturn = null;
        try {
            PreparedStatement prepareStmtForGetRegions = ps.getPreparedStatement();
            prepareStmtForGetRegions.setString(1, customerName);            
            rs = NmsUtil.relapi.executeQuery(prepareStmtForGetRegions);
            toReturn = new Vector();
            while(rs.next())
            {
                toReturn.addElement(rs.getString(1));
            }
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch(Exception ex) { ex.printStackTrace(); }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return toReturn;
    }

    /**
     * Lists every regional server name. It works like getRegionalServerNames but has no filter,
     * and it prints the exception on failure. The result is null if the query itself fails,
     * because the Vector is created only after executeQuery returns.
     */
    public Vector getAllRegionalServerNames()
    {
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetAllRegionsID);        
        ResultSet rs = null;
        Vector toReturn = null;
        try {
            PreparedStatement prepareStmtForGetAllRegions = ps.getPreparedStatement();
            rs = NmsUtil.relapi.executeQuery(prepareStmtForGetAllRegions);
            toReturn = new Vector();
            while(rs.next())
            {
                toReturn.addElement(rs.getString(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch(Exception ex) { 
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return toReturn;
    }

    /**
     * This method deletes the Customer and all the regions that are mapped to the Customer
     * @param customerName
     */
    public void deleteCustomer(String customerName)
    {
        // The linked regional server names are read first, while the mapping rows still exist. The
        // customer's map symbol is removed next. Each regional server is then deleted through
        // RegionalServerHandler, followed by the tree node with its maps, and the CustomerInfo row
        // comes last. Each step handles its own exceptions, so a failed step does not stop the
        // later ones.
        Vector regionals = getRegionalServerNames(customerName);
        deleteCustomerSymbol(customerName);
        int size = regionals.size();
        for(int i=0;i<size;i++)
        {
            RegionalServerHandler.getInstance().deleteRegionalServer((String)regionals.elementAt(i));
        }
        deleteCustomerNode(customerName);
        deleteCustomerInfo(customerName);
        OpManagerLogger.DISTOUT.log(MessageFormat.format("Customer {0} has been removed.", customerName), 1);
    }

    /**
     * This method deletes the Customer node
     */
    private void deleteCustomerNode(String cusNameArg) {
        // Reads the customer's subtree under the "All" client before removing the node, because
        // deleteMaps walks that subtree to find the maps to drop. Any failure is logged, and the
        // node may then remain.
        try {
            NmsTreeAPI nmsTreeApi    = (NmsTreeAPI)NmsWrapperUtil.getAPI("TreeAPI");
            XMLNode parent = nmsTreeApi.getTree("All", cusNameArg);
            deleteMaps(parent, cusNameArg);
            nmsTreeApi.removeNode(cusNameArg, "All", true);
                }
        catch (Exception ex) {
            OpManagerLogger.DISTERR.fail("Exception while deleting the tree node " + cusNameArg, ex);
        }
    }

    /**
     * If the customer node has children, every MapDB node beneath it is deleted by the overload
     * below. If it is a leaf, only the map named customerName + "_Regional_Map.netmap" is deleted;
     * for customer "acme" that is "acme_Regional_Map.netmap".
     */
    public void deleteMaps(XMLNode parent, String customerName)
    {
        MapAPI mapAPI    = (MapAPI)NmsWrapperUtil.getAPI("MapAPI");
        if(!parent.isLeaf())
        {
            Vector children=parent.getChildNodes();
            deleteMaps(children, mapAPI);
        }
        else
        {
            try {
                mapAPI.deleteMap(customerName + "_Regional_Map.netmap");
            }catch(Exception e) {e.printStackTrace();}
        }
    }

    /**
     * Walks the child nodes depth first. A node whose MODULE-NAME is "MapDB" is deleted by its
     * NODEID, and its own children are not visited. Any other non-leaf node is searched
     * recursively. A failed map deletion is printed and the walk continues with the next sibling.
     */
    private void deleteMaps(Vector vecxmlChildNodes, MapAPI mapAPI) {
		XMLNode tempXMLNode = null;
		for (final Enumeration enu = vecxmlChildNodes.elements(); enu.hasMoreElements();) {
			tempXMLNode = (XMLNode) enu.nextElement();
            String id=(String)tempXMLNode.getAttribute("NODEID");
            String module=(String)tempXMLNode.getAttribute("MODULE-NAME");
            if(module!=null&&module.equals("MapDB"))
            {
                try{
                    mapAPI.deleteMap(id);
                }catch(Exception e){e.printStackTrace();}
                // Skips the recursion below, so nodes nested under a deleted map are never
                // examined.
                continue;
            }
			if (!tempXMLNode.isLeaf()) {
				deleteMaps(tempXMLNode.getChildNodes(), mapAPI);
            }
        }
    }

    private void deleteCustomerInfo(String customerName)
    {
        // Deletes by name, so every CustomerInfo row with this name is removed. Failures are
        // printed, not propagated, so deleteCustomer still logs the removal.
        Criteria condition=new Criteria(new Column("CustomerInfo","CUSTOMERNAME"), customerName, QueryConstants.EQUAL);
        try{
            DataAccess.delete(condition);
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * This method is to add customers.
     * The input is a vector of hashtables, one per customer,
     * each holding details like the Customer name, organisation, contact person and contact email.
     * @param customerVec
     * @return Hashtable which is empty when all customers were added. Otherwise "SUCCESS" has the value "false"
     * and "ToBeNotified" holds a vector of the names of the customers that could not be added.
     */

    public Hashtable addCustomer(Vector customerVec)
    {
        // Each hashtable must hold "CustomerName"; the rest is passed to addCustomer. Example: for
        // customers [a, b, c] where only b fails, the result is {SUCCESS=false, ToBeNotified=[b]}.
        // If all succeed, the result is an empty Hashtable with no SUCCESS key.
        Hashtable toReturn=new Hashtable();
        int size = customerVec.size();
        for(int i=0;i<size;i++)
        {
            Hashtable dataHash = (Hashtable)customerVec.elementAt(i);
            String customerName = (String)dataHash.get("CustomerName");
            long customerID = addCustomer(customerName, dataHash);
            if(customerID == -1)
            {
                toReturn.put("SUCCESS","false");
                // The same Vector is fetched and put back, so names from every failed entry build
                // up in one list, in input order.
                Vector toBeNotified = (Vector)toReturn.get("ToBeNotified");
                if(toBeNotified==null)
                {
                    toBeNotified = new Vector();
                }
                toBeNotified.addElement(customerName);
                toReturn.put("ToBeNotified", toBeNotified);
            }
        }
        return toReturn;
    }

    /**
     * Inserts the CustomerInfo row and then creates the customer's map, which is named after the
     * new id. The return value is the generated CUSTOMERID, or -1 when the insert fails. An
     * exception thrown after the insert is logged, and the id obtained so far is still returned.
     */
    public long addCustomer(String cusName, Hashtable dataHt)
    {
        long customerID = -1;
        try{
            customerID = addCustomerInfo(cusName, dataHt);
            addCustomerRegionalMap(customerID, dataHt);
        }catch(Exception e){
            OpManagerLogger.DISTERR.fail("Exception while adding customer details in CustomerInfo table", e);
        }
        return customerID;
    }

    private long addCustomerInfo(String cusName, Hashtable dataHt)
    {
        // CUSTOMERID is left unset here. The database assigns it, and it is read back from the
        // DataObject that DataAccess.add returns.
        Row customer = new Row("CustomerInfo");
        customer.set("CUSTOMERNAME",cusName);
        customer.set("ORGANISATION",dataHt.get("Organisation"));
        customer.set("CONTACTPERSON",dataHt.get("ContactPerson"));
        customer.set("CONTACTEMAIL",dataHt.get("ContactEmail"));

        DataObject dobj = new WritableDataObject();
        try{
            dobj.addRow(customer);
            DataObject dataObj = DataAccess.add(dobj);
            Row returnedObj = dataObj.getRow("CustomerInfo");
            // Unboxed from Long. On a DataAccessException, the catch below logs it and the method
            // returns -1.
            return (Long)returnedObj.get("CUSTOMERID");
        }catch(DataAccessException e){
            OpManagerLogger.DISTERR.fail("Exception while adding a CustomerInfo with details : "+dataHt, e);
        }
        return -1;
    }

    /**
     * This changes the customer's CustomerInfo row. It returns true unless the update throws.
     */
    private boolean updateCustomerInfo(String cusName, Hashtable dataHt) throws DataAccessException
    {
        // Loads the row by name and overwrites its three optional fields with the hashtable's
        // values; a missing key stores null. CUSTOMERNAME is set to the same value it was matched
        // on, so a customer cannot be renamed here. The method returns true or throws.
        DataObject dobj = DataAccess.get("CustomerInfo", new Criteria(new Column("CustomerInfo","CUSTOMERNAME"), cusName, QueryConstants.EQUAL));
        Row customer = dobj.getRow("CustomerInfo");
        customer.set("CUSTOMERNAME",cusName);
        customer.set("ORGANISATION",dataHt.get("Organisation"));
        customer.set("CONTACTPERSON",dataHt.get("ContactPerson"));
        customer.set("CONTACTEMAIL",dataHt.get("ContactEmail"));

        dobj.updateRow(customer);
        DataAccess.update(dobj);
        return true;
    }

    /**
     * Returns every CustomerInfo row as Properties keyed by upper-case column names, with the map
     * keyed by customer name. CUSTOMERID becomes a string through concatenation, for example 12
     * becomes "12". If two rows share a name, the later one replaces the earlier in the map. A
     * DataAccessException leaves the map empty or partly filled.
     */
    public Hashtable<String, Properties> getCustomerInfo()
    {
        Hashtable<String, Properties> toReturn = new Hashtable<String, Properties>();
        DataObject customer = null;
        try {
            customer=DataAccess.get("CustomerInfo",(Criteria) null);
            if(customer != null)
            {
                for(final Iterator<Row> it = customer.getRows("CustomerInfo"); it.hasNext();)
                {
                    Properties customerProps = new Properties();
                    Row row = it.next();
                    customerProps.setProperty("CUSTOMERID",row.get("CUSTOMERID")+"");
                    customerProps.setProperty("CUSTOMERNAME",(String)row.get("CUSTOMERNAME"));
                    customerProps.setProperty("ORGANISATION",(String)row.get("ORGANISATION"));
                    customerProps.setProperty("CONTACTPERSON",(String)row.get("CONTACTPERSON"));
                    customerProps.setProperty("CONTACTEMAIL",(String)row.get("CONTACTEMAIL"));
                    toReturn.put((String)row.get("CUSTOMERNAME"), customerProps);
                }
            }
        } catch (DataAccessException e1) {
            e1.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Starts from the full customer map and drops each customer for which the user lacks the
     * operation "<name> Operation". For example, customer acme needs "acme Operation". If the
     * authorization lookup throws, the map is returned with only the removals made so far.
     */
    public Hashtable getCustomerInfoWithAuthCheck(String userName){
        Hashtable<String, Properties> toReturn = getCustomerInfo();
        try {
            AuthorizationEngine authEngg = (AuthorizationEngine)NmsUtil.getAPI("NmsAuthEngineAPI");
            for(Enumeration<String> enu =  toReturn.keys(); enu.hasMoreElements();) {
                String customerName = enu.nextElement();
                if (!authEngg.isAuthorized(userName, "NULL", customerName+" Operation")) {
                    toReturn.remove(customerName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Looks up a single customer by name. Keys here are mixed-case ("CustomerID", "CustomerName"),
     * unlike the upper-case keys of the no-argument overload. Null optional columns become empty
     * strings.
     */
    public Properties getCustomerInfo(String customerName)
    {
        Properties customerProps = null;
        DataObject customer = null;

        Criteria condition=new Criteria(new Column("CustomerInfo","CUSTOMERNAME"), customerName,QueryConstants.EQUAL);
        try {
            customer=DataAccess.get("CustomerInfo",condition);
            // customerProps comes back null on a DataAccessException or when no customer has
            // the given name.
            Row row = (customer != null) ? customer.getRow("CustomerInfo") : null;
            if(row != null)
            {
                customerProps = new Properties();
                customerProps.setProperty("CustomerID",row.get("CUSTOMERID")+"");
                customerProps.setProperty("CustomerName",(String)row.get("CUSTOMERNAME"));
                customerProps.setProperty("Organisation",(row.get("ORGANISATION")!=null)?(String)row.get("ORGANISATION"):"");
                customerProps.setProperty("ContactPerson",(row.get("CONTACTPERSON")!=null)?(String)row.get("CONTACTPERSON"):"");
                customerProps.setProperty("ContactEmail",(row.get("CONTACTEMAIL")!=null)?(String)row.get("CONTACTEMAIL"):"");
            }
        } catch (DataAccessException e1) {
            e1.printStackTrace();
        }

        return customerProps;
    }

    /**
     * Handles two optional Vectors of customer hashtables, under "Add" and "Update". The result
     * always has "Updated", listing the names that succeeded, adds first and then updates.
     * SUCCESS=false appears when any add returned -1 or any update threw. For example, Add=[x] and
     * Update=[y] with y missing from the table gives {Updated=[x], SUCCESS=false}.
     */
    public Hashtable updateCustomerInfo(Hashtable dataHash)
    {
        Hashtable toReturn = new Hashtable();
        Vector toAdd = null;
        Vector toUpdate = null;

        Vector updated = new Vector();
        if(dataHash.get("Add")!=null)
            toAdd = (Vector)dataHash.get("Add");
        if(dataHash.get("Update")!=null)
            toUpdate = (Vector)dataHash.get("Update");
        if(toAdd != null)
        {
            int addSize = toAdd.size();
            for(int i=0; i < addSize; i++)
            {
                Hashtable addData = (Hashtable)toAdd.elementAt(i);
                String customerName = (String)addData.get("CustomerName");
                // Names that already exist are skipped. They appear neither in "Updated" nor as a
                // failure.
                if (!doesCustomerExist(customerName))
                {
                    long customerID = addCustomer(customerName, addData);
                    if(customerID != -1)
                    {
                        updated.addElement(customerName);
                    }
                    else
                    {
                        toReturn.put("SUCCESS","false");
                    }
                }
            }
        }

        if (toUpdate!=null)
        {
            int updateSize = toUpdate.size();
            for(int j=0; j < updateSize; j++)
            {				
                Hashtable updateData = (Hashtable)toUpdate.elementAt(j);
                String customerName = (String)updateData.get("CustomerName");
                boolean status = false;
                try{
                    // The private updateCustomerInfo returns true or throws, so status stays false
                    // only when an exception is caught here.
                    status = updateCustomerInfo(customerName, updateData);
                }catch(Exception e){
                    OpManagerLogger.DISTERR.fail("Exception while updating customer details in CustomerInfo table" , e);
                }
                if(status)
                {
                    updated.addElement(customerName);
                }
                else
                {
                    toReturn.put("SUCCESS","false");
                }				
            }
        }
        toReturn.put("Updated",updated);
        return toReturn;
    }

    /**
     * Sets up the shared customer view in two independent steps, each guarded by its own existence
     * check, so calling this again adds nothing. The first inserts the "CustomersMap" panel node
     * under WebNMS-Panels. The second creates the Customers_Map.netmap map. A failure in the tree
     * step does not stop the map step.
     */
    public void addCustomerMap()
    {
        try 
        {
            NmsTreeAPI nmsTreeApi    = (NmsTreeAPI)NmsWrapperUtil.getAPI("TreeAPI");
            if(!nmsTreeApi.nodeExist("All","CustomersMap"))
            {
                // The operation is registered before the node is inserted, because the node's
                // OPERATION property names "Customers Node Operation".
                addOperationForCustomersNode();

                PanelTreeNode node   = new PanelTreeNode("CustomersMap");
                Properties prop = new Properties();
                prop.put("ICON-FILE","images/customermapnodeicon.png");
                prop.put("Client","All");
                prop.put("CONFIG_CLIENT_IMPL","com.adventnet.nms.config.NmsConfigClient");
                prop.put("PANEL-NAME","com.adventnet.nms.util.ImagePanel");
                prop.put("IMAGE-NAME","images/customersmap.png");
                prop.put("URL","/dms/globalview.do?imageName=../images/customersmap.png");
                prop.put("PANEL-KEY","CustomerMapNode");
                prop.put("OPERATION","Customers Node Operation");
                prop.put("TREE-NAME","Customers");
                node.setParent("WebNMS-Panels");
                node.setPanelProperties(prop);
                node.setNodeIndex(3);
                nmsTreeApi.insertNode(node);
            }
        }catch(Exception ex) {
            OpManagerLogger.DISTERR.fail("Exception while adding CustomerMapNodein tree", ex);
        }
        
        MapAPI mapAPI    = (MapAPI)NmsWrapperUtil.getAPI("MapAPI");
        try 
        {
            // The map is created only when absent. addMap's boolean result decides which log line
            // is written; no exception is raised for a false result.
            if(!mapAPI.doesTheMapExist("Customers_Map.netmap"))
            {
                Properties mapprop = new Properties();
                mapprop.put("label","Customer Map");
                mapprop.put("objName","null");
                mapprop.put("imageName","RegionalMapImage.png");/*Gives the image for the MapSymbol for the Map*/
                mapprop.put("parentNode","CustomersMap");
                mapprop.put("treeIconFileName","images/customermapicon.png");
                mapprop.put("mapSymbolRenderer","com.adventnet.nms.mapui.MapSymbolRendererImpl");
                mapprop.put("autoPlacement",String.valueOf(true));
                mapprop.put("topology","grid,star,ring,flow");
                mapprop.put("currentTopology","grid");
                mapprop.put("OPERATION", "Customer Management Operation");
                if(mapAPI.addMap("Customers_Map.netmap",mapprop)) {
                    OpManagerLogger.DISTOUT.log("Created a map for Customers", 1);
                }
                else {
                    OpManagerLogger.DISTERR.log("Problem During Creation of CustomerMap", 2);
                }
            }
        }catch(Exception e){ e.printStackTrace();}
    }

    /**
     * Registers "Customers Node Operation" under "Customer Management Operation" with the
     * authorization admin. Failures are logged and addCustomerMap continues inserting the node.
     */
    private void addOperationForCustomersNode() {
        try
                {
            AuthorizationAdmin authAdmin = (AuthorizationAdmin)NmsUtil.getAPI("NmsAuthAdminAPI");
            authAdmin.addOperation("Customers Node Operation", "Customer Management Operation");
                }
        catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Exception while authorizing tree node 'Customers Node Operation' ", e);
                }
            }

    private boolean isOperationPresent(AuthorizationAdmin authAdmin, String operation)
    {
        try {
            Vector allOperations = authAdmin.getAllOperations();
            int size = allOperations.size();
            for(int i=0;i<size;i++)
            {
                if(((OperationObject)allOperations.elementAt(i)).getOperationName().equals(operation))
                    return true;
            }
        }catch(Exception e){OpManagerLogger.DISTERR.fail("Exception while authorizing node "+operation+" in tree", e);}
        return false;
    }

    /**
     * This method inserts the cusNameArg into tree
     */
    private void addCustomerNode(String cusNameArg) {
        try {
            NmsTreeAPI nmsTreeApi    = (NmsTreeAPI)NmsWrapperUtil.getAPI("TreeAPI");
            PanelTreeNode node   = new PanelTreeNode(cusNameArg);
            Properties prop = new Properties();
            prop.put("ICON-FILE","images/customernodeicon.png");
            prop.put("Client","All");
            prop.put("CONFIG_CLIENT_IMPL","com.adventnet.nms.config.NmsConfigClient");
            prop.put("PANEL-NAME","com.adventnet.nms.extranet.remote.customerseg.client.CustomerInfoScreen$NmsPanelScreenWrapper");
            prop.put("IMAGE-NAME","images/customernode.png");
            prop.put("URL","/dms/customerdetails.do");
            prop.put("PANEL-KEY",cusNameArg);
            prop.put("TREE-NAME",cusNameArg);
            prop.put("OPERATION",cusNameArg+" Operation");
            prop.put("ACTION-ON-NO-PRIVILEGE", "HIDE");
            node.setParent("CustomersMap");
            node.setPanelProperties(prop);
            node.setNodeIndex(1);
            nmsTreeApi.insertNode(node);
        }
        catch (Exception ex) {
            OpManagerLogger.DISTERR.fail("Exception while adding tree node "+ cusNameArg, ex);
                }
            }

    /**
     * Adds a symbol to Customers_Map.netmap whose name and label are the customer name.
     * deleteCustomerSymbol finds it again by that same name, so renaming a customer without moving
     * the symbol leaves the two out of step.
     */
    public void addCustomerSymbol(String customerName)
    {
        MapAPI mapAPI    = (MapAPI)NmsWrapperUtil.getAPI("MapAPI");
        Properties mapSymbolProperties = new Properties();
        mapSymbolProperties.setProperty("name",customerName);
        mapSymbolProperties.setProperty("label",customerName);
        mapSymbolProperties.setProperty("objName","null");
        mapSymbolProperties.setProperty("mapName","Customers_Map.netmap");
        mapSymbolProperties.setProperty("iconName","customericon.png");
        mapSymbolProperties.setProperty("menuName","customermenu.xml");
        try {
            mapAPI.addSymbol("Customers_Map.netmap",mapSymbolProperties);
        }
        catch (Exception e)
        {
            OpManagerLogger.DISTERR.fail("Exception while adding the MapSymbol for the CustomerObject", e);
        }
    }

    /**
     * Removes the symbol keyed by the customer name from Customers_Map.netmap. It is called first
     * in deleteCustomer, and a failure is only logged.
     */
    public void deleteCustomerSymbol(String customerName)
    {
        MapAPI mapAPI    = (MapAPI)NmsWrapperUtil.getAPI("MapAPI");
        try {
            mapAPI.deleteSymbol("Customers_Map.netmap",customerName);
        }
        catch (Exception e)
        {
            OpManagerLogger.DISTERR.fail("Exception while deleting the MapSymbol for the CustomerObject", e);
        }
    }

    public void addCustomerRegionalMap(long customerID, Hashtable customerProps)
    {
        // The map name is the numeric id plus ".netmap", so customer 42 gets "42.netmap". An id of
        // -1 from a failed insert would give "-1.netmap".
        String mapName = customerID+".netmap";

        MapAPI mapAPI    = (MapAPI)NmsWrapperUtil.getAPI("MapAPI");
        try 
        {
            if(!mapAPI.doesTheMapExist(mapName))
            {
                Properties mapprop = new Properties();
                // The label comes from the hashtable's "CustomerName", not from the database row.
                // The map is parented under Site.netmap and is created only if no map with this
                // name exists.
                mapprop.put("label",(String)customerProps.get("CustomerName"));
                mapprop.put("objName","null");
                mapprop.put("imageName","RegionalMapImage.png");/*Gives the image for the MapSymbol for the Map*/
                mapprop.put("treeIconFileName","images/ipn.png");
                mapprop.put("mapSymbolRenderer","com.adventnet.me.opmanager.client.util.ImageSymbolRendererImpl");
                mapprop.put("helpDoc","default_impl/map_filters/README.html");			
                mapprop.put("autoPlacement",String.valueOf(true));
                mapprop.put("anchored",String.valueOf(true));
                mapprop.put("topology","$grid(width=48;height=48;gapX=100;gapY=100;scroll=vertical;isPercentage=false)");
                mapprop.put("currentTopology","grid");
                mapprop.put("backgroundColor","255,255,255");
                mapprop.put("ACTION-ON-NO-PRIVILEGE", "Disable");
                mapprop.put("Client","HTML");
                mapprop.put("URL","/map/MapView.do");
                mapprop.put("parentNode","Site.netmap");
                if(mapAPI.addMap(mapName,mapprop)) {
                    OpManagerLogger.DISTOUT.log("Created a map for Customer_Region "+mapName, 1);
                }
                else {
                    OpManagerLogger.DISTERR.log("Problem During Creation of Customer Region Map "+mapName, 2);
                }
            }
        }catch(Exception e){
            OpManagerLogger.DISTERR.fail("Exception while adding the Customer Regional Map : "+mapName, e);
        }
    }

    /**
     * Adds one link row between a regional server id and a customer id. A DataAccessException is
     * logged with both ids and not rethrown.
     */
    public void addCustomerToRegionalServerMap(long moID, long customerID)
    {
        Row mapEntry = new Row("CustomerToRegionalServerMap");
        mapEntry.set("REGIONALSERVERID",moID);
        mapEntry.set("CUSTOMERID",customerID);

        DataObject dobj = new WritableDataObject();
        try{
            dobj.addRow(mapEntry);
            DataAccess.add(dobj);
        }catch(DataAccessException e){
            OpManagerLogger.DISTERR.fail("Exception while adding CustomerToRegionalServerMap between region with moid"+moID+" and customer with ID "+customerID, e);
        }

    }
    
    /**
     * Inserts a CustomerInfo row, writing the phone and mobile numbers only when present. After
     * that it writes license allocation rows (only on an MSP central that is not RMM central, and
     * only when enabled), writes notification rows when enabled, prepares the customer's branding
     * folder and refreshes caches. Returns the DataObject from the insert, or null on any
     * exception. A failure after the insert still returns null, although the row already exists.
     */
    public DataObject addCustomer(Hashtable dataHt, boolean isAllocationEnabled, Map allocationCount, boolean isNotificationEnabled, Map notificationDetails){
    	
    	Row customer = new Row("CustomerInfo");
        customer.set("CUSTOMERNAME",dataHt.get("CustomerName"));
        customer.set("ORGANISATION",dataHt.get("Organisation"));
        customer.set("CONTACTPERSON",dataHt.get("ContactPerson"));
        customer.set("CONTACTEMAIL",dataHt.get("ContactEmail"));
        if(dataHt.get("phoneNumber")!=null)
        	customer.set("PHONENUMBER",dataHt.get("phoneNumber"));
        if(dataHt.get("mobileNumber")!=null)
        	customer.set("MOBILENUMBER",dataHt.get("mobileNumber"));
        customer.set("IS_ALLOCATION_ENABLED", isAllocationEnabled);
        customer.set("IS_NOTIFICATION_ENABLED", isNotificationEnabled);
        DataObject dobj = new WritableDataObject();
        try{
            dobj.addRow(customer);
            dobj = DataAccess.add(dobj);
            if(dobj!=null){
            	// The generated id is read as a string, e.g. "17", and parsed back to long for the
            	// helpers; the same string also names the customer's folder.
            	String customerId = ""+dobj.getFirstValue("CustomerInfo", "CUSTOMERID");
	            if(NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral && isAllocationEnabled)
	            	addCustomerLicenseAllocation(Long.parseLong(customerId), allocationCount);
	            if(isNotificationEnabled)
	            	addCustomerNotification(Long.parseLong(customerId), notificationDetails);
	            
	            // Builds rootDir/Customers/<id>/brandProps.properties. Its parent folder is
	            // created first, because Files.copy does not create missing directories.
	            Path destPath = Paths.get(PureUtils.rootDir, "Customers", customerId, "brandProps.properties");
	    		File destDir = destPath.getParent().toFile();
	    		if(!destDir.exists()) {
	    			destDir.mkdirs();
	    		}
	    		// Default branding properties and the default report logo are copied into the
	    		// customer's folder, replacing any existing files. deleteCustomerDetails later
	    		// deletes the files in this folder.
	    		Files.copy(Paths.get(FileConstants.CONF_DIR, "brandProps_msp.properties"), Paths.get(PureUtils.rootDir, "Customers", customerId, "brandProps.properties"), StandardCopyOption.REPLACE_EXISTING);
	    		Files.copy(Paths.get(PureUtils.rootDir, FileConstants.FLUIDICV2_IMG_DIR, "opmanager_logo_reportDefault.gif"), Paths.get(PureUtils.rootDir, "Customers", customerId, "opmanager_logo_report.gif"), StandardCopyOption.REPLACE_EXISTING);
	            // Caches are rebuilt only after the row and its allocation and notification rows
	            // exist, so the refreshed caches include the new customer.
	            OpmeeHandler.getInstance().reInitializeCache();
	            if(NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral)
	            	MSPAllocatedLicenseQueryUtil.getInstance().initializeCustomerLicenseCache();
            }
            return dobj;
        }catch(DataAccessException e){
            OpManagerLogger.DISTERR.fail("Exception while adding a CustomerInfo with details : "+dataHt, e);
        }catch(Exception e){
            OpManagerLogger.DISTERR.fail("Exception while adding a CustomerInfo with details : "+dataHt, e);
        }
    	return null;
    }
    
    /**
     * Writes one CustomerLicenseAllocation row per key of data, with USAGE_COUNT 0. For example,
     * {Device=10, Interface=50} gives two rows. All rows go in one DataAccess.add, and the
     * in-memory counts are set only after that add succeeds. A non-Integer value throws a
     * ClassCastException, which is printed and stops the whole insert.
     */
    public void addCustomerLicenseAllocation(long customerID, Map data){
    	ConcurrentHashMap<String, Integer> customerMap = new ConcurrentHashMap<String, Integer>();
    	DataObject dobj = new WritableDataObject();
    	try{
	    	for(Object element: data.keySet()){
	    		String elementType = (String)element;
	    		int allocationCount = (Integer)data.get(elementType);
	    		customerMap.put(elementType, allocationCount);
	    		Row row = new Row("CustomerLicenseAllocation");
	    		row.set("CUSTOMERID", customerID);
	    		row.set("ELEMENT", (String)element);
	    		row.set("ALLOCATION_COUNT", allocationCount);
	    		row.set("USAGE_COUNT", 0);
	    		dobj.addRow(row);
	    	}
	    	DataAccess.add(dobj);
	    	MSPAllocatedLicenseQueryUtil.getInstance().setDeviceAllocationCount(customerID, customerMap);
    	} catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Needs the keys sendMail, isThresholdEnabled and thresholdValue; unboxing any of them when
     * missing throws, is printed, and nothing is written. The notification row is inserted first,
     * because the mail rows store its generated ID. Mail rows come from the JSONArray in
     * "mailIDs", one per address, and only when sendMail is true.
     */
    public void addCustomerNotification(long customerID, Map data){
    	DataObject dobj = new WritableDataObject();
    	try{
	    	boolean sendMail = (Boolean)data.get("sendMail");
	    	boolean isThresholdEnabled = (Boolean)data.get("isThresholdEnabled");
	    	String mailContent = (data.get("notificationMessage")!=null)?(String)data.get("notificationMessage"):"";
	    	Row row = new Row("CustomerLicenseNotification");
	    	row.set("CUSTOMERID", customerID);
	    	row.set("IS_THRESHOLD_ENABLED", isThresholdEnabled);
    		row.set("USAGE_THRESHOLD", (int)(Integer)data.get("thresholdValue"));
    		row.set("SEND_MAIL", sendMail);
    		row.set("MAIL_CONTENT", mailContent);
    		dobj.addRow(row);
    		dobj = DataAccess.add(dobj);
    		if(dobj != null && sendMail){
    			DataObject obj = new WritableDataObject();
    			long notificationID = Long.valueOf(dobj.getFirstValue("CustomerLicenseNotification", "ID")+"");
	    		JSONArray mailIDs = (JSONArray)data.get("mailIDs");
	    		for(int i = 0; i<mailIDs.length(); i++){
	    			String email = mailIDs.getString(i);
	    			Row r = new Row("LicenseNotificationMail");
	    			r.set("NOTIFICATION_ID", notificationID);
	    			r.set("EMAILID", email);
	    			obj.addRow(r);
	    		}
	    		DataAccess.add(obj);
    		}
    	} catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Issues one UpdateQuery per element, matched on customer id and element name. An element with
     * no existing row is not inserted, because the update matches nothing. Elements missing from
     * data keep their stored counts. The in-memory counts are set only after every update has run
     * without throwing.
     */
    public void updateCustomerLicenseAllocation(long customerID, Map data){
    	ConcurrentHashMap<String, Integer> customerMap = new ConcurrentHashMap<String, Integer>();
    	try{
	    	for(Object element: data.keySet()){
	    		String elementType = (String)element;
	    		int allocationCount = (Integer)data.get(elementType);
	    		customerMap.put(elementType, allocationCount);
	    		Criteria crit1 = new Criteria(new Column("CustomerLicenseAllocation","CUSTOMERID"), customerID, QueryConstants.EQUAL);
	    		Criteria crit2 = new Criteria(new Column("CustomerLicenseAllocation","ELEMENT"), (String)elementType, QueryConstants.EQUAL);
	    		crit1 = crit1.and(crit2);
	    		UpdateQuery updateQuery = new UpdateQueryImpl("CustomerLicenseAllocation");
	    		updateQuery.setCriteria(crit1);
	    		updateQuery.setUpdateColumn("ALLOCATION_COUNT", allocationCount);
	    		DataAccess.update(updateQuery);
	    	}
	    	MSPAllocatedLicenseQueryUtil.getInstance().setDeviceAllocationCount(customerID, customerMap);
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Overwrites the notification settings on the customer's row, then reads the row back to get
     * its ID. All mail rows for that ID are deleted and, when sendMail is true, recreated from
     * "mailIDs", so the stored address list always matches the latest input. Any exception is
     * printed, which can leave the mail rows deleted but not recreated.
     */
    public void updateCustomerNotification(long customerID, Map data){
    	try{
	    	boolean sendMail = (Boolean)data.get("sendMail");
	    	boolean isThresholdEnabled = (Boolean)data.get("isThresholdEnabled");
	    	String mailContent = (data.get("notificationMessage")!=null)?(String)data.get("notificationMessage"):"";
    		Criteria crit = new Criteria(new Column("CustomerLicenseNotification", "CUSTOMERID"), (long)customerID, QueryConstants.EQUAL);
    		UpdateQuery updateQuery = new UpdateQueryImpl("CustomerLicenseNotification");
            updateQuery.setCriteria(crit);
            updateQuery.setUpdateColumn("IS_THRESHOLD_ENABLED", isThresholdEnabled);
            updateQuery.setUpdateColumn("USAGE_THRESHOLD", (int)(Integer)data.get("thresholdValue"));
            updateQuery.setUpdateColumn("SEND_MAIL", sendMail);
            updateQuery.setUpdateColumn("MAIL_CONTENT", mailContent);
            DataAccess.update(updateQuery);
            
            DataObject dobj = DataAccess.get("CustomerLicenseNotification", new Criteria(new Column("CustomerLicenseNotification", "CUSTOMERID"), customerID, QueryConstants.EQUAL));
            long notificationID = Long.valueOf(dobj.getFirstValue("CustomerLicenseNotification", "ID")+"");
            DataAccess.delete("LicenseNotificationMail", new Criteria(new Column("LicenseNotificationMail", "NOTIFICATION_ID"), notificationID, QueryConstants.EQUAL));
            if(sendMail){
            	DataObject obj = new WritableDataObject();
	            JSONArray mailIDs = (JSONArray)data.get("mailIDs");
	    		for(int i = 0; i<mailIDs.length(); i++){
	    			String email = mailIDs.getString(i);
	    			Row r = new Row("LicenseNotificationMail");
	    			r.set("NOTIFICATION_ID", notificationID);
	    			r.set("EMAILID", email);
	    			obj.addRow(r);
	    		}
	    		DataAccess.add(obj);
            }
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Updates the contact fields by id, then brings the allocation and notification rows in line
     * with the two flags, then refreshes caches and pushes details to probes on an MSP central.
     * Returns false only when a DataAccessException reaches this method. The helper methods catch
     * their own exceptions, so their failures still return true.
     */
    public boolean updateCustomerDetails(long cusId, Hashtable dataHt, boolean isAllocationEnabled, Map allocationCount, boolean isNotificationEnabled, Map notificationDetails) throws DataAccessException{
    	
    	try{
    		Criteria condition=new Criteria(new Column("CustomerInfo","CUSTOMERID"), cusId,QueryConstants.EQUAL);
    		UpdateQuery updateQuery = new UpdateQueryImpl("CustomerInfo");
    		updateQuery.setCriteria(condition);
    		updateQuery.setUpdateColumn("CUSTOMERNAME", dataHt.get("CustomerName"));
            updateQuery.setUpdateColumn("ORGANISATION", dataHt.get("Organisation"));
            updateQuery.setUpdateColumn("CONTACTPERSON", dataHt.get("ContactPerson"));
            updateQuery.setUpdateColumn("CONTACTEMAIL", dataHt.get("ContactEmail"));
            if(dataHt.get("phoneNumber")!=null)
            	updateQuery.setUpdateColumn("PHONENUMBER", dataHt.get("phoneNumber"));
            if(dataHt.get("mobileNumber")!=null)
            	updateQuery.setUpdateColumn("MOBILENUMBER", dataHt.get("mobileNumber"));
            updateQuery.setUpdateColumn("IS_ALLOCATION_ENABLED", isAllocationEnabled);
            updateQuery.setUpdateColumn("IS_NOTIFICATION_ENABLED", isNotificationEnabled);
            DataAccess.update(updateQuery);
            // With allocation enabled, rows are added when the customer has none, otherwise
            // updated. With allocation disabled on the central server, the cached counts are
            // cleared before the rows are deleted. On other servers, allocation rows are left
            // unchanged.
            if(NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral && isAllocationEnabled){
            	DataObject obj = DataAccess.get("CustomerLicenseAllocation", new Criteria(new Column("CustomerLicenseAllocation","CUSTOMERID"), cusId,QueryConstants.EQUAL));
        		if(obj.isEmpty())
        			addCustomerLicenseAllocation(cusId, allocationCount);
        		else
        			updateCustomerLicenseAllocation(cusId, allocationCount);
            }
            else if(NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral){
            	MSPAllocatedLicenseQueryUtil.getInstance().removeDeviceAllocationCount(cusId);
            	MSPAllocatedLicenseQueryUtil.getInstance().removeDeviceUsageCount(cusId);
            	DataAccess.delete("CustomerLicenseAllocation", new Criteria(new Column("CustomerLicenseAllocation","CUSTOMERID"), cusId,QueryConstants.EQUAL));
            }
            // The disabling branch deletes the mail rows before the notification row, because the
            // mail rows are found by the notification ID read from that row.
            if(isNotificationEnabled){
        		DataObject obj = DataAccess.get("CustomerLicenseNotification", new Criteria(new Column("CustomerLicenseNotification","CUSTOMERID"), cusId,QueryConstants.EQUAL));
        		if(obj.isEmpty())
        			addCustomerNotification(cusId, notificationDetails);
        		else
        			updateCustomerNotification(cusId, notificationDetails);
            }
            else{
            	DataObject obj = DataAccess.get("CustomerLicenseNotification", new Criteria(new Column("CustomerLicenseNotification","CUSTOMERID"), cusId,QueryConstants.EQUAL));
        		if(!obj.isEmpty()){
        			DataAccess.delete("LicenseNotificationMail", new Criteria(new Column("LicenseNotificationMail","NOTIFICATION_ID"),obj.getFirstValue("CustomerLicenseNotification", "ID"),QueryConstants.EQUAL));
            		DataAccess.delete("CustomerLicenseNotification", new Criteria(new Column("CustomerLicenseNotification","CUSTOMERID"), cusId,QueryConstants.EQUAL));
        		}
            }
            OpmeeHandler.getInstance().reInitializeCache();
            if(NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral){
            	MSPAllocatedLicenseQueryUtil.getInstance().initializeCustomerLicenseCache();
            	MSPAllocatedLicenseQueryUtil.getInstance().sendDetailsToProbes(cusId);
            }
            return true;
        }catch(DataAccessException e1){
          e1.printStackTrace();
          return false;  
        }
    	
    }
    
    /**
     * Sets only IS_ALLOCATION_ENABLED. Unlike updateCustomerDetails, the else branch runs whenever
     * the central, non-RMM, enabled condition fails, including on servers that are not central. It
     * also deletes the customer's notification and mail rows, so turning allocation off also
     * removes the notification settings. The cache rebuild and the probe push run in every case
     * that does not throw.
     */
    public boolean updateElementAllocation(long cusId, boolean isAllocationEnabled, Map allocationCount){
    	try{
    		Criteria condition = new Criteria(new Column("CustomerInfo","CUSTOMERID"), cusId,QueryConstants.EQUAL);
    		UpdateQuery updateQuery = new UpdateQueryImpl("CustomerInfo");
    		updateQuery.setCriteria(condition);
    		updateQuery.setUpdateColumn("IS_ALLOCATION_ENABLED", isAllocationEnabled);
    		DataAccess.update(updateQuery);
    		if(NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral && isAllocationEnabled){
    			DataObject obj = DataAccess.get("CustomerLicenseAllocation", new Criteria(new Column("CustomerLicenseAllocation","CUSTOMERID"), cusId,QueryConstants.EQUAL));
        		if(obj.isEmpty())
        			addCustomerLicenseAllocation(cusId, allocationCount);
        		else
        			updateCustomerLicenseAllocation(cusId, allocationCount);
    		}
    		else{
    			DataAccess.delete("CustomerLicenseAllocation", new Criteria(new Column("CustomerLicenseAllocation","CUSTOMERID"), cusId,QueryConstants.EQUAL));
    			DataObject obj = DataAccess.get("CustomerLicenseNotification", new Criteria(new Column("CustomerLicenseNotification","CUSTOMERID"), cusId,QueryConstants.EQUAL));
        		if(!obj.isEmpty()){
        			DataAccess.delete("LicenseNotificationMail", new Criteria(new Column("LicenseNotificationMail","NOTIFICATION_ID"),obj.getFirstValue("CustomerLicenseNotification", "ID"),QueryConstants.EQUAL));
            		DataAccess.delete("CustomerLicenseNotification", new Criteria(new Column("CustomerLicenseNotification","CUSTOMERID"), cusId,QueryConstants.EQUAL));
        		}
    		}
    		MSPAllocatedLicenseQueryUtil.getInstance().initializeCustomerLicenseCache();
    		MSPAllocatedLicenseQueryUtil.getInstance().sendDetailsToProbes(cusId);
    	}catch(Exception ex){
    		ex.printStackTrace();
    		return false;
    	}
    	return true;
    }
    
    /**
     * The result always has "isAllocationEnabled". When it is true, the per-element counts from
     * the license cache for the given element are merged in.
     */
    public Map getElementAllocation(long cusId, String element){
    	Map allocationDetails = new HashMap();
    	boolean isAllocationEnabled = MSPAllocatedLicenseQueryUtil.getInstance().isAllocationEnabledForCustomer(cusId);
    	allocationDetails.put("isAllocationEnabled", isAllocationEnabled);
    	if(isAllocationEnabled)
    		allocationDetails.putAll(MSPAllocatedLicenseQueryUtil.getInstance().getElementCountForCustomer(cusId, element));
    	return allocationDetails;
    }
    
    /**
     * Returns one Properties per customer-to-probe link, with customerId, customerName, probeId
     * and probeName. A customer with two probes appears twice, and customers with no probes do not
     * appear, because both joins are inner joins. Errors are printed and rethrown.
     */
    public List<Properties> getAllCustomersAndProbes() throws Exception{
    	List<Properties> properties=new ArrayList<Properties>();
    	try{
    		String query="Select ci.CUSTOMERID,ci.CUSTOMERNAME,ri.STARTID,ri.NAME FROM customerinfo ci JOIN CustomerToRegionalServerMap cmap ON cmap.CUSTOMERID=ci.CUSTOMERID JOIN RegionalServerInfo ri ON ri.STARTID=cmap.REGIONALSERVERID";
    		PreparedStatement statement=null;
    		ResultSet resultSet=null;
    		try{
    			statement=ConnectionPool.getInstance().prepareStatement(query);
    			resultSet=statement.executeQuery();
    			while(resultSet.next()){
    				Properties customerProps = new Properties();
                    customerProps.setProperty("customerId",resultSet.getLong(1)+"");
                    customerProps.setProperty("customerName",resultSet.getString(2));
                    customerProps.setProperty("probeId",resultSet.getLong(3)+"");
                    customerProps.setProperty("probeName",resultSet.getString(4));
                    properties.add(customerProps);
    			}
    		}catch(Exception e){
    			e.printStackTrace();
    			throw e;
    		}finally{
    			if(resultSet!=null){
    				try{
    					resultSet.close();
    					statement.close();
    				}catch(Exception e){
    					e.printStackTrace();
    				}
    			}
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    		throw e;
    	}
    	return properties;
    }
    
    /**
     * Lists the customers the current user may see. Each entry holds CustomerID (a Long),
     * CustomerName, ProbeCount and, on an MSP central that is not RMM central, element counts and
     * the allocation flag. Because CustomerID and the other non-string values are stored with put,
     * getProperty returns null for them; read them with get.
     */
    public List<Properties> getCustomerList() throws Exception {
    	List<Properties> customerInfo = new ArrayList<Properties>();
    	long userId = APIUtil.getInstance().getUserId();
    	DataObject customer = null;
    	boolean check = false;
        try {
        	Criteria condition=new Criteria(new Column("UsertoCustomerMap","USERID"), userId,QueryConstants.EQUAL);
        	customer=DataAccess.get("UsertoCustomerMap",condition);
        	if(customer != null){
            	Row row = customer.getRow("UsertoCustomerMap");
            	// Only the first mapping row is checked. A CUSTOMERID of -1 switches to listing
            	// every customer. Any other value, or no row at all, switches to the join on the
            	// user's mappings below.
            	if(Long.valueOf(row.get("CUSTOMERID")+"")==-1)
            		check = true;
            }
        } catch (Exception ex) {
			ex.printStackTrace();
		}
        if(check){
        	try{
	        	customer=DataAccess.get("CustomerInfo",(Criteria) null);
	        	for(final Iterator<Row> it = customer.getRows("CustomerInfo"); it.hasNext();){
	        		Row row =it.next();
	        		Properties customerProps = new Properties();
	        		long customerID = Long.valueOf(row.get("CUSTOMERID")+"");
	                customerProps.put("CustomerID",customerID);
	                customerProps.put("CustomerName",(String)row.get("CUSTOMERNAME"));
	                customerProps.put("ProbeCount",OpmeeHandler.getInstance().getProbeList(String.valueOf(customerID)).size());
	                if(NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral){
	                	customerProps.put("elementDetails",MSPAllocatedLicenseQueryUtil.getInstance().getAllElementCountForCustomer(customerID));
	                	customerProps.put("isAllocationEnabled",MSPAllocatedLicenseQueryUtil.getInstance().isAllocationEnabledForCustomer(customerID));
	                }
	                customerInfo.add(customerProps);
	            }
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        else{
        	// The user id is a long, concatenated into the SQL text, so each user yields a
        	// separate statement text registered with relapi.
        	String q = "Select ci.CUSTOMERID,ci.CUSTOMERNAME from CustomerInfo ci INNER JOIN UsertoCustomerMap ucm ON ucm.CUSTOMERID=ci.CUSTOMERID AND ucm.USERID="+userId;
    		int stmtID = NmsUtil.relapi.getPreparedStatementID(q);
            PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(stmtID);
            ResultSet rs = null;
            try {
            	PreparedStatement prepareStmt = ps.getPreparedStatement();
                rs = NmsUtil.relapi.executeQuery(prepareStmt);
                while(rs.next()){
                	Properties customerProps = new Properties();
                	long customerID = rs.getLong(1);
                	customerProps.put("CustomerID",customerID);
                    customerProps.put("CustomerName",rs.getString(2));
                    customerProps.put("ProbeCount",OpmeeHandler.getInstance().getProbeList(String.valueOf(customerID)).size());
                    if(NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral){
                    	customerProps.put("elementDetails",MSPAllocatedLicenseQueryUtil.getInstance().getAllElementCountForCustomer(customerID));
                    	customerProps.put("isAllocationEnabled",MSPAllocatedLicenseQueryUtil.getInstance().isAllocationEnabledForCustomer(customerID));
                    }
                    customerInfo.add(customerProps);
                }
    		} catch (Exception e) {
            	e.printStackTrace();
        	} finally {
	            try {
	                if (rs != null) {
	                    rs.close();
	                }
	            } catch(Exception ex) { }
	            NmsUtil.relapi.returnPreparedStatement(ps);
        	}
        }
        return customerInfo;
    }

    /**
     * Returns one entry per visible customer. Each entry holds CustomerID and CustomerName as
     * strings, plus ProbeInfo, a list of its Region objects with their status. The same -1 mapping
     * rule as getCustomerList chooses between all customers and the user's mapped ones. The LEFT
     * JOIN keeps customers with no Region rows, and these come out with an empty ProbeInfo. Output
     * order follows HashMap iteration, not the SQL row order.
     */
    public List<Properties> getCustomerNames(){
    	List<Properties> customerInfo = new ArrayList<Properties>();
    	
    	long userId = APIUtil.getInstance().getUserId();
    	DataObject customer = null;
    	boolean check = false;
        try {
        	Criteria condition=new Criteria(new Column("UsertoCustomerMap","USERID"), userId,QueryConstants.EQUAL);
        	customer=DataAccess.get("UsertoCustomerMap",condition);
        	if(customer != null){
            	Row row = customer.getRow("UsertoCustomerMap");
            	if(Long.valueOf(row.get("CUSTOMERID")+"")==-1)
            		check = true;
            }
        } catch (Exception ex) {
			ex.printStackTrace();
		}
        
        String q;
        if(check)
    		q = "Select ci.CUSTOMERID,ci.CUSTOMERNAME,mo.PROBEID,mo.NAME,mo.DISPLAYNAME from CustomerInfo ci LEFT JOIN ManagedObject mo on mo.SITEID=ci.CUSTOMERID and mo.TYPE = 'Region';";
        else
        	q = "Select ci.CUSTOMERID,ci.CUSTOMERNAME,mo.PROBEID,mo.NAME,mo.DISPLAYNAME from CustomerInfo ci INNER JOIN UsertoCustomerMap ucm ON ucm.CUSTOMERID=ci.CUSTOMERID AND ucm.USERID="+userId+" LEFT JOIN ManagedObject mo on mo.SITEID=ci.CUSTOMERID and mo.TYPE = 'Region';";
        int stmtID = NmsUtil.relapi.getPreparedStatementID(q);
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(stmtID);
        ResultSet rs = null;
        try {
            PreparedStatement prepareStmt = ps.getPreparedStatement();
            rs = NmsUtil.relapi.executeQuery(prepareStmt);
            HashMap<Long, Properties> customersById = new HashMap<Long, Properties>();
            while(rs.next()){
            	Long customerID = rs.getLong(1);
            	String regionId = rs.getString(3);
        		String probeName = rs.getString(4);
        		String probeDisplayName = rs.getString(5);
            	Properties customerProps = customersById.get(customerID);
            	// A fresh list is built for every row but is used only when the customer is new.
            	// For later rows of the same customer, it is replaced by the list already stored,
            	// so all probes of a customer go into one list.
            	List<Properties> probeList = new ArrayList<Properties>();
            	if(customerProps == null){
            		customerProps = new Properties();
            		customerProps.put("CustomerID", customerID+"");
            		customerProps.put("CustomerName", rs.getString(2));
            		customerProps.put("ProbeInfo", probeList);
            		customerProps.put("CustomerStatus", false);
            		customerProps.put("isProbeInstalled", false);
            		customersById.put(customerID, customerProps);
            	}
            	else{
            		probeList = (ArrayList)customerProps.get("ProbeInfo");
            	}
            	// A row is treated as a probe only when both region id and name are non-empty.
            	// This filters out the all-null columns that the LEFT JOIN produces for customers
            	// without probes.
            	if(regionId != null && probeName != null && !regionId.isEmpty() && !probeName.isEmpty()){
            		Properties probeProps = new Properties();
            		probeProps.put("RegionID", regionId);
            		probeProps.put("ProbeName", probeName);
            		probeProps.put("ProbeDisplayName", probeDisplayName);
            		int state = MSPUtil.getInstance().getProbeState(probeName);
            		boolean probeStatus = false;
            		String probeStatusMsg = "Probe is down";
            		// The code maps state 5 to ProbeStatus true and "Probe is running", and state
            		// 7 to "Probe is down" being replaced by "Probe not installed". Every state
            		// other than 7 marks the customer as isProbeInstalled.
            		if(state == 5){
            			probeStatus = true;
            			probeStatusMsg = "Probe is running";
            			customerProps.put("isProbeInstalled", true);
            		}
            		else if(state == 7){
            			probeStatusMsg = "Probe not installed";
            		}
            		else{
            			customerProps.put("isProbeInstalled", true);
            		}
            		probeProps.put("ProbeStatus", probeStatus);
            		probeProps.put("ProbeStatusMsg", probeStatusMsg);
            		boolean isWindows = OpmeeHandler.getInstance().isWindowsProbe(probeName);
            		probeProps.put("isWindows", isWindows);
            		// CustomerStatus starts false and becomes true once any probe of the customer
            		// has status true. Later probes that are down do not reset it.
            		if(probeStatus)
            			customerProps.put("CustomerStatus", probeStatus);
                	probeList.add(probeProps);
                }
            }
    		for(Map.Entry<Long, Properties> entry: customersById.entrySet()){
    			customerInfo.add(entry.getValue());
    		}
        } catch (Exception e) {
        	e.printStackTrace();
		} finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch(Exception ex) { }
            NmsUtil.relapi.returnPreparedStatement(ps);
    	}
        return customerInfo;
    }
    
    /**
     * The optional fields become empty strings when unset, because Properties rejects null values.
     */
    public Properties getCustomerInfo(long cusId)
    {
        // Looks up one customer by numeric id and returns null when no row matches or a
        // DataAccessException occurs. Its keys match the name-based overload, with phoneNumber and
        // mobileNumber added.
        Properties customerProps = null;
        DataObject customer = null;

        Criteria condition=new Criteria(new Column("CustomerInfo","CUSTOMERID"), cusId,QueryConstants.EQUAL);
        try {
            customer=DataAccess.get("CustomerInfo",condition);
            Row row = (customer != null) ? customer.getRow("CustomerInfo") : null;
            if(row != null)
            {
                customerProps = new Properties();
                customerProps.put("CustomerID",row.get("CUSTOMERID")+"");
                customerProps.put("CustomerName",(String)row.get("CUSTOMERNAME"));
                customerProps.put("Organisation",(row.get("ORGANISATION")!=null)?row.get("ORGANISATION")+"":"");
                customerProps.put("ContactPerson",(row.get("CONTACTPERSON")!=null)?row.get("CONTACTPERSON")+"":"");
                customerProps.put("ContactEmail",(row.get("CONTACTEMAIL")!=null)?row.get("CONTACTEMAIL")+"":"");
                customerProps.put("phoneNumber",(row.get("PHONENUMBER")!=null)?row.get("PHONENUMBER")+"":"");
				customerProps.put("mobileNumber",(row.get("MOBILENUMBER")!=null)?row.get("MOBILENUMBER")+"":"");
            }
        } catch (DataAccessException e1) {
            e1.printStackTrace();
        }

        return customerProps;
    }
    
    public Map getCustomerDetails(long cusId){
    	Map cusMap = new HashMap<String, Object>();
        // getCustomerInfo returns null when the lookup fails, and then no customer fields are
        // added.
        Properties customerInfo = getCustomerInfo(cusId);
        if(customerInfo != null)
            cusMap.putAll(customerInfo);
        // License data is added only on an MSP central that is not RMM central. Allocation counts
        // are merged even when allocation is disabled, and notification details only when
        // notification is enabled. Keys from these maps can overwrite customer fields that share a
        // name.
        if(NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral){
        	boolean isAllocationEnabled = MSPAllocatedLicenseQueryUtil.getInstance().isAllocationEnabledForCustomer(cusId);
        	cusMap.put("isAllocationEnabled", isAllocationEnabled);
        	cusMap.putAll(MSPAllocatedLicenseQueryUtil.getInstance().getElementCountForCustomer(cusId, null));
        	boolean isNotificationEnabled = MSPAllocatedLicenseQueryUtil.getInstance().isNotificationEnabledForCustomer(cusId);
        	cusMap.put("isNotificationEnabled", isNotificationEnabled);
        	if(isNotificationEnabled){
        		cusMap.putAll(MSPAllocatedLicenseQueryUtil.getInstance().getNotificationDetailsForCustomer(cusId));
        	}
        }
        return cusMap;
    }
    
    /**
     * Takes comma-separated ids, e.g. "3,7", and deletes each customer in turn. For each id: every
     * linked probe goes through RegionalServerHandler as "PRIMARY", then the link rows, then the
     * CustomerInfo row, then the caches and the files under Customers/<id>. Returns false on a
     * DataAccessException, after the earlier ids are already gone. A non-numeric id throws
     * NumberFormatException out of the method.
     */
    public boolean deleteCustomerDetails(String customerId)
    {
    	String []custId = customerId.split(",");
    	try{
    		// get all probes of the customer and delete them through the regional server handler
    		for(String cusId : custId){
    			long cus_Id = Long.parseLong(cusId);
    			// The probe names are read before the link rows are deleted below, because the
    			// query finds them through those links.
    			String q = "Select rsi.NAME from CustomerToRegionalServerMap crs INNER JOIN RegionalServerInfo rsi ON crs.CUSTOMERID="+cus_Id+" AND rsi.STARTID=crs.REGIONALSERVERID";
	    		int stmtID = NmsUtil.relapi.getPreparedStatementID(q);
	            PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(stmtID);
	            ResultSet rs = null;
	            try {
	            	PreparedStatement prepareStmt = ps.getPreparedStatement();
	                rs = NmsUtil.relapi.executeQuery(prepareStmt);
	                while(rs.next()){
	                	String probeName = rs.getString(1);
	                	RegionalServerHandler.getInstance().deleteRegionalServer(probeName,"PRIMARY");
	                }
	    		} catch (Exception e) {
	            	e.printStackTrace();
	        	} finally {
		            try {
		                if (rs != null) {
		                    rs.close();
		                }
		            } catch(Exception ex) { }
		            NmsUtil.relapi.returnPreparedStatement(ps);
	        	}
	            // Link rows are deleted only after the probe loop, and a failure inside that loop
	            // is printed without skipping this deletion.
	            Criteria condition=new Criteria(new Column("CustomerToRegionalServerMap","CUSTOMERID"), cus_Id,QueryConstants.EQUAL);
	    		DataAccess.delete(condition);
	    		
	    		condition=new Criteria(new Column("CustomerInfo","CUSTOMERID"), cus_Id,QueryConstants.EQUAL);
	    		DataAccess.delete(condition);
	    		
	    		if(NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral)
		    		MSPAllocatedLicenseQueryUtil.getInstance().initializeCustomerLicenseCache();
		    	MSPUtil.getInstance().removeCustomerFromCache(cus_Id);
		    	OpmeeHandler.getInstance().reInitializeCache();
		    	try{
	        		File customerDir = new File(PureUtils.rootDir + File.separator +"Customers"+File.separator+cus_Id);
	        		File[] entries = customerDir.listFiles();
	        		// Only the files directly in the folder are deleted, and the folder is removed
	        		// afterwards. File.delete fails on a folder that still has entries, so a
	        		// subfolder would keep it. If the folder is absent, listFiles returns null and
	        		// the resulting exception is caught here.
	        		for(File currentFile: entries){
	        			currentFile.delete();
	        		}
	        		customerDir.delete();
	        	}
	        	catch(Exception e){
	        		e.printStackTrace();
	        	}
    		}
    		
    	}catch(DataAccessException e1){
            e1.printStackTrace();
            return false;
        }
    	return true;
    }

    /**
     * Lists the customer's probes ordered by STARTID, each with ProbeID, ProbeName and
     * ProbeDisplayName. The display name comes from a LEFT JOIN on ManagedObject by name, so a
     * probe without a matching object has no display name. Errors are printed and the probes read
     * so far are returned.
     */
    public List<Properties> getProbeListForCustomer(long cusId){
    	List<Properties> probeList = new ArrayList<Properties>();
    	String q = "select rsi.STARTID,rsi.NAME,mo.DISPLAYNAME from RegionalServerInfo rsi LEFT JOIN ManagedObject mo ON rsi.NAME=mo.NAME INNER JOIN CustomerToRegionalServerMap crs ON rsi.STARTID=crs.REGIONALSERVERID AND crs.CUSTOMERID="+cusId+" order by rsi.STARTID";
    	int stmtID = NmsUtil.relapi.getPreparedStatementID(q);
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(stmtID);
        ResultSet rs = null;
        try {
        	PreparedStatement prepareStmt = ps.getPreparedStatement();
            rs = NmsUtil.relapi.executeQuery(prepareStmt);
            while(rs.next()){
            	Properties p = new Properties();
            	p.setProperty("ProbeID", rs.getLong(1)+"");
            	p.setProperty("ProbeName", rs.getString(2));
            	p.setProperty("ProbeDisplayName", rs.getString(3));
            	probeList.add(p);
            }
		} catch (Exception e) {
        	e.printStackTrace();
    	} finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch(Exception ex) { }
            NmsUtil.relapi.returnPreparedStatement(ps);
    	}
    	return probeList;
    }

    /**
     * Maps each of the customer's probe STARTIDs, as Long keys, to the probe name. The customer id
     * is spliced into the SQL as a long. An error leaves the map partly filled.
     */
    public HashMap getProbeIdVsNameForCustomer(long cusId){
    	String q = "select rsi.STARTID,rsi.NAME from RegionalServerInfo rsi INNER JOIN CustomerToRegionalServerMap crs ON rsi.STARTID=crs.REGIONALSERVERID AND crs.CUSTOMERID="+cusId+" order by rsi.STARTID";
    	int stmtID = NmsUtil.relapi.getPreparedStatementID(q);
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(stmtID);
        HashMap probObj = new HashMap();
        ResultSet rs = null;
        try {
        	PreparedStatement prepareStmt = ps.getPreparedStatement();
            rs = NmsUtil.relapi.executeQuery(prepareStmt);
            while(rs.next()){
            	probObj.put(rs.getLong(1), rs.getString(2));
            }
		} catch (Exception e) {
        	e.printStackTrace();
    	} finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch(Exception ex) { }
            NmsUtil.relapi.returnPreparedStatement(ps);
    	}
    	return probObj;
    }
    
    /**
     * Builds a comma-separated list of probe STARTIDs, e.g. "101,102". When the user's first
     * mapping row has CUSTOMERID -1, every regional server is listed; otherwise only probes of the
     * user's mapped customers are. No probes, or an error, give an empty string.
     */
    public String getProbeListForUser(long userId){
    	DataObject customer = null;
    	boolean check = false;
    	String q = null;
    	try {
        	Criteria condition=new Criteria(new Column("UsertoCustomerMap","USERID"), userId,QueryConstants.EQUAL);
        	customer=DataAccess.get("UsertoCustomerMap",condition);
        	if(customer != null){
            	Row row = customer.getFirstRow("UsertoCustomerMap");
            	if(Long.valueOf(row.get("CUSTOMERID")+"")==-1)
            		check = true;
            }
        } catch (Exception ex) {
			ex.printStackTrace();
		}
    	
    	if(check){
    		q = "select STARTID from RegionalServerInfo";
    	}
    	else{
    		q = "Select rsi.STARTID from CustomerToRegionalServerMap crs INNER JOIN RegionalServerInfo rsi ON rsi.STARTID=crs.REGIONALSERVERID INNER JOIN usertocustomermap ucm ON crs.CUSTOMERID = ucm.CUSTOMERID AND ucm.USERID = "+userId;
    	}
    	String probeList = "";
    	int stmtID = NmsUtil.relapi.getPreparedStatementID(q);
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(stmtID);
        ResultSet rs = null;
        try {
        	PreparedStatement prepareStmt = ps.getPreparedStatement();
            rs = NmsUtil.relapi.executeQuery(prepareStmt);
            while(rs.next()){
            	// A comma is added only once the string is non-empty, so the list has no leading
            	// comma.
            	if(!probeList.equals(""))
            		probeList += ",";
            	probeList += rs.getString(1);
            }
		} catch (Exception e) {
        	e.printStackTrace();
    	} finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch(Exception ex) { }
            NmsUtil.relapi.returnPreparedStatement(ps);
    	}
    	return probeList;
    }
    
    /**
     * Returns true when any of the user's mapping rows is -1 (all customers) or equals custId. No
     * rows, or an exception, gives false.
     */
    public boolean isAuthorizedUser(long userId, long custId){
    	DataObject obj = null;
    	boolean isAuthorized = false;
    	try {
    		Criteria condition=new Criteria(new Column("UsertoCustomerMap","USERID"), userId,QueryConstants.EQUAL);
    		obj=DataAccess.get("UsertoCustomerMap",condition);
    		if(!obj.isEmpty()){
    			Iterator<Row> itr = obj.getRows("UsertoCustomerMap");
    			while(itr.hasNext()){
    				Row r = itr.next();
    				long customerId = (Long)r.get("CUSTOMERID");
    				if(customerId == -1 || custId == customerId){
    					isAuthorized = true;
    					break;
    				}
    			}
    		}
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	} 
    	return isAuthorized;
    }
    
    /**
     * Returns every CUSTOMERID mapped to the current user, as Longs. This includes -1 when the
     * user has the all-customers mapping, so callers must handle that value.
     */
    public List getCustomerIdList(){
    	DataObject obj = null;
    	List customerIdList = new ArrayList();
    	try {
    		Criteria condition=new Criteria(new Column("UsertoCustomerMap","USERID"), APIUtil.getInstance().getUserId(),QueryConstants.EQUAL);
    		obj=DataAccess.get("UsertoCustomerMap",condition);
    		if(!obj.isEmpty()){
    			Iterator<Row> itr = obj.getRows("UsertoCustomerMap");
    			while(itr.hasNext()){
    				Row r = itr.next();
    				Long customerId = (Long)r.get("CUSTOMERID");
    				customerIdList.add(customerId);
    			}
    		}
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	} 
    	return customerIdList;
    }
    
    /**
     * Uses the default alias "ManagedObject".
     */
    public String getCustomerFilter(){
    	return getCustomerFilter("ManagedObject");
    }
    
    /**
     * Returns an SQL join fragment for a query over managed objects, and an empty string off the
     * MSP central. A null or empty alias falls back to "ManagedObject". With alias "mo", the
     * fragment is " INNER JOIN CustomerInfo on CustomerInfo.CUSTOMERID=mo.SITEID ". Customer-type
     * users also get a join to their UsertoCustomerMap rows, which limits results to their
     * customers. The caller must place the fragment where joins are allowed.
     */
    public String getCustomerFilter(String moAliasName){
    	StringBuffer customerFilter = new StringBuffer();
    	if(!NmsUtil.isMSPCentral){
        	return customerFilter.toString();
        }
        try {
        	moAliasName = moAliasName==null?"ManagedObject":moAliasName;
        	moAliasName = "".equals(moAliasName)?"ManagedObject":moAliasName;
            boolean isCustomerLogin = "Customer".equals(UserUtil.getInstance().getMSPUserType(APIUtil.getInstance().getUserId()));
            customerFilter.append(" INNER JOIN CustomerInfo on CustomerInfo.CUSTOMERID=").append(moAliasName).append(".SITEID ");
            if(isCustomerLogin) {
                customerFilter.append(" INNER JOIN UsertoCustomerMap on UsertoCustomerMap.USERID=").append(APIUtil.getInstance().getUserId()).append(" and UsertoCustomerMap.CUSTOMERID=CustomerInfo.CUSTOMERID ");
            }
        } catch(Exception ex) {
        	ex.printStackTrace();
        }
        return customerFilter.toString();
    }
    
    /**
     * Works like the alias-only overload but also pins CustomerInfo.CUSTOMERID to customerID. An
     * id of -1 returns an empty string and so applies no customer filter. For example, alias "mo"
     * with id 4 joins on mo.SITEID and CustomerInfo.CUSTOMERID=4.
     */
    public String getCustomerFilter(String moAliasName,long customerID){
    	StringBuffer customerFilter = new StringBuffer();
    	if(!NmsUtil.isMSPCentral){
        	return customerFilter.toString();
        }
    	if(customerID==-1){
    		return customerFilter.toString();
    	}
        try {
        	moAliasName = moAliasName==null?"ManagedObject":moAliasName;
        	moAliasName = "".equals(moAliasName)?"ManagedObject":moAliasName;
            boolean isCustomerLogin = "Customer".equals(UserUtil.getInstance().getMSPUserType(APIUtil.getInstance().getUserId()));
            customerFilter.append(" INNER JOIN CustomerInfo on CustomerInfo.CUSTOMERID=").append(moAliasName).append(".SITEID and CustomerInfo.CUSTOMERID=").append(customerID).append(" ");
            if(isCustomerLogin) {
                customerFilter.append(" INNER JOIN UsertoCustomerMap on UsertoCustomerMap.USERID=").append(APIUtil.getInstance().getUserId()).append(" and UsertoCustomerMap.CUSTOMERID=CustomerInfo.CUSTOMERID ");
            }
        } catch(Exception ex) {
        	ex.printStackTrace();
        }
        return customerFilter.toString();
    }
    
    /**
     * Passes -1 as moid, which makes the full method look up the id by object name if it inserts a
     * row.
     */
    public void updateSelectedCustomer(String moName,long customerID, long probeID,String update) throws DataAccessException{
    	this.updateSelectedCustomer(moName, customerID, probeID, update, -1);
    }
    
    /**
     * Records which customer and probe an object is grouped under. A customerID of zero or less
     * does nothing. When update is "true" and a row exists for moName, that row is rewritten only
     * if the customer or probe differs, and the method returns. Otherwise a new row is inserted;
     * this also happens when update is not "true", even if a row exists.
     */
    public void updateSelectedCustomer(String moName,long customerID, long probeID,String update, long moid)throws DataAccessException{
    	if (customerID <= 0) {
    		return;
    	}
        DataObject dObj = null;
    	if("true".equalsIgnoreCase(update)){
	        dObj =  DataAccess.get("MSPGroupedInfo", new Criteria(new Column("MSPGroupedInfo","MONAME"), moName,QueryConstants.EQUAL));
	        if(dObj!=null){
	            Row cxRow = dObj.getRow("MSPGroupedInfo");
	            if(cxRow != null){
		            // Both ids are unboxed from the stored row. A null CUSTOMERID or PROBEID there
		            // would throw out of the method.
		            if(((Long)cxRow.get("CUSTOMERID")).longValue() != customerID || ((Long)cxRow.get("PROBEID")).longValue() != probeID){
		            	cxRow.set("CUSTOMERID", customerID);
		            	cxRow.set("PROBEID", probeID);
		            	dObj.updateRow(cxRow);
		            	DataAccess.update(dObj);
		            }
		            // Returns whether or not the values changed, so an existing row stops the
		            // insert below.
		            return;
	            }
	        }
        }
        dObj =new WritableDataObject();
        if(moid == -1){
        	moid = MODBUtil.getInstance().getIdForMOName(moName);
        }
        Row cxRow = new Row("MSPGroupedInfo");
        cxRow.set("MOID", moid);
        cxRow.set("MONAME", moName);
        cxRow.set("CUSTOMERID", customerID);
        cxRow.set("PROBEID", probeID);
        dObj.addRow(cxRow);
        DataAccess.add(dObj);
    }
    
    /**
     * Returns the grouped customer id for the object as a string, or "-1" when no row exists.
     */
    public String getSelectedCustomer(String moName) throws DataAccessException{
    	DataObject dObj =  DataAccess.get("MSPGroupedInfo", new Criteria(new Column("MSPGroupedInfo","MONAME"), moName,QueryConstants.EQUAL));
        if(dObj!=null){
            Row cxRow = dObj.getRow("MSPGroupedInfo");
            if(cxRow == null)
            	return "-1";
            return cxRow.get("CUSTOMERID").toString();
        }
        return "-1";
    }
    
    /**
     * Returns the grouped probe id as a string, with "-1" meaning no row, as in
     * getSelectedCustomer.
     */
    public String getSelProbeForCustomer(String moName) throws DataAccessException{
    	DataObject dObj =  DataAccess.get("MSPGroupedInfo", new Criteria(new Column("MSPGroupedInfo","MONAME"), moName,QueryConstants.EQUAL));
        if(dObj!=null){
            Row cxRow = dObj.getRow("MSPGroupedInfo");
            if(cxRow == null)
            	return "-1";
            return cxRow.get("PROBEID").toString();
        }
        return "-1";
    }
    
    /**
     * Checks that every named device belongs to the customer and probe, either through the SITEID
     * and PROBEID on ManagedObject or through a matching MSPGroupedInfo row. It counts the
     * matching ManagedObject rows and compares that count with the list size. For example, 3 names
     * with 2 matches gives false. A name listed twice, or one with no ManagedObject row, keeps the
     * count below the size.
     */
    public boolean isSameCustomer(List<String> deviceList, long customerID, long probeId) throws DataAccessException{
    	SelectQuery sq = new SelectQueryImpl(new Table("ManagedObject"));
    	sq.addSelectColumn(new Column("ManagedObject","*"));
    	sq.addJoin(new Join("ManagedObject", "MSPGroupedInfo", new String[]{"NAME"}, new String[]{"MONAME"}, Join.LEFT_JOIN));
    	Criteria criteria = new Criteria(new Column("ManagedObject","NAME"), deviceList.toArray(), QueryConstants.IN);
    	Criteria criteria1 = new Criteria(new Column("ManagedObject","SITEID"),customerID,QueryConstants.EQUAL).and(new Criteria(new Column("ManagedObject","PROBEID"), probeId, QueryConstants.EQUAL));
    	Criteria criteria2 = new Criteria(new Column("MSPGroupedInfo","CUSTOMERID"), customerID, QueryConstants.EQUAL).and(new Criteria(new Column("MSPGroupedInfo","PROBEID"), probeId, QueryConstants.EQUAL));
    	criteria = criteria.and(criteria1.or(criteria2));
    	sq.setCriteria(criteria);
    	DataObject countDO = DataAccess.get(sq);
    	int count = countDO.size("ManagedObject");
    	if(count == deviceList.size()){
    		return true;
    	}
    	else{
    		return false;
    	}
    }
    
}
