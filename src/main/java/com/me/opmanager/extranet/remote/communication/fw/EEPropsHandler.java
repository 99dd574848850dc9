/*
 * Keeps per-probe string properties from the EEAdditionalProps table in a static map, loaded once
 * when the class is first used. Each key is the probe name and property name joined by a comma,
 * and callers pick the property by an int ID that getPropKeyName turns into the stored name.
 * Writes and deletes change both the map and the table, while getProperty reads only the map.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class EEPropsHandler {
   // Cache keyed by "probeName,propName"
   private static ConcurrentHashMap<String, String> eePropsMaps = new ConcurrentHashMap();
   private static final String TABLE_NAME = "EEAdditionalProps";
   private static final String PROBE_NAME_COL = "PROBENAME";
   private static final String PROP_NAME_COL = "PROPNAME";
   private static final String PROP_VAL_COL = "PROPVAL";
   public static final String CENTRAL = "Central";
   /**
    * IDs accepted by getPropKeyName; any other int maps to the empty name.
    */
   public static final int PROBE_KEY = 1;
   public static final int TIME_DIFF = 2;
   public static final int CENTRAL_DB_NAME = 3;

   static {
      // Runs once at class initialisation; if the query throws, the exception is only printed and
      // the map starts empty.
      loadEEProps();
   }

   private static void loadEEProps() {
      try {
         SelectQuery sq = new SelectQueryImpl(new Table("EEAdditionalProps"));
         sq.addSelectColumn(new Column("EEAdditionalProps", "*"));
         com.adventnet.persistence.DataObject dObj = DataAccess.get(sq);
         if (dObj != null && !dObj.isEmpty()) {
            Iterator itr = dObj.getRows("EEAdditionalProps");

            while(itr.hasNext()) {
               Row row = (Row)itr.next();
               eePropsMaps.put((String)row.get("PROBENAME") + "," + (String)row.get("PROPNAME"), (String)row.get("PROPVAL"));
            }
         }

         OpManagerLogger.DISTOUT.log("Loaded ::  eeProps = " + eePropsMaps, 4);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Maps 1, 2 and 3 to "probeKey", "timeDiff" and "centralDBName"; any other ID gives "", never
    * null.
    */
   private static String getPropKeyName(int propKeyId) {
      String propKey = "";
      switch(propKeyId) {
         case PROBE_KEY:
            propKey = "probeKey";
            break;
         case TIME_DIFF:
            propKey = "timeDiff";
            break;
         case CENTRAL_DB_NAME:
            propKey = "centralDBName";
            break;
         default:
            propKey = "";
      }

      return propKey;
   }

   /**
    * The map is written before the table, so if the database call throws, the map holds the new
    * value while the table keeps the old. A null value, or a null or empty probe name, changes
    * nothing.
    */
   public static void updateProperty(String probeName, int propKeyId, String propVal) {
      String propKey = getPropKeyName(propKeyId);

      try {
         if (propVal == null || propKey == null) {
            return;
         }

         if (probeName != null && !"".equals(probeName)) {
            eePropsMaps.put(probeName + "," + propKey, propVal);
            SelectQuery sq = new SelectQueryImpl(new Table("EEAdditionalProps"));
            sq.addSelectColumn(new Column("EEAdditionalProps", "*"));
            sq.setCriteria((new Criteria(new Column("EEAdditionalProps", "PROBENAME"), probeName, QueryConstants.EQUAL)).and(new Criteria(new Column("EEAdditionalProps", "PROPNAME"), propKey, QueryConstants.EQUAL)));
            com.adventnet.persistence.DataObject dObj = DataAccess.get(sq);
            if (!dObj.isEmpty()) {
               Row row = dObj.getRow("EEAdditionalProps");
               // Only the first matching row is compared and changed; an equal value skips the
               // database write.
               if (propVal.equals((String)row.get("PROPVAL"))) {
                  return;
               }

               row.set("PROPVAL", propVal);
               dObj.updateRow(row);
               DataAccess.update(dObj);
            } else {
               dObj = new WritableDataObject();
               Row row = new Row("EEAdditionalProps");
               row.set("PROBENAME", probeName);
               row.set("PROPNAME", propKey);
               row.set("PROPVAL", propVal);
               dObj.addRow(row);
               DataAccess.add(dObj);
            }

            return;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * The table row goes first; if that delete throws, the map entry stays.
    */
   public static void deleteProperty(String probeName, int propKeyId) {
      String propKey = getPropKeyName(propKeyId);

      try {
         if (propKey == null) {
            return;
         }

         if (probeName != null && !"".equals(probeName)) {
            Criteria crit = (new Criteria(new Column("EEAdditionalProps", "PROBENAME"), probeName, QueryConstants.EQUAL)).and(new Criteria(new Column("EEAdditionalProps", "PROPNAME"), propKey, QueryConstants.EQUAL));
            DataAccess.delete(crit);
            eePropsMaps.remove(probeName + "," + propKey);
            return;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * The prefix includes the comma, so deleting "P1" drops "P1,timeDiff" but not "P10,timeDiff".
    * The whole table is then reread, and any exception is swallowed without a trace.
    */
   public static void deleteProperty(String probeName) {
      try {
         Criteria crit = new Criteria(new Column("EEAdditionalProps", "PROBENAME"), probeName, QueryConstants.EQUAL);
         DataAccess.delete(crit);
         String keyPrefix = probeName + ",";
         eePropsMaps.keySet().removeIf(key -> key.startsWith(keyPrefix));
         loadEEProps();
      } catch (Exception e) {
      }

   }

   /**
    * Reads only the map: probe "P1" with TIME_DIFF looks up "P1,timeDiff", and a missing entry or
    * an empty probe name gives "".
    */
   public static String getProperty(String probeName, int propKeyId) {
      String propKey = getPropKeyName(propKeyId);
      if (propKey == null) {
         return "";
      } else if (probeName != null && !"".equals(probeName)) {
         return eePropsMaps.get(probeName + "," + propKey) == null ? "" : eePropsMaps.get(probeName + "," + propKey);
      } else {
         return "";
      }
   }

   /**
    * Returns the live map itself, so a caller's changes alter what getProperty answers.
    */
   public static ConcurrentHashMap<String, String> getEEProps() {
      return eePropsMaps;
   }
}
