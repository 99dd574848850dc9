/*
 * Serializable holder for one acknowledgement status. It is built either for a data record, with
 * entity details, request type, creation time and notification type, or for a file with its probe,
 * in which case the creation time is taken at construction. Setters return the object so calls can
 * be chained. getValues turns the fields into an insert row for a named table, and EEACKUtil keeps
 * these objects in the value maps it writes to its file-backed buffer.
 */
package com.me.opmanager.itomee.fw.ack;

import java.io.Serializable;

public class EEDataRequestStatusCache implements Serializable {

	private String dataID;
	private int status;
	private String description;
	private String fileName;
	private String entityID;
	private String entityType;
	private String requestType;
	private long dataCreatedTime;
	private long dataProcessedTime;
	private int notificationType;
	/**
	 * Starts as the empty string, so objects from the first constructor carry "" rather than null
	 * unless setProbeName is called.
	 */
	private String probeName = "";

	public EEDataRequestStatusCache(String dataID, int status, String entityID, String entityType, String requestType, long dataCreatedTime, int notificationType) {
		this.dataID = dataID;
		this.status = status;
		this.entityID = entityID;
		this.entityType = entityType;
		this.requestType = requestType;
		this.dataCreatedTime = dataCreatedTime;
		this.notificationType = notificationType;
	}

	public EEDataRequestStatusCache(String probeName, String fileName, int status) {
		this.probeName = probeName;
		this.fileName = fileName;
		this.status = status;
		this.dataCreatedTime = System.currentTimeMillis();
	}

	public EEDataRequestStatusCache setStatus(int status) {
		this.status = status;
		return this;
	}

	public EEDataRequestStatusCache setDescription(String description) {
		this.description = description;
		return this;
	}

	public EEDataRequestStatusCache setFileName(String fileName) {
		this.fileName = fileName;
		return this;
	}

	public EEDataRequestStatusCache setDataProcessedTime(long dataProcessedTime) {
		this.dataProcessedTime = dataProcessedTime;
		return this;
	}
	
	public EEDataRequestStatusCache setProbeName(String probeName) {
		this.probeName = probeName;
		return this;
	}

	public String getDataID() {
		return dataID;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Returns "" when unset; getValues reads the raw field, so a row can still carry null here and
	 * for the file name.
	 */
	public String getDescription() {
		return description == null ? "" : description;
	}

	public String getFileName() {
		return fileName == null ? "" : fileName;
	}

	public String getEntityID() {
		return entityID;
	}

	public String getEntityType() {
		return entityType;
	}

	public String getRequestType() {
		return requestType;
	}

	public String getProbeName() {
		return probeName;
	}

	public long getDataCreatedTime() {
		return dataCreatedTime;
	}

	public int getNotificationType() {
		return notificationType;
	}

	public long getDataProcessedTime() {
		return dataProcessedTime;
	}

	/**
	 * The value order must match the column array EEACKConstants gives for the same table, because
	 * EEACKUtil inserts these values against those columns. A name not listed here yields null.
	 */
	public Object[] getValues(String tableName) {
		switch (tableName) {
		case "EEDTStatus":
			return new Object[] { dataID, status, notificationType, entityID, entityType, requestType, dataCreatedTime, fileName };
		case "EERFTStatus":
			return new Object[] { fileName, status, dataCreatedTime, probeName };
		case "EEDTAudit":
			return new Object[] { dataID, probeName, status, notificationType, entityID, entityType, requestType, dataCreatedTime, dataProcessedTime };
		case "EEDTFailures":
			return new Object[] { dataID, probeName, status, notificationType, entityID, entityType, requestType, dataCreatedTime, dataProcessedTime, description };
		}
		return null;
	}

	@Override
	public String toString() {
		return dataID;
	}
}
