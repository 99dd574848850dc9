/* Stand-in for the hosting server's event API: gives each event added an id and logs it, passes each
   through the registered FilterClients, and raises or updates the alert of the event's entity in the AlertAPI (also through
   the filters). A clear event opens no alert. Events are handled as they are added, so the input queue is never full. */
package com.adventnet.nms.eventdb;

import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.severity.SeverityInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventAPI
{
	private static final Logger LOGGER = Logger.getLogger(EventAPI.class.getName());

	private final List<FilterClient> filters = new CopyOnWriteArrayList<>();
	private final AtomicLong ids = new AtomicLong();

	/* Calls the filter's init and adds it to the chain. */
	public void addFilter(FilterClient filter)
	{
		filter.init();
		filters.add(filter);
	}

	public boolean is_inQ_SizeBeyondLimit()
	{
		return false;
	}

	public void addEvent(Event event)
	{
		for (FilterClient f : filters)
		{
			event = filter(f, event);
			if (event == null)
			{
				return;
			}
		}
		event.setUserProperty("id", String.valueOf(ids.incrementAndGet()));
		LOGGER.info("event added: " + event);
		AlertAPI alerts = EventMgr.getFaultMgr();
		String entity = event.getEntity();
		if (alerts == null || entity == null)
		{
			return;
		}
		Alert alert = alerts.getAlert(entity);
		if (alert == null && SeverityInfo.getInstance().isClear(event.getSeverity()))
		{
			return;
		}
		alert = alert == null ? new Alert() : alert;
		alert.setProperties(event.getProperties());
		alert.setEvent(event);
		for (FilterClient f : filters)
		{
			alert = filter(f, alert);
			if (alert == null)
			{
				return;
			}
		}
		alerts.updateAlert(alert, "System", false, false);
	}

	/* A failing filter is logged and passed over. */
	private static <T> T filter(FilterClient f, T item)
	{
		try
		{
			return item instanceof Event ? (T) f.filter((Event) item) : (T) f.filter((Alert) item);
		}
		catch (RuntimeException e)
		{
			LOGGER.log(Level.WARNING, "filter " + f.getClass().getName() + " failed", e);
			return item;
		}
	}
}
