/* Stand-in for the host's request-security wrapper: wraps the servlet request and stores uploaded bodies in temp files. */
package com.adventnet.iam.security;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class SecurityRequestWrapper extends HttpServletRequestWrapper
{
	private SecurityRequestWrapper(HttpServletRequest request)
	{
		super(request);
	}

	public static SecurityRequestWrapper getInstance(HttpServletRequest request)
	{
		return request instanceof SecurityRequestWrapper ? (SecurityRequestWrapper) request : new SecurityRequestWrapper(request);
	}

	// The request body as a temp file
	public UploadedFileItem getStreamContentAsFile() throws IOException
	{
		File file = File.createTempFile("upload", ".tmp");
		file.deleteOnExit();
		try (InputStream in = getInputStream())
		{
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return new UploadedFileItem(null, getHeader("FILENAME"), getContentType(), file);
	}

	public List<UploadedFileItem> getMultipartFiles() throws IOException, ServletException
	{
		List<UploadedFileItem> items = new ArrayList<>();
		for (Part part : getParts())
		{
			if (part.getSubmittedFileName() == null)
			{
				continue;
			}
			File file = File.createTempFile("upload", ".tmp");
			file.deleteOnExit();
			try (InputStream in = part.getInputStream())
			{
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			items.add(new UploadedFileItem(part.getName(), part.getSubmittedFileName(), part.getContentType(), file));
		}
		return items;
	}

	// A request parameter holding XML, parsed; null when absent
	public Element getXMLParameter(String name) throws Exception
	{
		String value = getParameter(name);
		if (value == null || value.isEmpty())
		{
			return null;
		}
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(value))).getDocumentElement();
	}
}
