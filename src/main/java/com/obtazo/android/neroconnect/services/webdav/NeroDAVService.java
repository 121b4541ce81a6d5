/*
 * Serves WebDAV-style requests under a path prefix built from its WebService annotation name, so
 * each handler first strips "/dav.svc" from the request path. GET and POST only echo the method
 * name and the stripped path. PUT writes the request body through FileAccess, replacing the
 * target. DELETE removes the file directly. COPY reads a local file and streams it by HTTP PUT to
 * another device through a proxy endpoint on a registrar host, optionally via an HTTP proxy, with
 * every address and port read from default shared preferences.
 */
package com.obtazo.android.neroconnect.services.webdav;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.obtazo.android.neroconnect.R;
import com.obtazo.android.neroconnect.backgroundservice.AbstractBackgroundService;
import com.obtazo.android.neroconnect.filehelper.FileAccess;
import com.obtazo.android.webservice.RegisteredService;
import com.obtazo.android.webservice.annotation.WebMethod;
import com.obtazo.android.webservice.annotation.WebParam;
import com.obtazo.android.webservice.annotation.WebService;
import com.obtazo.android.webservice.exception.ServiceException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.logging.Logger;

@WebService(name = "dav.svc")
public class NeroDAVService implements RegisteredService
{
	public static Logger	 log					  = Logger.getLogger(NeroDAVService.class.getSimpleName());

	private String			 mUrlPrefix;
	private int				 mUrlPrefixLen;
	protected final Context	 mContext;
	private FileAccess		 mFileAccess;
	private SharedPreferences mPreferences;

	public NeroDAVService(AbstractBackgroundService context)
	{

		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		mContext = context;

		// The annotation on this class names "dav.svc", so the prefix becomes "/dav.svc" and its
		// cached length is 8.
		final WebService customAnnotation = this.getClass().getAnnotation(WebService.class);
		final String value = customAnnotation.name();
		mUrlPrefix = new StringBuffer().append("/").append(value).toString();
		// Handlers strip the prefix with substring(mUrlPrefixLen): "/dav.svc/a.txt" becomes
		// "/a.txt". A path shorter than eight characters throws StringIndexOutOfBoundsException.
		mUrlPrefixLen = mUrlPrefix.length();
		mFileAccess = new FileAccess(context);

		// Element registration runs on every construction of this service.
		WebDAVXmlElements.registerElements();
	}

	@WebMethod(name = "*", method = WebMethod.Method.GET)
	public String handleGET(@WebParam(name = "path", type = WebParam.Type.PATH) String filePath) throws ServiceException
	{
		// Returns text only and reads no file content.
		return "GET " + filePath.substring(mUrlPrefixLen);
	}

	@WebMethod(name = "*", method = WebMethod.Method.POST)
	public String handlePOST(@WebParam(name = "path", type = WebParam.Type.PATH) String filePath) throws ServiceException
	{
		return "POST " + filePath.substring(mUrlPrefixLen);
	}

	@WebMethod(name = "*", method = WebMethod.Method.PUT)
	public void handlePUT(@WebParam(name = "path", type = WebParam.Type.PATH) String filePath, @WebParam(name = "body", type = WebParam.Type.BODY) InputStream is)
			throws ServiceException
	{
		// The stripped path is handed to FileAccess unchanged, together with the replace mode.
		filePath = filePath.substring(mUrlPrefixLen);
		mFileAccess.write(filePath, FileAccess.WRITE_MODE_REPLACE, is);
	}

	@WebMethod(name = "*", method = WebMethod.Method.DELETE)
	public String handleDELETE(@WebParam(name = "path", type = WebParam.Type.PATH) String filePath) throws ServiceException
	{

		filePath = filePath.substring(mUrlPrefixLen);
		boolean success = false;
		try
		{
			// Unlike PUT, deletion uses java.io.File directly on the stripped path. A missing file
			// makes delete() return false, and any exception is swallowed, so both cases answer
			// "failure".
			File fileToDelete = new File(filePath);
			success = fileToDelete.delete();
		}
		catch (Exception ex)
		{
		}

		return success ? "Success" : "failure";
	}


