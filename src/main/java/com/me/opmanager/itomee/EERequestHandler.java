/*
 * Forwards an incoming servlet request from the central server to a probe server and relays the
 * probe's answer back to the caller. multiProbeRequestHandler is the entry point: when eeProbeID
 * is "-1" for an allowed API, it finds which probes hold the requested values and forwards once
 * per probe, or hands alarm requests for probe -1 to a local alarm handler; otherwise it forwards
 * once. eeProbeRequestHandler looks up the probe's URL and auth key, builds the headers and the
 * query string through getQueryParams, and sends a GET, a form POST or a multipart POST. Each of
 * those send paths opens its connection through getHTTPConnection. In multi-probe mode, connection
 * failures and successful bodies are only logged, and one summary message is written after the
 * loop.
 */
package com.me.opmanager.itomee;

import HTTPClient.Codecs;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.HttpOutputStream;
import HTTPClient.NVPair;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.api.APIError;
import com.adventnet.me.opmanager.server.api.APIServletRequestWrapper;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.handler.AlarmApiHandler;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.UserCacheUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.remote.services.noc.RegionalServerHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Lazily created singleton; request data travels only through method arguments, so the shared
 * instance holds nothing per request beyond the helper eeUtil.
 */
public class EERequestHandler {

	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static EERequestHandler handle = null;

	/**
	 * Helper used to parse multi-probe parameters and to rewrite a request per probe; one instance
	 * is shared by every caller of the singleton.
	 */
	EERequestUtil eeUtil = new EERequestUtil();
	/*
	 * parameters whose values are read as XML through the SecurityRequestWrapper
	 */
	private static List<String> keysWhichUsedSecurityRequestWrapper = Arrays.asList("matchCriteriaXML", "rearmCriteriaXML");

	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public synchronized static EERequestHandler getInstance() {
		if (handle == null) {
			handle = new EERequestHandler();
		}
		return handle;
	}

	/**
	 * Private so that instances come only from getInstance.
	 */
	private EERequestHandler() {

	}

	/**
	 * This method returns the URL of probe through the Regional web server
	 *
	 * @param probeID
	 * @return
	 */
	private String getProbeURLByProbeID(long probeID) {
		return RegionalServerHandler.getInstance().getProbeURL(probeID);
	}

	private String getProbeAuthKeyByProbeID(long probeID) {
		// Looks up the probe's NAME in its probe map and returns the auth key held for that name;
		// that key is later sent as a header and also used to encrypt the user ID.
		HashMap probeDetails = OpmeeHandler.getInstance().getProbeMapByProbeID(probeID + "");
		String probeName = probeDetails.get("NAME").toString();
		return ProbeAuthenticationHandler.getInstance().getAuthKeyForRegion(probeName);
	}

