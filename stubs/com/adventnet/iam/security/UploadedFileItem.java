/* Stand-in for the host's uploaded-file record: a request body or multipart file stored on disk. */
package com.adventnet.iam.security;

import java.io.File;

public class UploadedFileItem
{
	private final String fieldName;
	private final String fileName;
	private final String contentType;
	private final File file;

	public UploadedFileItem(String fieldName, String fileName, String contentType, File file)
	{
		this.fieldName = fieldName;
		this.fileName = fileName;
		this.contentType = contentType;
		this.file = file;
	}

	public String getFieldName()
	{
		return fieldName;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getRequestContentType()
	{
		return contentType;
	}

	public File getUploadedFile()
	{
		return file;
	}
}
