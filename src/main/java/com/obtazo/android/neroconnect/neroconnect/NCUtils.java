/*
 * Static helpers for the connection layer. They convert dates to and from epoch-second strings,
 * serialize and deserialize annotated objects as XML, and build request URLs. They also compare
 * lists and objects with null handling, derive a device id, and read proxy settings from shared
 * preferences. createHttpClient builds a pooled, thread-safe HttpClient that sends fixed protocol
 * headers and registers the HTTP and HTTPS schemes defined here. The static initializer runs
 * before HTTPSSCHEMA is created, so that scheme gets the SSL socket factory prepared in it.
 */
package com.obtazo.android.neroconnect.neroconnect;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.obtazo.android.common.DeviceSerial;
import com.obtazo.android.neroconnect.R;
import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroData;
import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroError;
import com.obtazo.android.serializer.FastXmlSerializer;
import com.obtazo.android.serializer.XmlSerializeHelper;
import com.obtazo.android.serializer.XmlSerializer;
import com.obtazo.android.serializer.annotation.XmlRootElement;
import com.obtazo.android.serializer.exception.SerializerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class NCUtils {

	private static final String NC_Version_Header = "X-Protocol-Version";
	private static final String NC_DeviceID = "X-NC-DeviceID";
	private static final String NC_DAV_Partition = "X-NC-DAV-Partition";
	private static final String NC_Cert_Header = "X-Nero-Certificate";
	private static final String ACCEPT_LANGUAGE = "Accept-Language";	
	
	/**
	 * Used only as the fallback pattern in parseDate; it parses in the default time zone.
	 */
	private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
    private static final int MAX_TOTAL_CONNECTIONS = 100;
    private static final int MAX_CONNECTIONS_PER_ROUTE = 10;

    public static final int CONNECTION_TIMEOUT = 25 * 1000;
    
    /**
     * Registered in every client built by createHttpClient, together with HTTPSSCHEMA.
     */
    protected static Scheme HTTPSCHEMA = 
    								new Scheme("http", PlainSocketFactory.getSocketFactory(), 80);
	private static EasySSLSocketFactory EASYSSLSOCKETFACTORY=null;
	static{
		try{
			// If construction throws, the error is logged and EASYSSLSOCKETFACTORY stays null when
			// HTTPSSCHEMA is built below.
			EASYSSLSOCKETFACTORY = new EasySSLSocketFactory();
			EASYSSLSOCKETFACTORY.setHostnameVerifier(new BrowserCompatHostnameVerifier());
		}catch (Exception e) {
			Log.e(NCUtils.class.getSimpleName(), "initialize the ssl socket factory",e);
		}
		
		// set the ssl host verifier of the default factory
		SSLSocketFactory.getSocketFactory().setHostnameVerifier(
								new BrowserCompatHostnameVerifier());
	}
	protected static final ProtocolVersion HTTP_1_1=
		new ProtocolVersion("HTTP", 1, 1);
	protected static Scheme HTTPSSCHEMA = new Scheme("https", EASYSSLSOCKETFACTORY, 443);


    public static String formatDate(Date date) {
        if (date==null) {
            return null;
        }
        // Milliseconds are truncated to whole seconds, so 1500 ms becomes "1".
        long nSeconds = date.getTime()/1000;
        return String.valueOf(nSeconds);
    }

    public static Date parseDate(String seconds) {
        if (seconds==null) {
            return null;
        }
        // A plain number is taken as seconds, so "1700" gives 1,700,000 ms. Any text that is not a
        // number is then tried against the pattern, and null is returned if both fail.
        try { //try the seconds format first
            long sec = Long.parseLong(seconds);
            return new Date(sec * 1000);
        } catch (Exception e) {
            try { //try a date format  yyyy-MM-dd HH:mm:ss
                return dateFormatter .parse(seconds);
            } catch (Exception e1) {
                Log.d(MyNeroData.class.getSimpleName(), "failed to parse the date", e);
                return null;
            }
        }
    }
	/**
	 * A single static map passed to every deserialize call, so its contents are shared across
	 * calls.
	 */
	static Map<String, String> nameCache=new HashMap<String, String>();

	/**
	 * Only the first XmlRootElement annotation is used. An empty namespace, or no such annotation,
	 * gives null.
	 */
	static String getRootNamespace(Annotation[] annotations){
		String namespace=null;
		if(annotations!=null){
			for(Annotation annotation : annotations){
				if(annotation instanceof XmlRootElement){
					namespace=((XmlRootElement)annotation).namespace();
					if(TextUtils.isEmpty(namespace)){
						namespace=null;
					}
					break;
				}
			}
		}
		
		return namespace;
	}

	public static boolean serialize(Object obj, Writer out) throws IOException, SerializerException {
    	if(obj==null||out==null){
    		throw new IllegalArgumentException("The parameter 'obj' or 'out' is null.");
    	}    	
		// The root element name and namespace come from the runtime class's own annotations, not
		// from the declared type.
		Class objCls=obj.getClass();
		Annotation[] clsAnnotations=objCls.getAnnotations();
    	String rootName=XmlSerializeHelper.getXmlRootElementName(objCls, clsAnnotations);    	
		return FastXmlSerializer.serialize(out, rootName, getRootNamespace(clsAnnotations),
				obj, objCls, null);
    }
	@SuppressWarnings("unchecked")
	public static <T>T deserialize(InputStream is, Class<T> objCls) throws ParserConfigurationException, 
																	SerializerException, ClassCastException{
		Annotation[] clsAnnotations=objCls.getAnnotations();
		String rootName=XmlSerializeHelper.getXmlRootElementName(objCls, clsAnnotations);
		// The cast throws ClassCastException if the deserializer returns an object that is not an
		// objCls.
		return objCls.cast(new XmlSerializer().deserialize(is, rootName, null, objCls, null,nameCache));
	}
	 /**
     * Builds the request url; the port is left out when it is the default one of the scheme.
     * @param ip
     * @param port
     * @param nsUrl
     * @return
     */
    public static String constructReqUrl(String ip, int port, String nsUrl, boolean umsFlag) {
        String prefix = umsFlag ? "https://" : "http://";
        StringBuffer sb = new StringBuffer();
        sb.append(prefix);
        sb.append(ip);
        if (umsFlag) {
            if (port!=443)
                sb.append(":").append(port);
        } else {
            if (port!=80)
                sb.append(":").append(port);
        }
        if (nsUrl != null)
            sb.append(nsUrl);
        return sb.toString();
    }

    public static boolean containsErrorCode(Collection<MyNeroError> errors, String errCode) {
        // A null collection or null code gives false. Codes are matched with equals, so matching
        // is case-sensitive.
        if(errors!=null && errCode!=null) {
            for(MyNeroError error : errors) {
                if(errCode.equals(error.code)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Lists are equal when both are null, or when they have the same size and the elements at each
     * index match under areObjectsEqual; order matters.
     */
    public static <T> boolean areCollectionEquals (List<T> list0, List<T> list1) {
        if (list0 == null && list1 == null) {
            return true;
        }
        if (list0 != null && list1 != null) {
            // check length
            if (list0.size() != list1.size()) {
                return false;
            }
            // check items in turn
            int size = list0.size();
            for (int i = 0; i < size; i++) {
                T t0 = list0.get(i);
                T t1 = list1.get(i);
                if (!areObjectsEqual(t0, t1) ) {
                    return false;
                }
            }
            return true;
        }
        // one is null, the other is not null
        return false;
    }

    public static <T> boolean areObjectsEqual (T t0, T t1) {
        if (t0 == null && t1 == null) {
            return true;
        }
        if (t0 != null && t1 != null) {
            return t0.equals(t1);
        }
        // one is null, the other is not null
        return false;
    }

    /**
     * Get a unique id for the device
     * @param context
     * @return always return a non-null id.
     */
    public static String getDeviceId(Context context){
        // The serial is prefixed with "android_" unchanged.
        String deviceSerial = DeviceSerial.getDeviceSerial(context);
        return "android_"+deviceSerial;
    }

    /**
     * Create a thread safe HttpClient.
     * The client can be used across threads.
     * The HttpClient will be configured to default HTTP Headers, timeout value, max total connections and max connections per route.
     * @return the client, or null if it could not be created
     */        
    public static HttpClient createHttpClient(HttpHost proxy, String devId) {
        HttpClient ret  = null;
        try {
        	// Timeouts: 25 s to connect, 50 s socket read, and 25 s to wait for a pooled
        	// connection.
        	BasicHttpParams params = new BasicHttpParams();  

        	HttpProtocolParams.setVersion(params, 
        			HTTP_1_1); 		        	

        	HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        	HttpConnectionParams.setSoTimeout(params, 2*CONNECTION_TIMEOUT);
        	HttpConnectionParams.setStaleCheckingEnabled(params, true);
        	HttpClientParams.setAuthenticating(params, true);
        	HttpClientParams.setCookiePolicy(params, CookiePolicy.BROWSER_COMPATIBILITY);
        	HttpClientParams.setRedirecting(params, true);
        	
        	Vector<Header> headers = new Vector<Header>();  
        	// The Vector is registered before it is filled; the params hold a reference to this
        	// same object, so the headers added below still reach the client.
        	params.setParameter(ClientPNames.DEFAULT_HEADERS, headers);  

        	headers.add(new BasicHeader(NC_Version_Header, "1.0.0"));
        	headers.add(new BasicHeader(NC_DeviceID, devId));
            headers.add(new BasicHeader(NC_DAV_Partition, "private"));
        	headers.add(new BasicHeader(NC_Cert_Header, "valid"));

        	StringBuffer sb = new StringBuffer();
        	// Example for a default locale de_DE: "de_DE,de;q=0.8,en_US;q=0.5,en;q=0.3".
        	sb.append(Locale.getDefault().toString()).append(",")
        	.append(Locale.getDefault().getLanguage()).append(";q=0.8,")
        	.append(Locale.US.toString()).append(";q=0.5,")
        	.append(Locale.US.getLanguage()).append(";q=0.3");
        	headers.add(new BasicHeader(ACCEPT_LANGUAGE, sb.toString()));
        	
        	ConnManagerParams.setTimeout(params, CONNECTION_TIMEOUT);  

        	// At most 100 pooled connections in total and 10 per route, shared by all threads
        	// using this client.
        	ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTIONS);
        	ConnManagerParams.setMaxConnectionsPerRoute(params,  
        			new ConnPerRouteBean(MAX_CONNECTIONS_PER_ROUTE)); 
        	if(proxy != null) {
        		params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        	}

        	SchemeRegistry schemeRegistry = new SchemeRegistry();  
        	schemeRegistry.register(HTTPSCHEMA);  
        	schemeRegistry.register(HTTPSSCHEMA);  

        	ret = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    public static HttpHost getProxy(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String httpProxyAddr = pref.getString(context.getString(R.string.libneroconnect_pref_httpProxyAddr_key), context.getString(R.string.libneroconnect_pref_httpProxyAddr_default));
        if(TextUtils.isEmpty(httpProxyAddr)) {
            httpProxyAddr = null;
        }
        String portStr = pref.getString(context.getString(R.string.libneroconnect_pref_httpProxyPort_key), context.getString(R.string.libneroconnect_pref_httpProxyPort_default));
        // 3128 is kept when the stored port is not a number.
        int httpPort = 3128;
        try {
            httpPort = Integer.parseInt(portStr);
        } catch (NumberFormatException e) {
            // keep the default port
        }
        // With no proxy address configured, null is returned and no proxy is used.
        return TextUtils.isEmpty(httpProxyAddr)?null:new HttpHost(httpProxyAddr, httpPort, "http");
    }
}
