/* Plain stand-in for the host's NCM module API: only lets the project's code run; getUniqueKeys reads the table. */
package com.adventnet.ncm.ncmee;

import com.adventnet.ds.query.Criteria;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class NCMEEUtil
{
	private static final NCMEEUtil INSTANCE = new NCMEEUtil();

	public static NCMEEUtil getInstance()
	{
		return INSTANCE;
	}

	private static void log(Object... call)
	{
		Logger.getLogger(NCMEEUtil.class.getName()).info(Arrays.deepToString(call));
	}

	/* The host's NCM install check: the server root's setting NCM_EE_INSTALLED (not a licence). */
	public boolean isValidInstallation()
	{
		return "true".equals(NmsUtil.getParameter("NCM_EE_INSTALLED"));
	}

	public boolean isValidRMMInstallation()
	{
		return false;
	}

	public boolean isValidOPMMSPInstallation()
	{
		return false;
	}

	public boolean isEnterpriseEdition()
	{
		return false;
	}

	public int getBaseBuildNumber()
	{
		return 0;
	}

	public List<String> getRegionIds()
	{
		return new ArrayList<>();
	}

	public List getObjectsForProbe(String probeName, String tableName, String columnName)
	{
		return new ArrayList();
	}

	/* The column's values in the table's rows. */
	public List getUniqueKeys(String tableName, String columnName) throws Exception
	{
		List keys = new ArrayList();
		Iterator<Row> rows = DataAccess.get(tableName, (Criteria) null).getRows(tableName);
		while (rows.hasNext())
		{
			keys.add(rows.next().get(columnName));
		}
		return keys;
	}

	/* No count is known here. */
	public int getManagedDeviceCountForCustomer(Long[] resourceIds)
	{
		return -1;
	}

	public void addDeviceToProbeMap(String resourceId, String probeName)
	{
		log("addDeviceToProbeMap", resourceId, probeName);
	}

	public void removeDevicesFromProbeMap(Long[] resourceIds)
	{
		log("removeDevicesFromProbeMap", (Object) resourceIds);
	}

	public void updateProbeStatus(String probeName, boolean status)
	{
		log("updateProbeStatus", probeName, status);
	}

	public void setProbeSSLProtocol(boolean enable, String regionId)
	{
		log("setProbeSSLProtocol", enable, regionId);
	}

	public void setCentralSSLProtocol(boolean enable)
	{
		log("setCentralSSLProtocol", enable);
	}

	public static void removeSyncCallID(long syncId)
	{
		log("removeSyncCallID", syncId);
	}
}