	/**
	 * The request will be forwarded to the particular probe based on the probe ID
	 *
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void multiProbeRequestHandler(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Interface-group users are refused outright while scalability mode is on, before any
		// forwarding is attempted.
		Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
		if (intfGrpLoginID != null && EEFrameworkUtil.isOPMEEScalabilityMode) {
			APIError.unAuthorizedAccess(request, response);
			return;
		}

		// Only eeProbeID of -1 together with an API that eeUtil allows takes the fan-out path; any
		// other request goes straight to a single probe.
		if("-1".equals(request.getParameter("eeProbeID")) && eeUtil.isAllowedAPIS(request)){  //multi probe request for an allowed API
			String probeId = "";
			Map<String, String> paramMap = eeUtil.getParam(request);
			String paramValue = paramMap.get("paramValue");
			String moduleType = paramMap.get("moduleType");
			// Maps each probe ID to the parameter values that belong to it; for example, an alarm
			// lookup whose values are found on probes 3 and 7 yields two entries, so
			// multiProbeResponse becomes true.
			Map<String,String> probeIdWithParams  = eeUtil.getProbeIDWithParams(paramValue,moduleType);
			boolean multiProbeResponse = probeIdWithParams.size()>1;						//If the required parameter values matches in multiple probes for multi probe, multiProbeResponse flag is set
			for (Map.Entry<String, String> set : probeIdWithParams.entrySet()) {
				probeId = set.getKey();
				String allValues=set.getValue();
				// Each iteration builds a wrapped request carrying only this probe's values, and
				// eeProbeID is replaced so the forwarding call targets this probe.
				APIServletRequestWrapper request1 = this.eeUtil.setParam(request, probeId, allValues , moduleType);
				request1.removeParameter("eeProbeID");
				request1.setParameter("eeProbeID", probeId);
				// For alarms, a probe ID of -1 is served locally by AlarmApiHandler instead of an
				// HTTP call; the multiProbe parameter tells it whether other probes were also
				// involved.
				if(moduleType.equals("alarm") && "-1".equals(probeId)){
					request1.setParameter("multiProbe",String.valueOf(multiProbeResponse));
					AlarmApiHandler handler = new AlarmApiHandler();
					handler.processRequest(request1, response);
				}else{
					// In multi-probe mode, connection failures and successful probe bodies are
					// only logged, so repeated calls do not write several bodies to the same
					// response.
					eeProbeRequestHandler(request1, response, multiProbeResponse);
				}
				OpManagerLogger.DISTOUT.log("EEREQUESTHANDLER :: multiProbeRequestHandler :: Request forwarded to the probe  "+probeId+" with param values "+allValues,3);
			}
			// With several probes involved, one generic message is returned; with no match for an
			// alarm lookup, a not-found error naming the requested value is returned. With exactly
			// one match, the probe's own response was already written inside the loop.
			if (multiProbeResponse) {
				String msg = NmsUtil.GetString("webclient.multiprobe.operation");
				response.setContentType("application/json");
				response.getOutputStream().write(new JSONObject().put("result", new JSONObject().put("message", msg)).toString().getBytes());
			} else if (moduleType.equals("alarm") && probeIdWithParams.size() == 0) {
				String msg = MessageFormat.format(NmsUtil.GetString("webclient.api.alarmdetails.notfound"), paramValue);
				response.setContentType("application/json");
				response.getOutputStream().write(new JSONObject().put("error", new JSONObject().put("message", msg)).toString().getBytes());
			}
		} else {
			// Requests outside the fan-out path are forwarded unchanged, and any failure is
			// reported to the caller.
			eeProbeRequestHandler(request, response, false);
		}
	}

	/**
	 * @param request 
	 * @param response
	 * @param multiProbeResponse
	 * @throws Exception
	 * @Description This method sends the request to probe server
	 */
	public void eeProbeRequestHandler(HttpServletRequest request, HttpServletResponse response, boolean multiProbeResponse) throws Exception {
		// eeProbeID must be a numeric string, since Long.valueOf below throws on a null or
		// non-numeric value before any connection is made.
		String probeId = request.getParameter("eeProbeID");
		UserCacheUtil.getInstance();
		String probeAuthKey = getProbeAuthKeyByProbeID(Long.valueOf(probeId));
		HttpServletRequest req = request;
		String uri = req.getRequestURI();
		// The probe base URL is prefixed to the incoming request URI, so the same path is
		// requested on the probe.
		uri = getProbeURLByProbeID(Long.valueOf(probeId)) + uri;
		String proxyHost = null;
		int proxyPort = 0;
		String queryString = req.getQueryString();
		String localeSetInHeader = req.getHeader("Accept-Language");
		// Defaults the forwarded locale to en-us when the caller sent no Accept-Language header.
		if(localeSetInHeader == null){
			localeSetInHeader = "en-us";
		}
		long userID;
		String probeURL = getProbeURLByProbeID(Long.valueOf(probeId));
		// Session users are identified by their principal name; API-key callers by the user ID
		// cached under their apiKey.
		if (req.getUserPrincipal() != null) {
			userID = MickeyLiteUtil.getUserId(req.getUserPrincipal().getName());
		} else {
			OpManagerAPICache apicache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("apicache", req.getParameter("apiKey"));
			userID = apicache.getUserId();
		}
		String sessionID = String.valueOf(req.getSession().getId());
		// The Base64 form of the probe auth key is the key used to encrypt the user ID sent in the
		// userId header.
		String key = new String(Base64.getEncoder().encode(probeAuthKey.getBytes()));
		String encryptedUserID = ITOMSecurityUtil.getInstance().encryptWithKey(key, String.valueOf(userID));
		String intfGroupUser = String.valueOf(GroupUserUtil.getInstance().isIntfGroupUser());
		ITOMSecurityUtil.getInstance();
		NVPair header1 = new NVPair("reqFrm", "CServ");
		NVPair header3 = new NVPair("Accept-Language", localeSetInHeader);
		NVPair header4 = new NVPair("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		NVPair header5 = new NVPair("userId", encryptedUserID);
		NVPair header7 = new NVPair("sellang", APIUtil.getInstance().getUserLocale());
		NVPair header8 = new NVPair("isIntfGroupUser", intfGroupUser + "");
		NVPair authKeyHeader = new NVPair("eeAuthKey", probeAuthKey);
		// Default header set for GET and form POST; the multipart branch replaces it so that the
		// caller's own Content-Type, boundary included, is sent instead of the form-urlencoded
		// one.
		NVPair[] headers = new NVPair[] { header1, header3, header4, header5, header7, header8, authKeyHeader};
		HTTPResponse rsp = null;
		String contentType = req.getContentType();
		APIServletRequestWrapper reqWrapper = new APIServletRequestWrapper(req);
		// apiKey is removed so it is not forwarded; because it is then absent from the parameter
		// map, getAdditionalNVPairFrmQueryString must skip it explicitly in the raw query.
		reqWrapper.removeParameter("apiKey");
		String queryParams = getQueryParams(queryString, reqWrapper, probeId);
		try {
			if ("GET".equals(reqWrapper.getMethod())) {
				// GET carries all parameters in the URL; a form POST sends them as the body, and a
				// multipart POST puts them on the URL.
				rsp = Get((Long)null, uri + "?" + queryParams, (NVPair[]) null, headers, proxyHost, proxyPort);
			} else {
				int contentLength = reqWrapper.getContentLength();
				if (contentType != null && contentType.contains("multipart/form-data")) {
					String boundary = null;
					if (contentType.contains("boundary=")) {
						// Takes everything after boundary= (9 characters) as the boundary; for
						// "multipart/form-data; boundary=XYZ" the result is XYZ.
						boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
					}
					NVPair contentTypeHeader = new NVPair("Content-Type", contentType);
					NVPair contentLengthHeader = new NVPair("Content-Length", String.valueOf(contentLength));
					headers = new NVPair[] { contentTypeHeader, header1, header3, header5, header7, header8, authKeyHeader};
					rsp = PostMultiPartData((Long)null, uri, queryParams, headers, sessionID, reqWrapper, boundary, proxyHost, proxyPort);
				} else {
					rsp = Post((Long)null, uri, queryParams, headers, sessionID, proxyHost, proxyPort);
				}
			}
		} catch (SSLHandshakeException ex) {
			// Each catch chooses a message by failure kind; in multi-probe mode it only logs and
			// returns, since the loop goes on to the other probes and writes a summary. A
			// host-name mismatch in the certificate gets its own message; other handshake failures
			// report a certificate mismatch with the probe URL.
			if (multiProbeResponse) {
				OpManagerLogger.DISTERR.fail("SSL Certificate Mismatch found.  Please update the proper details :: "+OpmeeHandler.getInstance().getProbeDisplayName(Long.valueOf(probeId)), ex);
				return;
			} else if (ex.getMessage().contains("No subject alternative") || ex.getMessage().contains("No name matching")) {
				APIError.probeNotReachable(req, response, MessageFormat.format(NmsUtil.GetString("webclient.opmee.centralcall.hostmismatch"), OpmeeHandler.getInstance().getProbeDisplayName(Long.valueOf(probeId))));
				return;
			}
			APIError.probeNotReachable(req, response, MessageFormat.format(NmsUtil.GetString("webclient.opmee.centralcall.sslmismatch"), probeURL, probeURL));
			return;
		} catch (NoRouteToHostException ex) {
			if (multiProbeResponse) {
				OpManagerLogger.DISTERR.fail("Unable to complete the request.The probe host cannot be reached because of an intervening firewall, or if an intermediate router is down :: "+OpmeeHandler.getInstance().getProbeDisplayName(Long.valueOf(probeId)), ex);
				return;
			} else{
				APIError.probeNotReachable(req, response, NmsUtil.GetString("webclient.opmee.centralcall.noroutetohost"));
				return;
			}
		} catch (UnknownHostException e) {
			if (multiProbeResponse) {
				OpManagerLogger.DISTERR.fail("Unable to resolve the hostname. Please check your DNS settings and ensure probe server is reachable :: "+OpmeeHandler.getInstance().getProbeDisplayName(Long.valueOf(probeId)), e);
				return;

			} else {
				APIError.probeNotReachable(req, response,MessageFormat.format(NmsUtil.GetString("webclient.opmee.centralcall.unknownhost"), probeURL));
				return;
			}

		} catch (Exception ex) {
			OpManagerLogger.DISTERR.fail("EERequestHandler :: Unable to reach probeName : "+OpmeeHandler.getInstance().getProbeDisplayName(probeId)+" probDisplayName "+OpmeeHandler.getInstance().getProbeName(String.valueOf(probeId)), ex);
			if (multiProbeResponse) {
				return;
			}

			APIError.probeNotReachable(req, response, MessageFormat.format(NmsUtil.GetString("webclient.opmee.centralcall.probenotrunning"), probeURL, probeURL));
			return;
		}
		// PostMultiPartData catches its own failures and can return null, which lands here.
		if (rsp == null) {
			if (multiProbeResponse) {
				return;
			} else {
				APIError.genError(req, response);
				return;
			}
		}
		int responseCode = rsp.getStatusCode();
		HttpServletResponse res = response;
		if (responseCode == 200) {
			// A probe that answers with its login page sets the isLoginPage header; that answer is
			// reported as unauthorized instead of being relayed.
			String isLoginPage = rsp.getHeader("isLoginPage");
			if ("true".equals(isLoginPage)) {
				APIError.unAuthorizedAccess(req, res);
				closeResponseStream(rsp);
				return;
			}
			// In multi-probe mode the body is read fully as UTF-8 and logged, not relayed.
			if (multiProbeResponse) {
				String responseData = new String(rsp.getData(), StandardCharsets.UTF_8);
				OpManagerLogger.DISTOUT.log("EEREQUESTHANDLER :: eeProbeRequestHandler :: Multiprobe operation has been initiated. Response for the probe "+OpmeeHandler.getInstance().getProbeName(String.valueOf(probeId))+" :: "+responseData,3);
				closeResponseStream(rsp);
			}
			else{
				String head1 = rsp.getHeader("Content-Type");
				// JSON bodies are copied in one piece with Expires 0; other content is streamed in
				// 1 KB chunks together with any Content-Disposition header, so downloads keep
				// their file name.
				if (head1 != null && head1.indexOf("json") != -1) {
					res.setContentType("application/json");
					res.setDateHeader("Expires", 0);
					res.getOutputStream().write(rsp.getData());
					closeResponseStream(rsp);
				} 
				else {
					int cnt1 = 0;
					BufferedInputStream bis = null;
					BufferedOutputStream bos = null;
					res.setContentType(rsp.getHeader("Content-Type"));
					String contentDispos = rsp.getHeader("Content-Disposition");
					if (contentDispos != null) {
						res.setHeader("Content-Disposition", contentDispos);
					}

					res.setDateHeader("Expires", 5000);

					try {
						bis = new BufferedInputStream(rsp.getInputStream());
						bos = new BufferedOutputStream(res.getOutputStream());
						byte[] buffer = new byte[1024];

						int bytesRead;
						// Copies until read returns -1 or 0, counting the bytes in cnt1.
						while ((bytesRead = bis.read(buffer)) > 0) {
							bos.write(buffer, 0, bytesRead);
							cnt1 += bytesRead;
						}

						bos.flush();
						// bos is set to null after a successful flush, so the finally block closes
						// the servlet output stream only when the copy failed.
						bos = null;
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (bis != null) {
							bis.close();
						}

						if (bos != null) {
							bos.close();
						}

					}
					closeResponseStream(rsp);
				}
			}
		} else if (responseCode == 400) {
			// A 400 from the probe gets a bad-request message naming the probe URL, and this
			// happens in multi-probe mode too.
			APIError.probeNotReachable(req, response, MessageFormat.format(NmsUtil.GetString("webclient.opmee.centralcall.badrequest"), probeURL, probeURL));
			return;
		} else {
			// Every other status code is logged with the probe's names and reported as a failed
			// probe request.
			OpManagerLogger.DISTERR.fail("EERequestHandler :: Unable to reach probeName : "+OpmeeHandler.getInstance().getProbeDisplayName(probeId)+" probDisplayName "+OpmeeHandler.getInstance().getProbeName(String.valueOf(probeId))+" response code : "+responseCode, null);
			APIError.probeRequestFailed(req, res);
			closeResponseStream(rsp);
		}
	}

	/**
	 * @param queryString
	 * @param reqWrapper
	 * @param probeId
	 * @return String - query parameters
	 * @throws Exception
	 */
	private String getQueryParams(String queryString, APIServletRequestWrapper reqWrapper, String probeId) throws Exception{
		// Builds a form-encoded string from the wrapper's parameters in map order, then appends
		// raw query pairs the map lacks. Example: a=[1,2] and b=[x] give a=1&a=2&b=x.
		Map paramMap = reqWrapper.getParameterMap();
		StringBuffer qbuf = new StringBuffer();
		if (paramMap != null && paramMap.size() > 0) {
			Iterator iter = paramMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				String key = (String) entry.getKey();
				/* XML parameters are read through the Security Request Wrapper
				 * and sent on as their string form
				 */
				if (keysWhichUsedSecurityRequestWrapper.contains(key)) {
					// XML criteria parameters are re-serialized from the parsed element; when no
					// element is found, the key is sent with an empty value.
					String value = "";
					SecurityRequestWrapper secureRequest = SecurityRequestWrapper.getInstance(reqWrapper);
					Element element = secureRequest.getXMLParameter(key);
					if (element != null) {
						value = XmlUtil.xmlToString(element);
					}
					qbuf.append(URLEncoder.encode(key, StandardCharsets.UTF_8.toString()) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8.toString()) + "&");
					continue;
				}
				String[] values = (String[]) entry.getValue();
				// A null value array still sends the key, as key=.
				if (values == null) {
					qbuf.append(URLEncoder.encode(key, StandardCharsets.UTF_8.toString()) + "=" + URLEncoder.encode("", StandardCharsets.UTF_8.toString()) + "&");
					continue;
				}
				for (int i = 0; i < values.length; i++) {
					String paramValue = values[i];
					qbuf.append(URLEncoder.encode(key, StandardCharsets.UTF_8.toString()) + "=" + URLEncoder.encode(paramValue, StandardCharsets.UTF_8.toString()) + "&");
				}
			}
			// Drops the trailing & left by the last pair.
			qbuf.setLength(qbuf.length() - 1);
		}
		NVPair[] additionalParams = this.getAdditionalNVPairFrmQueryString(queryString, paramMap);
		if (additionalParams != null) {
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < additionalParams.length; ++j) {
				sb.append(URLEncoder.encode(additionalParams[j].getName(), StandardCharsets.UTF_8.toString()) + "=" + URLEncoder.encode(additionalParams[j].getValue(), StandardCharsets.UTF_8.toString()) + "&");
			}
			// The extra pairs are joined to the map's pairs with a separating &, and each extra
			// pair is followed by its own &.
			qbuf.append("&");
			qbuf.append(sb.toString());
		}
		return qbuf.toString();
	}

	private void closeResponseStream(HTTPResponse rsp) {
		try {
			// Closes the probe response stream and prints any failure instead of throwing, so the
			// response already written is unaffected.
			rsp.getInputStream().close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *  @param cid
	 *  @param completeURL : URL containing the query parameters
	 * 	@param outStream : output stream of the request body
	 * 	@param headers : headers set for probe communication
	 *  @param context : session id string
	 *  @param proxyHost : proxy hostName configured if any.
	 * 	@param proxyPort: proxy port configured if any.
	 * 	@return  <code>HTTPResponse</code> instance in the case of success
	 *  @exception Exception
	 */
	public HTTPResponse Post(Long cid, String completeURL, HttpOutputStream outStream, NVPair[] headers, String context, String proxyHost, int proxyPort) throws Exception {
		HTTPConnection conn = getHTTPConnection(completeURL, proxyHost, proxyPort);
		HTTPResponse rsp = null;
		conn.setContext(context);
		String baseURL = completeURL;
		String query = "";
		int index = completeURL.indexOf("?");
		if (index != -1) {
			baseURL = completeURL.substring(0, index + 1);
			query = completeURL.substring(index + 1);
		}
		rsp = conn.Post(new URL(baseURL + URLEncoder.encode(query, StandardCharsets.UTF_8.toString())).getFile(), outStream, headers);
		return rsp;
	}

	/**
	 *  @param cid
	 *  @param completeURL : URL containing the query parameters
	 *  @param queryParams : query parameters as string
	 * 	@param headers : headers set for probe communication
	 *  @param context : session id from the incoming request
	 *  @param proxyHost : proxy hostName configured if any.
	 *  @param proxyPort: proxy port configured if any.
	 *  @return  <code>HTTPResponse</code> instance in the case of success
	 *  @exception Exception
	 */

	public HTTPResponse Post(Long cid, String completeURL, String queryParams, NVPair[] headers, String context, String proxyHost, int proxyPort) throws Exception {
		// Uses the same URL handling as the stream variant, but queryParams is sent as the form
		// body.
		HTTPConnection conn = getHTTPConnection(completeURL, proxyHost, proxyPort);
		HTTPResponse rsp = null;
		conn.setContext(context);
		String baseURL = completeURL;
		String query = "";
		int index = completeURL.indexOf("?");
		if (index != -1) {
			baseURL = completeURL.substring(0, index + 1);
			query = completeURL.substring(index + 1);
		}
		rsp = conn.Post(new URL(baseURL + URLEncoder.encode(query, StandardCharsets.UTF_8.toString())).getFile(), queryParams, headers);
		return rsp;
	}

	/**
	 * Starts a POST whose body is an HttpOutputStream, then writes each uploaded file as a
	 * multipart part, followed by the closing boundary; queryParams travel on the URL. Exceptions
	 * are printed and swallowed, so a failure before the post starts returns null.
	 */
	public HTTPResponse PostMultiPartData(Long cid, String completeURL, String queryParams, NVPair[] head, String context, HttpServletRequest req, String boundary, String proxyHost, int proxyPort) {
		HTTPConnection conn = getHTTPConnection(completeURL, proxyHost, proxyPort);
		HTTPResponse rsp = null;
		HttpOutputStream outStream = null;
		PrintWriter writer = null;
		try {
			conn.setContext(context);
			outStream= new HttpOutputStream();
			URL requestURL = new URL(completeURL+ "?" + queryParams);
			// The body is written to outStream after Post returns; the request completes when the
			// writer, and with it outStream, is closed in the finally block.
			rsp = conn.Post(requestURL.getFile(), outStream, head);
			// Parts are written only when the request carries the MULTIPART_FORM_REQUEST attribute
			// and a boundary was parsed; otherwise no body content is written.
			if (req.getAttribute("MULTIPART_FORM_REQUEST") != null && boundary != null) {
				SecurityRequestWrapper securityRequest = SecurityRequestWrapper.getInstance(req);
				List<UploadedFileItem> uploadedFileItems = securityRequest.getMultipartFiles();
				for (UploadedFileItem uploadedFileItem : uploadedFileItems) {
					File uploadedFile = uploadedFileItem.getUploadedFile();
					// Each file gets a new writer over the same outStream; the last one created is
					// the one closed in finally.
					writer = new PrintWriter(new OutputStreamWriter(outStream, StandardCharsets.UTF_8), true);
					this.addFilePart(uploadedFileItem.getFieldName(), uploadedFileItem.getFileName(), uploadedFile, uploadedFileItem.getRequestContentType(), writer, outStream, boundary);
				}
				// Ensures a writer exists for the closing boundary even when no files were
				// uploaded.
				if (writer == null) {
					writer = new PrintWriter(new OutputStreamWriter(outStream, StandardCharsets.UTF_8), true);
				}
				writer.append("\r\n");
				// The final boundary line ends with -- to mark the end of the multipart body.
				writer.append("--" + IAMEncoder.encodeHTMLAttribute(boundary) + "--").append("\r\n");
				writer.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return rsp;
	}

	private void addFilePart(String fieldName, String fileName, File uploadFile, String fileContentType, PrintWriter writer, HttpOutputStream outputStream, String boundary) throws IOException {
		// Writes one part: the boundary line, a Content-Disposition header with the field and file
		// names, the Content-Type header and a blank line go through the writer, then the file
		// bytes go straight to the stream in 4 KB chunks.
		FileInputStream inputStream = null;
		try {
			writer.append("--" + IAMEncoder.encodeHTMLAttribute(boundary)).append("\r\n");
			writer.append("Content-Disposition: form-data; name=\"" + IAMEncoder.encodeHTMLAttribute(fieldName) + "\"; filename=\"" + fileName + "\"").append("\r\n");
			writer.append("Content-Type: " + fileContentType).append("\r\n");
			writer.append("\r\n");
			// Flushing the writer before the raw bytes keeps the text headers ahead of the file
			// content on the shared stream.
			writer.flush();
			inputStream = new FileInputStream(uploadFile);
			byte[] buffer = new byte[4096];
			int bytesRead = -1;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}
			outputStream.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}

	/**
	 * Creates a connection for the URL's host with a 60-second timeout (1000 * 60 ms) and the
	 * given proxy host and port. Any error is printed and null is returned.
	 */
	private HTTPConnection getHTTPConnection(String completeURL, String proxyHost, int proxyPort) {
		URL requestedURL = null;
		HTTPConnection conn = null;
		try {
			requestedURL = new URL(completeURL);
			conn = new HTTPConnection(requestedURL);
			conn.setTimeout(1000 * 60);
			conn.setCurrentProxy(proxyHost, proxyPort);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return conn;
	}

	/**
	 *  @param cid
	 * 	@param completeURL : URL containing the query parameters
	 * 	@param forms : null
	 * 	@param headers : headers to set for probe communication
	 *  @param proxyHost : proxy hostName configured if any.
	 *  @param proxyPort: proxy port configured if any.
	 *  @return  <code>HTTPResponse</code> instance in the case of success
	 *  @exception Exception
	 */

	public HTTPResponse Get(Long cid, String completeURL, NVPair[] forms, NVPair[] headers, String proxyHost, int proxyPort) throws Exception {
		HTTPConnection conn = getHTTPConnection(completeURL, proxyHost, proxyPort);
		// Requests only the path and query of completeURL on the connection's host; forms is
		// passed through unchanged.
		return conn.Get(new URL(completeURL).getFile(), forms, headers);
	}

	private NVPair[] getAdditionalNVPairFrmQueryString(String queryString, Map paramMap) throws Exception {
		// A missing query string yields no extra pairs.
		if (queryString == null) {
			return null;
		} else {
			// Keeps raw query pairs that have both a key and a value. Example: "a=1&b=&c=2&d=1=2"
			// with a in paramMap keeps only c=2, since b has no value and d splits into three
			// pieces.
			String[] qStringArray = queryString.split("&");
			int length = qStringArray != null ? qStringArray.length : -1;
			StringBuffer sb = new StringBuffer();
			boolean appendAnd = false;
			for (int i = 0; i < length; ++i) {
				String tempKV = qStringArray[i];
				if (!tempKV.equals("")) {
					String[] tempKVArray = tempKV.split("=");
					String tempKey = tempKVArray != null && tempKVArray.length == 2 ? tempKVArray[0] : null;
					String tempValue = tempKVArray != null && tempKVArray.length == 2 ? tempKVArray[1] : null;
					if (tempKey != null && !tempKey.equals("") && (tempValue != null && !tempValue.equals(""))) {
						// Keys already in the parameter map were encoded in the main loop, so only
						// query keys absent from it, other than apiKey, are added here, to avoid
						// sending them twice.
						boolean contains = paramMap.get(tempKey) != null || "apiKey".equals(tempKey);
						if (!contains) {
							if (appendAnd) {
								sb.append("&");
							}
							sb.append(tempKV);
							appendAnd = true;
						}
					}
				}
			}
			// Codecs.query2nv turns the kept pairs into name/value pairs; the result is null when
			// none were kept, so the caller appends nothing.
			return appendAnd ? Codecs.query2nv(sb.toString()) : null;
		}
	}
}
