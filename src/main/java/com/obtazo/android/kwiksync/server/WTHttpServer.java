/*
 * Embedded NanoHTTPD server that answers a fixed set of URI prefixes in `serve`. The root returns
 * a UPnP device description with name, URL and UUID filled in. /home and /static/ serve bundled
 * asset pages, /map.bat serves a batch script, and /task hands the request body to the task
 * handler. /info and /disks return JSON about this device and its disks, and /file streams a file
 * lying on a listed disk, honoring a Range header. One static instance is built when the class
 * loads, and `setPort` replaces it only while that instance is not running; any unmatched or
 * failed route falls through to NanoHTTPD's base `serve`.
 */
package com.obtazo.android.kwiksync.server;

import android.text.TextUtils;

import com.obtazo.android.kwiksync.R;
import com.obtazo.android.kwiksync.SSDP.SSDPSerever;
import com.obtazo.android.kwiksync.WifiSyncApplication;
import com.obtazo.android.kwiksync.common.DataConvertHelper;
import com.obtazo.android.kwiksync.common.DeviceHelper;
import com.obtazo.android.kwiksync.common.LocalDevice;
import com.obtazo.android.kwiksync.common.SharedPreferencesManagerHelper;
import com.obtazo.android.kwiksync.common.TaskManagerHelper;
import com.obtazo.android.kwiksync.entity.Disk;
import com.obtazo.android.kwiksync.nativeLayer.CJsonHelper;
import com.obtazo.android.kwiksync.nativeLayer.CUtility;
import com.obtazo.android.kwiksync.nativeLayer.model.CEnumObject;
import com.obtazo.android.kwiksync.nativeLayer.model.CFileItem;
import com.obtazo.android.kwiksync.nativeLayer.model.HttpResult;
import com.obtazo.commonandroid.Utility;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class WTHttpServer extends NanoHTTPD {
    /**
     * These header keys are lower-case because NanoHTTPD stores request header names in lower
     * case, so `containsKey` would miss mixed-case spellings.
     */
    private static final String CONTENT_LENGTH = "content-length";
    private static final String LOCATION = "location";
    private static final String RANGE = "range";

        /**
         * Upper bound for each read in retrieveRequestBody; the last read is shrunk so no bytes
         * past Content-Length are consumed.
         */
        private static final int BUFFER_SIZE = 1024;

        /**
         * Asset folder root: /home reads index.html under it, and /static/ appends the whole
         * request URI, so "/static/app.js" maps to "html_webdav_connection_guide/static/app.js".
         */
        private static final String ASSETS_WEBDAV_CONNECTION_HTML_ROOT = "html_webdav_connection_guide";

	private static Logger Log4j = Logger.getLogger(WTHttpServer.class);

        /**
         * Returns whichever instance is current, so a reference taken before setPort keeps
         * pointing at the old server.
         */
        public static WTHttpServer getInst() {
		return s_inst;
	}
	
	/**
	 * The port comes from the system property kwiksync.http.port, falling back to
	 * SSDPSerever.PORT_WF, and is fixed when the class initializes.
	 */
	private static WTHttpServer s_inst = new WTHttpServer(Integer.getInteger("kwiksync.http.port", SSDPSerever.PORT_WF));
	
	/**
	 * Moves the stopped server to another port, for runs where 9752 is taken.
	 */
	public static void setPort(int port) {
		// A running server is left alone and the call is silently ignored, so stop the server
		// before changing its port.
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
	}

	/**
	 * Returns the body decoded as UTF-8 for PUT and POST only; other methods, a missing header or
	 * a zero length give "", a non-numeric Content-Length throws NumberFormatException, and read
	 * failures become IllegalStateException.
	 */
	private String retrieveRequestBody(IHTTPSession session) {
		String result = "";

		if (session != null) {
			Map<String, String> files = new HashMap<String, String>();
			Method method = session.getMethod();
			if (Method.PUT.equals(method) || Method.POST.equals(method)) {
				Map<String, String> requestHeaders = session.getHeaders();
				int contentLength = 0;

				if (requestHeaders != null
						&& requestHeaders.containsKey(CONTENT_LENGTH)) {
					contentLength = Integer.parseInt(requestHeaders
							.get(CONTENT_LENGTH));
				}

				if (contentLength > 0) {
					try {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						InputStream is = session.getInputStream();

						// With Content-Length 2500 the loop asks for 1024, 1024 and 452 bytes; a
						// short read simply leaves more remaining, and the next request size is
						// recomputed from it.
						for (int total = 0; total < contentLength;) {
							int readLength = BUFFER_SIZE;
							int availableLength = contentLength - total;
							readLength = readLength > availableLength ? availableLength
									: readLength;
							byte[] buffer = new byte[readLength];
							readLength = is.read(buffer);
							// A -1 means the stream ended before the declared length; throwing
							// here stops the loop from spinning forever.
							if (readLength < 0) {
								throw new IOException("Request body ended early");
							}
							baos.write(buffer, 0, readLength);
							total += readLength;
						}
						
						// Decoding happens only after every chunk is collected, so a multi-byte
						// UTF-8 character split across two reads still decodes correctly.
						result = baos.toString(StandardCharsets.UTF_8.name());

						baos.close();
					} catch (IOException ioe) {
						throw new IllegalStateException("Failed to read request body", ioe);

					}
				}
			}
		}

		return result;
	}

	/**
	 * Routes are tested in order with startsWith, so "/homepage" is treated as /home and "/files"
	 * goes to the /file branch; only "/" needs an exact match.
	 */
	@Override
	public Response serve(IHTTPSession session) {
		String uri = session.getUri();

		if (uri.equals("/")) {
			// Built from the host IP and the port actually bound, and substituted for both [URL]
			// placeholders.
			String webDavURL = "http://" + SSDPSerever.getHostIP()+":" + getListeningPort() + "/home";

			String content = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
						+ "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
						+ "<device><deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType><friendlyName>[NAME]</friendlyName>"
						+ "<manufacturer>vendor</manufacturer><manufacturerURL>http://www.vendor.example</manufacturerURL>"
						+ "<modelDescription>vendor WiFi+Transfer</modelDescription><modelName>WiFi+Transfer</modelName>"
						+ "<modelNumber>1.0.0</modelNumber><modelURL>http://www.vendor.example</modelURL><modelType>NAS</modelType>"
						+ "<serialNumber>0000001</serialNumber><UDN>uuid:[UUID]</UDN>"
						+ "<serviceList><service><URLBase>[URL]</URLBase><serviceType>urn:schemas-dummy-com:service:Dummy:1</serviceType>"
                                                + "<serviceId>urn:dummy-com:serviceId:dummy1</serviceId><controlURL>/dummy</controlURL>"
                                                + "<eventSubURL>/dummy</eventSubURL><SCPDURL>/ssdp/dummy.xml</SCPDURL></service></serviceList>"
                                                + "<presentationURL>[URL]</presentationURL></device></root>";
			// String.replace swaps every occurrence, so the URL lands in both URLBase and
			// presentationURL.
			content = content.replace("[NAME]", com.obtazo.android.kwiksync.common.DeviceHelper.getLocalDeviceName() +" - WiFi+Transfer").
				replace("[URL]", webDavURL).
				replace("[UUID]", SharedPreferencesManagerHelper.getInst().getSSDPUUID());
			return newFixedLengthResponse(Response.Status.OK, "text/xml; charset=utf-8", content);

		} else if (uri.startsWith("/home")) {
			// index.html
			String content = Utility.readFromAssets(
				WifiSyncApplication.getInstance().getApplicationContext(),
				ASSETS_WEBDAV_CONNECTION_HTML_ROOT + "/index.html");
                        return newFixedLengthResponse(Response.Status.OK, "text/html", content);
		} else if (uri.startsWith("/static/")) {
                        InputStream fis = null;
                        String mime = null;
                        // Scripts are read as text so their contents can be rewritten; every other
                        // asset is streamed raw.
                        if(uri.endsWith(".js")){
                            //for webDavURL replace
                            String jscontent = Utility.readFromAssets(
                                            WifiSyncApplication.getInstance().getApplicationContext(),
                                            ASSETS_WEBDAV_CONNECTION_HTML_ROOT + uri);
			    // A script missing from the assets, or one that is empty, answers 404.
			    if(TextUtils.isEmpty(jscontent)){
                                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "404 Not Found");
                            }
                            
                            // Swaps a fixed host literal in the script for this device's current
                            // IP, so the page's links target this device.
                            jscontent = jscontent.replace("192.168.101.8", SSDPSerever.getHostIP());
                            try {
                                fis = new ByteArrayInputStream(jscontent.getBytes("UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            
                        } else {
                            try {
                                // An asset that cannot be opened is answered with 404 instead of
                                // an exception.
                                fis = WifiSyncApplication.getInstance().getApplicationContext().getAssets().open(ASSETS_WEBDAV_CONNECTION_HTML_ROOT + uri);
                            } catch (IOException e) {
                                e.printStackTrace();
                                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "404 Not Found");
                            }
                        }
                        // The MIME type is picked from the URI's file extension.
                        mime = getMimeTypeForFile(uri);
                        
                        // Chunked because the stream's length is not computed up front.
                        return newChunkedResponse(Response.Status.OK, mime, fis);
                }else if (uri.equalsIgnoreCase("/map.bat")) {

			// The raw resource is read line by line, which rewrites every line ending as "\n".
			InputStream batchFileStream = WifiSyncApplication.getInstance().getApplicationContext().getResources().openRawResource(R.raw.map);
			BufferedReader in = new BufferedReader(new InputStreamReader(batchFileStream));
			String line;
			String batchcontent = "";
			try {
			    line = in.readLine();
			    while (line != null){
				batchcontent += line;
			        batchcontent += "\n";
			        line = in.readLine();
			    }			    
			    batchFileStream.close();
			} catch (IOException e) {
			    e.printStackTrace();
			}

			// The appended lines print a prompt and map a network drive at the host IP on port
			// 8989; they are added only when the resource read produced some text.
			String batchcontent2 = String.format("\necho Please allow the access at your mobile device. \nnet use * %s\n", 
					"http://" + SSDPSerever.getHostIP() + ":8989");
			if (!TextUtils.isEmpty(batchcontent)) {
				batchcontent += batchcontent2;
				batchcontent = batchcontent.replaceFirst("", "");
			}

			// Sent as octet-stream so a browser downloads the script rather than displaying it.
			return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", batchcontent);

		} 
		else if (uri.startsWith("/dummy")) {
			// Empty OK answer for the control and event URLs advertised in the device description.
			return newFixedLengthResponse(Response.Status.OK, "text/html", "");
		} else if (uri.startsWith("/task")) {
			try {
                                HttpResult result = null;
				// The body is read for every method, but only POST yields non-empty text among the
				// methods dispatched below.
				String body = retrieveRequestBody(session);
                                if(uri.endsWith("/task"))
                                    Log4j.debug("#################serve()->body in /task is: "+body);
				// Only GET, POST and DELETE are dispatched; any other method leaves result null
				// and falls through to super.serve.
				if (session.getMethod() == Method.GET) {
                                        result = TaskManagerHelper.getInst().getTaskHandler().handleTask(CEnumObject.HttpMethod.GET, uri, body);
				} else if (session.getMethod() == Method.POST) {
                                         result = TaskManagerHelper.getInst().getTaskHandler().handleTask(CEnumObject.HttpMethod.POST, uri, body);
				} else if (session.getMethod() == Method.DELETE) {
                                    result =TaskManagerHelper.getInst().getTaskHandler().handleTask(CEnumObject.HttpMethod.DELETE, uri, body);
				}
                                if(result != null){
                                    // The handler's numeric status is mapped to a NanoHTTPD status
                                    // by DataConvertHelper.
                                    return newFixedLengthResponse(DataConvertHelper.convertHttpState(result.HttpStatusCode), "text/plain",
                                    new String(result.ResponseBody.getBytes(StandardCharsets.UTF_8.name()), StandardCharsets.UTF_8.name()));
                                }
                        } catch (Exception e) {
			    	// Any failure is only logged, and the request then falls through to
			    	// super.serve.
			    	Log4j.debug("serve()->Task exception: "+e.getMessage());
                        }
		} else if (uri.startsWith("/info")) {

			if (session.getMethod() == Method.GET) {
                                String remoteIp = "http://" + SSDPSerever.getHostIP() + ":" + getListeningPort();
                                
                                CFileItem item = CFileItem.createDeviceFileItem(SSDPSerever.getInstance().getLocalDeviceId(), DeviceHelper.getLocalDeviceName(), 
                                                remoteIp, CEnumObject.DeviceType.Android, "", CUtility.getAPIVersion(),false);
                                
				String info = CJsonHelper.createInfoJson(item);

				// A null JSON string from createInfoJson answers 404 "Device not exist".
				if (info != null) {
					return newFixedLengthResponse(Response.Status.OK,
							"text/plain", info);
				} else {
					return newFixedLengthResponse(Response.Status.NOT_FOUND,
							"text/plain", "Device not exist");
				}
			}

		} else if (uri.startsWith("/disks")) {

			if (session.getMethod() == Method.GET) {
				// Each Disk is reduced to its fileItem before the list is turned into JSON.
				List<Disk> diskList = LocalDevice.getLocalDevice()
						.getDiskList();
				
				ArrayList<CFileItem> disks =new ArrayList<CFileItem>();
				for(Disk disk:diskList){
                                        disks.add(disk.fileItem);
				}
				
				String result = CJsonHelper.createDisksJson(disks);

				// An empty JSON string counts as failure and answers 404.
				if (!result.isEmpty()) {
					return newFixedLengthResponse(Response.Status.OK,
							"text/plain", result);
				} else {
					return newFixedLengthResponse(Response.Status.NOT_FOUND,
							"text/plain", "request disks failed");
				}
			}

		} else if (uri.startsWith("/file")) {
                        // Declared outside the try so the catch block can log them.
                        String filePath = null, range = null;
			if (session.getMethod() == Method.GET) {
				try {
					Map<String, String> headers = session.getHeaders();

					if (headers != null) {
						// The file path comes from the "location" header, not from the URI, and is
						// URL-decoded before use.
						if (headers.containsKey(LOCATION)) {
							filePath = headers.get(LOCATION);							
							filePath = CUtility.urlDecode(filePath, false);
						}

						if (headers.containsKey(RANGE)) {
							range = headers.get(RANGE);
						}
					}
                                        
					if (filePath != null && !filePath.isEmpty()) {

						File file = new File(filePath);

						// Containment is checked before existence, so a path outside the shared
						// disks gets 403 whether or not it exists.
						if (!isOnDisk(file)) {
							return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "File["+filePath+"] is not on a shared disk");
						}
						if (file.exists()) {
							String mimeType = getMimeTypeForFile(filePath);
							// Without a Range header the whole file is sent with its full length.
							if(range==null){
                                                                FileInputStream inputStream=new FileInputStream(file);
								return newFixedLengthResponse(Response.Status.OK, mimeType, inputStream, file.length());
							}
													
							return getPartialResponse(file, range, mimeType);
						}
						else{
                                                    Log4j.debug("serve()->File can not find， url = " + uri + "; filePath = "+(filePath == null ? "NULL" : filePath)+"; range = "+(range == null ? "NULL" : range));
						    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "File["+filePath+"] is not exist" );
						}
					} 
					else {
						Log4j.debug("serve()->file path is empty");
						return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "File["+filePath+"] is not exist" );
					}
				} catch (Exception e) {					
                                    Log4j.debug("serve()->Get file exception， url = " + uri + "; filePath = "+(filePath == null ? "NULL" : filePath)+"; range = "+(range == null ? "NULL" : range));
				    Log4j.debug("serve()->Get file exception: "+e.getMessage());
				}
			}

		}

		// Reached by unmatched URIs, by unhandled methods and by branches that logged an
		// exception.
		return super.serve(session);
	}

	/** Whether the file lies on one of the disks that /disks lists. */
	private static boolean isOnDisk(File file) {
		// True as soon as any listed disk's path contains the file according to
		// FileServer.isInsideDirectory; an empty disk list makes every file fail this check.
		for (Disk disk : LocalDevice.getLocalDevice().getDiskList()) {
			if (FileServer.isInsideDirectory(new File(disk.path), file)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Parses a single "bytes=" range: on a 2000-byte file "bytes=-500" gives 1500-1999,
	 * "bytes=100-" gives 100-1999, and "bytes=100-5000" is clamped to 100-1999. A comma list such
	 * as "0-1,5-9" makes parseLong throw, which serve catches.
	 */
	private Response getPartialResponse(File file, String rangeHeader, String mime) throws IOException {
		String rangeValue = rangeHeader.trim().substring("bytes=".length());
		Long fileLength = file.length();
		long start, end;
		
		if (rangeValue.startsWith("-")){
			end = fileLength - 1;
			// A suffix longer than the file starts at 0, so "bytes=-5000" on a 2000-byte file
			// sends the whole file.
			start = Math.max(0, fileLength - Long.parseLong(rangeValue.substring(1)));
		}
		else {
			String[] range = rangeValue.split("-");
			start = Long.parseLong(range[0]);
			end = range.length > 1 ? Long.parseLong(range[1])	: fileLength - 1;
		}

		// Clamps an end past the last byte down to fileLength - 1.
		end = end > fileLength - 1 ? fileLength - 1 : end;

		// A start beyond the clamped end, such as "bytes=3000-" on 2000 bytes (start 3000, end
		// 1999), answers 416.
		if ( start <= end ) {
			long contentLength = end - start + 1;
			InputStream fileInputStream = new FileInputStream(file);
			// Positions the stream at start; the response then sends exactly contentLength bytes
			// from there.
			fileInputStream.skip(start);
			Response response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, fileInputStream, contentLength);
			// For example "bytes 100-1999/2000", so the client knows the slice and the total size.
			response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + fileLength);
			return response;
		} 
		
		else {
			// The 416 body simply echoes the original Range header.
			return newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/html", rangeHeader);
		}
	}
}
