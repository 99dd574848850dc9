/* Stand-in for the hosting server's alert API and fault manager: keeps one alert per entity in memory; an alert is
   checked out (locked) only when it exists and is not locked. */
package com.adventnet.nms.alertdb;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AlertAPI
{
	private final Map<String, Alert> alerts = new ConcurrentHashMap<>();
	private final Set<String> locked = ConcurrentHashMap.newKeySet();

	public java.util.Collection<Alert> getAlerts()
	{
		return alerts.values();
	}

	public Alert getAlert(String entity)
	{
		return entity == null ? null : alerts.get(entity);
	}

	public Alert checkOutIfAvailable(String entity)
	{
		Alert alert = getAlert(entity);
		return alert != null && locked.add(entity) ? alert : null;
	}

	public void unlock(Alert alert)
	{
		if (alert != null && alert.getEntity() != null)
		{
			locked.remove(alert.getEntity());
		}
	}

	/* Stores the alert as its entity's alert. */
	public void updateAlert(Alert alert, String user, boolean unused1, boolean unused2)
	{
		if (alert.getEntity() != null)
		{
			alerts.put(alert.getEntity(), alert);
		}
	}
}