	@WebMethod(name = "*", method = WebMethod.Method.COPY)
	public void handleCOPY(@WebParam(name = "path", type = WebParam.Type.PATH) String filePath, @WebParam(name = "Destination", type = WebParam.Type.HEADER) String destination,
			@WebParam(name = "X-NC-DestinationDevice", type = WebParam.Type.HEADER) String destinationDevice) throws ServiceException
	{
		log.fine("COPY is received");
		InputStream inputStream = null;
		OutputStream os = null;
		HttpURLConnection con = null;
		try
		{
			filePath = filePath.substring(mUrlPrefixLen);
			inputStream = mFileAccess.read(filePath, 0, Integer.MAX_VALUE);

			// Push file to proxy
			String httpProxyAddr = mPreferences
					.getString(mContext.getString(R.string.libneroconnect_pref_httpProxyAddr_key), mContext.getString(R.string.libneroconnect_pref_httpProxyAddr_default));
			String httpProxyPortStr = mPreferences.getString(mContext.getString(R.string.libneroconnect_pref_httpProxyPort_key),
					mContext.getString(R.string.libneroconnect_pref_httpProxyPort_default));
			// An empty port string falls back to 3128. A non-numeric value throws
			// NumberFormatException, which the catch below wraps in a ServiceException.
			int httpProxyPort = Integer.parseInt(TextUtils.isEmpty(httpProxyPortStr) ? "3128" : httpProxyPortStr);

			String webServiceAddrStr = mPreferences.getString(mContext.getString(R.string.libneroconnect_pref_registrarHost_key),
					mContext.getString(R.string.libneroconnect_pref_registrarHost_default));
			String webServicePortStr = mPreferences.getString(mContext.getString(R.string.libneroconnect_pref_registrarPort_key),
					mContext.getString(R.string.libneroconnect_pref_registrarPort_default));
			// An empty registrar port falls back to 80, which the URL below then leaves out.
			int webServicePort = Integer.parseInt(TextUtils.isEmpty(webServicePortStr) ? "80" : webServicePortStr);

			URL url = new URL("http://" + webServiceAddrStr + ((webServicePort == 80) ? "" : (":" + String.valueOf(webServicePort))) + "/proxy.svc/request"
					+ "/343321sc/" + destinationDevice + "/dav.svc" + destination);
			log.fine("PUT file " + filePath + " to " + url.toString());

			// An empty proxy address means a direct connection; otherwise the request goes through
			// an HTTP proxy at the configured address and port.
			if (TextUtils.isEmpty(httpProxyAddr))
			{
				con = (HttpURLConnection) url.openConnection();
			}
			else
			{
				InetSocketAddress proxyAddr = new InetSocketAddress(httpProxyAddr, httpProxyPort);
				Proxy httpProxy = new Proxy(Proxy.Type.HTTP, proxyAddr);
				con = (HttpURLConnection) url.openConnection(httpProxy);
			}

			// Output only: input is disabled. Chunked streaming with 512-byte chunks lets the body
			// be sent without buffering the whole file to compute a Content-Length.
			con.setDoOutput(true);
			con.setDoInput(false);
			con.setChunkedStreamingMode(512);
			con.setRequestMethod("PUT");
			con.connect();

			os = con.getOutputStream();
			byte[] dataToWrite = new byte[512];
			int numbRead;

			// Copies the file in 512-byte pieces and flushes after each piece.
			while ((numbRead = inputStream.read(dataToWrite)) != -1)
			{
				os.write(dataToWrite, 0, numbRead);
				os.flush();
			}
			// On success the streams and the connection are closed here. The finally block repeats
			// these closes with exceptions ignored, which also covers the failure path.
			os.close();
			con.disconnect();
			inputStream.close();
			log.fine("finished PUTting file " + filePath + " to " + url.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any failure in the copy, including preference parsing, URL building or I/O, reaches
			// the caller as a ServiceException.
			throw new ServiceException(e);
		}
		finally
		{
			try
			{
				if (os != null)
					os.close();
			}
			catch (Exception e)
			{
			}
			if (con != null)
				con.disconnect();
			try
			{
				if (inputStream != null)
					inputStream.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Gets called when your service will be registered.
	 */
	@Override
	public void onRegister()
	{
	}

	/**
	 * Gets called when your service will be unregistered.
	 */
	@Override
	public void onUnregister()
	{
	}
}
