/* Stand-in for the host's custom field store: reads field definitions and device values from PostgreSQL. */
package com.adventnet.me.opmanager.server.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class CustomFieldsDBUtil
{
	private static final CustomFieldsDBUtil INSTANCE = new CustomFieldsDBUtil();

	private static final String ASSIGNED = "SELECT fmd.ALIASNAME, fmd.FIELDNAME FROM RelationshipTable rt INNER JOIN CustomFieldsDefinition cf ON rt.CUSTOMFIELDID = cf.CUSTOMFIELDID INNER JOIN FieldsMetaData fmd ON fmd.ID = rt.ID WHERE cf.OBJECTTYPE = ?";

	public static CustomFieldsDBUtil getInstance()
	{
		return INSTANCE;
	}

	/* Alias -> {ALIASNAME, FIELDNAME} of the fields assigned to object type 1 (devices) or 2 (interfaces). */
	public Map<String, Properties> getAssignedDeviceCFAsProps(Integer objectType) throws Exception
	{
		Map<String, Properties> fields = new LinkedHashMap<>();
		for (Map<String, Object> row : OpManagerDBUtil.query(ASSIGNED, objectType))
		{
			Properties p = new Properties();
			p.setProperty("ALIASNAME", String.valueOf(row.get("aliasname")));
			p.setProperty("FIELDNAME", String.valueOf(row.get("fieldname")));
			fields.put(p.getProperty("ALIASNAME"), p);
		}
		return fields;
	}

	public List<String> getAssociatedCFAliases(Integer objectType) throws Exception
	{
		return new ArrayList<>(getAssignedDeviceCFAsProps(objectType).keySet());
	}

	/* Assigned fields, each with its value for the object under the alias name (when the object has one). */
	public Map<String, Properties> getCFsForThisDevice(String moName, Integer objectType, String tableName) throws Exception
	{
		Map<String, Properties> fields = getAssignedDeviceCFAsProps(objectType);
		if (tableName == null || !tableName.matches("\\w+"))
		{
			return fields;
		}
		List<Map<String, Object>> rows = OpManagerDBUtil.query("SELECT * FROM " + tableName + " WHERE DEVICENAME = ?", moName);
		if (!rows.isEmpty())
		{
			for (Properties p : fields.values())
			{
				String alias = p.getProperty("ALIASNAME");
				Object value = rows.get(0).get(alias.toLowerCase(Locale.ROOT));
				if (value != null)
				{
					p.setProperty(alias, value.toString());
				}
			}
		}
		return fields;
	}
}
