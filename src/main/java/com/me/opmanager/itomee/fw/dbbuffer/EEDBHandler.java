/*
 * Every query is scoped to one buffer name through getCriteria. addData turns a batch Vector into
 * bytes with Java serialization and stores them in DATA. getData(String) reads one batch back by
 * DATA_ID through an ITOMObjectInputStream that is given the expected class names.
 * getTotalDataCount counts the buffer's rows, and deleteData removes one. No connection is held
 * between calls. The calls that reach DataAccess log their failures and return false, null or 0
 * rather than throw; deleteData only logs.
 */
package com.me.opmanager.itomee.fw.dbbuffer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.itomee.fw.ack.EEDataRequestStatusCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * The database fallback of a buffer: batches that cannot be written to their dump file are kept in
 * a table (BUFFER_DATA on a probe, NOC_BUFFER_DATA on the central server) under the dump file's
 * name (DATA_ID), separated by BUFFER_NAME (the priority on a probe, the probe on the central).
 */
public class EEDBHandler
{
	private final String tableName;
	private final String bufferName;

	/**
	 * Instances are made only through createDBHandler.
	 */
	private EEDBHandler(String tableName, String bufferName)
	{
		this.tableName = tableName;
		this.bufferName = bufferName;
	}

	/**
	 * Only args[0], the buffer name, is read; an empty array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static EEDBHandler createDBHandler(String tableName, String[] args)
	{
		return new EEDBHandler(tableName, args[0]);
	}

	public String getTableName()
	{
		return tableName;
	}

	/**
	 * A null dataID selects all of this buffer's rows; otherwise the DATA_ID match is joined with
	 * AND, so one buffer never reads or deletes another buffer's batch of the same name.
	 */
	private Criteria getCriteria(String dataID)
	{
		Criteria criteria = new Criteria(Column.getColumn(tableName, "BUFFER_NAME"), bufferName, QueryConstants.EQUAL);
		return dataID == null ? criteria : criteria.and(new Criteria(Column.getColumn(tableName, "DATA_ID"), dataID, QueryConstants.EQUAL));
	}

	public boolean addData(Vector data, String dataID)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The object stream is closed before the bytes are taken, so its buffered output has
			// been flushed into the array.
			try(ObjectOutputStream out = new ObjectOutputStream(bytes))
			{
				out.writeObject(data);
			}
			Row row = new Row(tableName);
			row.set("BUFFER_NAME", bufferName);
			row.set("DATA_ID", dataID);
			// The blob column is given as a stream over the serialized bytes.
			row.set("DATA", new ByteArrayInputStream(bytes.toByteArray()));
			DataObject dobj = DataAccess.constructDataObject();
			dobj.addRow(row);
			DataAccess.add(dobj);
			return true;
		}
		catch(Exception e)
		{
			OpManagerLogger.DISTERR.fail("Unable to add buffer data " + dataID + " to " + tableName, e);
			return false;
		}
	}

	public Object getData(String dataID)
	{
		try
		{
			// A null row means this buffer has no batch with that DATA_ID, and null is returned.
			Row row = DataAccess.get(tableName, getCriteria(dataID)).getRow(tableName);
			return row == null ? null : getObjectData((InputStream) row.get("DATA"));
		}
		catch(Exception e)
		{
			OpManagerLogger.DISTERR.fail("Unable to read buffer data " + dataID + " from " + tableName, e);
			return null;
		}
	}

	/**
	 * The query for this buffer's batches in dump file order; every batch is selected, since the
	 * caller deletes each batch once it is back in its file.
	 */
	public Object getData(int startIndex, int count)
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		query.setCriteria(getCriteria(null));
		query.addSortColumn(new SortColumn(Column.getColumn(tableName, "DATA_ID"), true));
		return query;
	}

	public long getTotalDataCount()
	{
		try
		{
			// The count comes from loading the buffer's rows and taking their number.
			return DataAccess.get(tableName, getCriteria(null)).size(tableName);
		}
		catch(Exception e)
		{
			OpManagerLogger.DISTERR.fail("Unable to count buffer data in " + tableName, e);
			return 0;
		}
	}

	public void deleteData(String dataID)
	{
		try
		{
			// A failed delete is only logged, so the caller cannot tell that the row may still be
			// there.
			DataAccess.delete(getCriteria(dataID));
		}
		catch(Exception e)
		{
			OpManagerLogger.DISTERR.fail("Unable to delete buffer data " + dataID + " from " + tableName, e);
		}
	}

	public Object getObjectData(InputStream in) throws Exception
	{
		try(ITOMObjectInputStream oin = new ITOMObjectInputStream(in))
		{
			// The stream is given the class names a stored batch holds: Vector, the communication
			// DataObject, Integer, Number and the request status cache.
			oin.setClassName(new String[] {Vector.class.getName(), com.me.opmanager.extranet.remote.communication.fw.DataObject.class.getName(), Integer.class.getName(), Number.class.getName(), EEDataRequestStatusCache.class.getName()});
			return oin.readObject();
		}
	}
}
