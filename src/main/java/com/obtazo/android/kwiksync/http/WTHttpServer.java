/*
 * Runs a NanoHTTPD server as a process-wide singleton that routes each request by URI in serve.
 * The root path returns a UPnP device description, "/home" and "/static/" serve bundled asset
 * pages, and "/map.bat" builds a Windows drive-mapping script. "/dummy" returns an empty page, and
 * any other path goes to dispatchServe. The constructor fills WTServiceHouse's static maps from
 * reflectively loaded registry classes, and dispatchServe reads those maps to pick a
 * RequestHandler. Helpers read a PUT/POST body as UTF-8 and build byte-range responses for files.
 */
package com.obtazo.android.kwiksync.http;

import android.text.TextUtils;

import com.obtazo.android.kwiksync.SSDP.SSDPSerever;
import com.obtazo.android.kwiksync.common.DeviceHelper;
import com.obtazo.android.kwiksync.common.SharedPreferencesManagerHelper;
import com.obtazo.android.kwiksync.common.Utility;
import com.obtazo.android.kwiksync.http.apt.IWTServiceGroup;
import com.obtazo.android.kwiksync.http.apt.IWTServiceRoot;
import com.obtazo.android.kwiksync.http.apt.WTServiceHouse;
import com.obtazo.android.kwiksync.webdav.R;
import com.obtazo.common.BaseApplication;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class WTHttpServer extends NanoHTTPD {
	private static Logger log4j = Logger.getLogger(WTHttpServer.class);

	/**
	 * Asset folder prefix; the home page and every "/static/" path are resolved beneath it.
	 */
	private static final String ASSETS_WEBDAV_CONNECTION_HTML_ROOT = "html_webdav_connection_guide";
	/**
	 * These keys are lowercase because NanoHTTPD stores request header names in lowercase.
	 */
	private static final String CONTENT_LENGTH = "content-length";
	private static final String RANGE = "range";
	private static final String LOCATION = "location";
	private static final int BUFFER_SIZE = 1024;

	/**
	 * Created when the class loads; Integer.getInteger falls back to SSDPSerever.PORT_WF when the
	 * property is missing or not a number.
	 */
	private static WTHttpServer s_inst = new WTHttpServer(Integer.getInteger("kwiksync.http.port", SSDPSerever.PORT_WF));
	public static WTHttpServer getInst(){
		return s_inst;
	}

	/**
	 * Moves the stopped server to another port, for runs where 9752 is taken.
	 */
	public static void setPort(int port) {
		// A running instance is never swapped, so calling this while serving does nothing. A new
		// instance reruns the registry load into the same static maps, overwriting entries with
		// the same keys.
		if (!s_inst.isAlive()) {
			s_inst = new WTHttpServer(port);
		}
	}

	/**
	 * Listens on kwiksync.http.host (127.0.0.1 unless set; a device build sets 0.0.0.0 for the PC)
	 * at kwiksync.http.port (9752 unless set).
	 */
	private WTHttpServer(int port) {
		super(System.getProperty("kwiksync.http.host", "127.0.0.1"), port);

		// Load the generated service registry: root -> groups -> uri-to-handler mappings
		try{
			// The root registry is found by name at run time. If it is missing, the failure is
			// only logged, the maps stay empty, and every dispatched URI answers
			// Function_Not_Exist.
			@SuppressWarnings("unchecked")
			Class<? extends IWTServiceRoot> serviceRootClz = (Class<? extends IWTServiceRoot>) Class.forName("com.obtazo.android.kwiksync.http.apt.WTHttpService$$Group$$Root");
			IWTServiceRoot serviceRoot = serviceRootClz.newInstance();
			serviceRoot.loadInto(WTServiceHouse.servicesIndex);

			// Each group adds its URI-to-handler-class entries; for example, the "deviceInfo"
			// group adds "/deviceInfo" mapped to DeviceInfoService.
			for (Map.Entry<String, Class<? extends IWTServiceGroup>> entry : WTServiceHouse.servicesIndex.entrySet()) {
				Class<? extends IWTServiceGroup> serviceGroupClz = entry.getValue();
				IWTServiceGroup serviceGroup = serviceGroupClz.getConstructor().newInstance();
				serviceGroup.loadInto(WTServiceHouse.servicesMetas);
			}
		}
		catch(Exception e){
			log4j.info("load WTHttpService$$Group$$Root failed" + e.getMessage());
		}
	}

	/**
	 * Returns "" unless the method is PUT or POST and content-length is positive. A non-numeric
	 * content-length throws NumberFormatException, and an IOException leaves the result as "".
	 */
	private String retrieveRequestBody(IHTTPSession session) {
		String content = "";

		if (session != null) {
			Map<String, String> files = new HashMap<>();
			Method method = session.getMethod();
			if (Method.PUT.equals(method) || Method.POST.equals(method)) {
				int contentLength = 0;
				Map<String, String> headers = session.getHeaders();
				if (headers != null && headers.containsKey(CONTENT_LENGTH)) {
					contentLength = Integer.parseInt(headers.get(CONTENT_LENGTH));
				}
				if (contentLength > 0) {
					try {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						InputStream is = session.getInputStream();
						int totalBytesRead = 0;
						// Reads until exactly contentLength bytes are counted, at most BUFFER_SIZE
						// per pass; a 2500-byte body arrives in chunks of at most 1024, 1024 and
						// 452.
						while (totalBytesRead < contentLength) {
							byte[] buf = new byte[Math.min(is.available(), BUFFER_SIZE)];
							int localyRead = is.read(buf);
							bos.write(buf, 0, localyRead);
							totalBytesRead += localyRead;
						}
						// Decoding once after every chunk is collected keeps multi-byte UTF-8
						// characters that straddle chunk boundaries intact.
						content = bos.toString(StandardCharsets.UTF_8.name());
						bos.close();
					} catch (IOException e) {

					}

				}
			}
		}

		return content;

	}

	/**
	 * Looks in the services map first, then builds the handler class registered for the URI in
	 * servicesMetas through its no-argument constructor.
	 */
	public Response dispatchServe(IHTTPSession session) {
		String uri = session.getUri();
		log4j.info("------WTHttp Server, uri: " + uri);
		if(TextUtils.isEmpty(uri)) {
			return HttpResponse.createResponse(Constants.Response.Function_Not_Exist,
					"Function noexist:" + uri);
		}

		RequestHandler service = WTServiceHouse.services.get(uri);
		if(service == null) {
			Class<?extends RequestHandler> serviceClz = WTServiceHouse.servicesMetas.get(uri);
			try{
				// An unregistered URI yields a null class, so this call throws; that case and any
				// constructor failure both come back as Function_Not_Exist.
				service = serviceClz.getConstructor().newInstance();
				WTServiceHouse.services.put(serviceClz, service);
			}
			catch(Exception e) {
				return HttpResponse.createResponse(Constants.Response.Function_Not_Exist,
						"Function not exist:" + uri);
			}
		}

		return service.onRequest(session);
	}

	@Override
	public Response serve(IHTTPSession session) {
		String uri = session.getUri();
		if (uri.equals("/")) {
			// presentationURL points at "/home" on this server's own listening port, while URLBase
			// points at port 8989 on the same host.
			String home = "http://" + SSDPSerever.getHostIP() + ":" + getListeningPort() + "/home";
			String app = "http://" + SSDPSerever.getHostIP() + ":8989";
			// The bracketed tokens are filled in by the replace calls below before the XML is
			// sent.
			String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion><device><deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType><friendlyName>[NAME]</friendlyName><manufacturer>examplecorp</manufacturer><manufacturerURL>http://www.examplecorp.example</manufacturerURL><modelDescription>examplecorp WiFi+Transfer</modelDescription><modelName>WiFi+Transfer</modelName><modelNumber>1.0.0</modelNumber><modelURL>http://www.examplecorp.example</modelURL><modelType>NAS</modelType><serialNumber>0000001</serialNumber><UDN>uuid:[UUID]</UDN><serviceList><service><URLBase>[SERVER]</URLBase><serviceType>urn:schemas-dummy-com:service:Dummy:1</serviceType><serviceId>urn:dummy-com:serviceId:dummy1</serviceId><controlURL>/dummy</controlURL><eventSubURL>/dummy</eventSubURL><SCPDURL>/ssdp/dummy.xml</SCPDURL></service></serviceList><presentationURL>[URL]</presentationURL></device></root>";
			xml = xml.replace("[NAME]", DeviceHelper.getLocalDeviceName() + " - WiFi+Transfer");
			xml = xml.replace("[URL]", home);
			xml = xml.replace("[SERVER]", app);
			xml = xml.replace("[UUID]", SharedPreferencesManagerHelper.getInst().getSSDPUUID());
			return newFixedLengthResponse(Response.Status.OK, "text/xml; charset=utf-8", xml);
		} else if (uri.startsWith("/home")) {
			String home = Utility.readFromAssets(BaseApplication.getInstance()
					.getApplicationContext(), ASSETS_WEBDAV_CONNECTION_HTML_ROOT+"/index.html");
			return newFixedLengthResponse(Response.Status.OK, "text/html", home);
		}  else if (uri.startsWith("/static/")) {
			// Paths that climb above the assets root get a 404 before any asset is opened.
			if (!staysInsideAssetsRoot(uri)) {
				return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "404 Not Found");
			}
			InputStream is = null;

			// Scripts are read as text so the address can be substituted; other files are streamed
			// from assets unchanged.
			if( uri.endsWith(".js")) {
				String content = Utility.readFromAssets(BaseApplication.getInstance()
						.getApplicationContext(), ASSETS_WEBDAV_CONNECTION_HTML_ROOT+uri);
				if(TextUtils.isEmpty(content)){
					return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "404 Not Found");
				}
				else {
					// Scripts carry a placeholder address that is swapped for this device's IP
					content = content.replace("192.168.101.8",SSDPSerever.getHostIP());
				}
				try {
					is = new ByteArrayInputStream(content.getBytes("UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}
			else {
				try {
					is = BaseApplication.getInstance().getApplicationContext().getAssets().open(ASSETS_WEBDAV_CONNECTION_HTML_ROOT+uri);
				} catch (IOException e) {
					e.printStackTrace();
					return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "404 Not Found");
				}
			}

			// The MIME type comes from the file extension through NanoHTTPD's lookup table.
			String type = getMimeTypeForFile(uri);
			// Chunked transfer is used because the length of an asset stream is not known up
			// front.
			return newChunkedResponse(Response.Status.OK, type, is);
		} else if(uri.equalsIgnoreCase("/map.bat")) {
			// The raw script is read line by line and rejoined with "\n".
			InputStream inputStream = BaseApplication.getInstance().getApplicationContext().getResources().openRawResource(R.raw.map);
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			String line = null;
			String resultStr = "";
			try {
				line = reader.readLine();
				while (line != null) {
					resultStr += line + "\n";
					line = reader.readLine();
				}
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The appended lines print a prompt, then run "net use *" to map the WebDAV address on
			// port 8989 to the next free drive letter.
			String str = "\necho Please allow the access at your mobile device. \nnet use * %s\n";
			String location = "http://" + SSDPSerever.getHostIP() + ":8989";
			str = String.format(str,location);
			// The mapping lines are added only when the raw resource has content, so an empty
			// resource gives an empty body.
			if (!TextUtils.isEmpty(resultStr)) {
				resultStr = resultStr+str;
				resultStr.replaceFirst("","");
			}

			return newFixedLengthResponse(Response.Status.OK, "application/octet-stream",
					resultStr);
		} else if(uri.startsWith("/dummy")) {
			return newFixedLengthResponse(Response.Status.OK, "text/html", "");
		} else {
			return dispatchServe(session);
		}
	}


	/**
	 * Tracks directory depth across segments, ignoring empty and "." segments and treating
	 * backslashes as slashes. "/static/../x" goes 1, 0, 1 and passes, while "/static/../../x"
	 * reaches -1 and fails.
	 */
	private static boolean staysInsideAssetsRoot(String uri) {
		int depth = 0;
		for (String segment : uri.replace('\\', '/').split("/")) {
			if (segment.isEmpty() || segment.equals(".")) {
				continue;
			}
			if (segment.equals("..")) {
				if (--depth < 0) {
					return false;
				}
			} else {
				depth++;
			}
		}
		return true;
	}

	/**
	 * Expects a header starting with "bytes=" and accepts "-N" (last N bytes), "S-" (S to the end)
	 * and "S-E". For a 1000-byte file, "bytes=-300" gives start 700 and end 999, so 300 bytes are
	 * sent with Content-Range "bytes 700-999/1000".
	 */
	private Response getPartialResponse(File file, String rangeHeader, String mimeTypeForFile)
			throws IOException {
		String rangeValue = rangeHeader.trim().substring("bytes=".length());
		long fileLength = file.length();
		long start, end;
		if (rangeValue.startsWith("-")) {
			end = fileLength - 1;
			start = fileLength - Long.parseLong(rangeValue.substring("-".length()));
		} else {
			String[] range = rangeValue.split("-");
			start = Long.parseLong(range[0]);
			end = range.length > 1 ? Long.parseLong(range[1]) : fileLength - 1;
		}
		// An end past the file is clamped to the last byte, so "bytes=900-5000" on 1000 bytes
		// becomes 900-999.
		if (end > fileLength - 1) {
			end = fileLength - 1;
		}

		if (start <= end) {
			long contentLength = end - start + 1;

			InputStream fileInputStream = new FileInputStream(file);
			// Skipping to start lets the fixed-length response send exactly contentLength bytes
			// from that offset.
			fileInputStream.skip(start);

			Response response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT,
					mimeTypeForFile, fileInputStream, contentLength);
			response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + fileLength);

			return response;
		} else {
			// When start is beyond end, the reply is 416 and echoes the original header as its
			// body.
			return newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/html", rangeHeader);
		}
	}
}
