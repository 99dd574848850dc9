/*
 * Builds a DownloadResponse document whose single Element copies the request's attributes, checks
 * that the requested path stays under the server root, then either saves the probe's copy or
 * embeds the server's file, and records "Success" or the error text in the message attribute.
 * Failures never escape: every call returns a DataObject typed as a download request, and one
 * instance is created lazily and shared.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Answers a probe's file download request (module 13): the XML file nocPath + fileName under the
 * central server's root goes back as the first child of the reply's element, which carries the
 * request's attributes for the probe to write it under probePath + destFileName. A local update
 * (localUpdate="true") instead carries the probe's copy of the file, which replaces the central's.
 */
public class NocDownloadHandler
{
	private static NocDownloadHandler handler = null;
	private static final String[] REPLY_ATTRIBUTES = {"fileName", "probePath", "destFileName", "dtdName", "isLicenseDownload", "localUpdate"};

	private NocDownloadHandler()
	{
	}

	public static synchronized NocDownloadHandler getInstance()
	{
		if(handler == null)
		{
			handler = new NocDownloadHandler();
		}
		return handler;
	}

	public DataObject processDownloadRequest(Element request)
	{
		Document doc = XmlParseUtil.createNewDocument();
		Element root = doc.createElement("DownloadResponse");
		doc.appendChild(root);
		Element reply = doc.createElement("Element");
		root.appendChild(reply);
		for(String name : REPLY_ATTRIBUTES)
		{
			// DOM returns an empty string for an absent attribute, so the reply carries every
			// listed name, possibly empty.
			reply.setAttribute(name, request.getAttribute(name));
		}
		String fileName = request.getAttribute("fileName");
		try
		{
			File file = new File(PureUtils.rootDir + request.getAttribute("nocPath") + fileName);
			// Canonical paths resolve "..", so a fileName such as "../../x.xml" that climbs out of
			// the root fails the prefix test; the added separator also rejects a sibling folder
			// whose name merely starts with the root's name.
			if(!file.getCanonicalPath().startsWith(new File(PureUtils.rootDir).getCanonicalPath() + File.separator))
			{
				throw new SecurityException("Requested file is outside the server directory: " + fileName);
			}
			if("true".equals(request.getAttribute("localUpdate")))
			{
				Document saved = XmlParseUtil.createNewDocument();
				saved.appendChild(saved.importNode(XmlParseUtil.getFirstChild(request), true));
				String dtdName = request.getAttribute("dtdName");
				// An empty dtdName is passed as null.
				XmlParseUtil.saveDocument(saved, file, "UTF-8", dtdName.isEmpty() ? null : dtdName);
			}
			else
			{
				Element content = XmlParseUtil.getXmlDocument(file);
				String encoding = content.getOwnerDocument().getXmlEncoding();
				// getXmlEncoding is null when the file's declaration names no encoding, so the
				// reply falls back to UTF-8.
				reply.setAttribute("encoding", encoding == null ? "UTF-8" : encoding);
				// The file's own DTD is filled in only when the request named none.
				if(request.getAttribute("dtdName").isEmpty() && XmlParseUtil.getDTDName(file) != null)
				{
					reply.setAttribute("dtdName", XmlParseUtil.getDTDName(file));
				}
				reply.appendChild(doc.importNode(content, true));
			}
			reply.setAttribute("message", "Success");
		}
		catch(Exception e)
		{
			OpManagerLogger.DISTERR.fail("Unable to answer the download request for " + fileName, e);
			// String.valueOf turns a null exception message into the text "null" rather than
			// failing.
			reply.setAttribute("message", String.valueOf(e.getMessage()));
		}
		DataObject dataObject = DataObjectUtil.getDataObject(root);
		dataObject.setNotificationType(DataTransferID.DOWNLOAD_REQUEST);
		return dataObject;
	}
}
