/*
 * Stand-in for the client of a Sardine fork that no registry serves: WebDAV calls (PROPFIND,
 * PROPPATCH, GET with Range, PUT, DELETE, MKCOL, HEAD) on httpclient 4.5, replies read with DOM.
 * Folder change detection uses the folder's getctag property and the members' getlastmodified.
 */
package com.googlecode.sardine;

import com.googlecode.sardine.util.SardineException;
import com.googlecode.sardine.util.SardineUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

class SardineImpl implements Sardine {

	private static final String DAV = "DAV:";
	private static final String PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<D:propfind xmlns:D=\"DAV:\"><D:allprop/></D:propfind>";

	private final HttpClient client;
	private final HttpContext context;

	SardineImpl(HttpClient client, HttpContext context) {
		this.client = client;
		this.context = context;
	}

	private static class DavMethod extends HttpEntityEnclosingRequestBase {
		private final String method;

		DavMethod(String method, String url) {
			this.method = method;
			setURI(URI.create(url));
		}

		@Override
		public String getMethod() {
			return method;
		}
	}

	private HttpResponse execute(HttpRequestBase request) throws SardineException {
		try {
			return client.execute(request, context);
		} catch (IOException e) {
			request.abort();
			throw new SardineException(e);
		}
	}

	/** Throws for a status outside 2xx, after releasing the reply. */
	private static void check(HttpResponse response, HttpRequestBase request, String url) throws SardineException {
		int status = response.getStatusLine().getStatusCode();
		if (status < 200 || status > 299) {
			EntityUtils.consumeQuietly(response.getEntity());
			throw new SardineException(request.getMethod() + " failed", url, status, response.getStatusLine().getReasonPhrase());
		}
	}

	private void simple(HttpRequestBase request, String url) throws SardineException {
		HttpResponse response = execute(request);
		check(response, request, url);
		EntityUtils.consumeQuietly(response.getEntity());
	}

	@Override
	public List<DavResource> getResources(String url, StringBuffer ctag) throws SardineException {
		return propfind(url, "1", ctag);
	}

	@Override
	public List<DavResource> getChangedResources(String url, String sinceOrCtag, int depth, StringBuffer newCtag) throws SardineException {
		StringBuffer ctag = new StringBuffer();
		List<DavResource> all = propfind(url, depth < 0 ? "infinity" : String.valueOf(depth), ctag);
		if (newCtag != null) {
			newCtag.setLength(0);
			newCtag.append(ctag);
		}
		List<DavResource> changed = new ArrayList<DavResource>();
		if (sinceOrCtag == null || sinceOrCtag.length() == 0) {
			return changed;
		}
		Date since = DateUtils.parseDate(sinceOrCtag);
		if (since == null) {
			// a ctag: all members when the folder changed since
			if (!sinceOrCtag.equals(ctag.toString())) {
				for (DavResource r : all) {
					if (!r.isCurrentDirectory()) {
						changed.add(r);
					}
				}
			}
			return changed;
		}
		for (DavResource r : all) {
			if (!r.isCurrentDirectory() && r.getModified() != null && r.getModified().after(since)) {
				changed.add(r);
			}
		}
		return changed;
	}

	private List<DavResource> propfind(String url, String depth, StringBuffer ctag) throws SardineException {
		DavMethod request = new DavMethod("PROPFIND", url);
		request.setHeader("Depth", depth);
		request.setEntity(new StringEntity(PROPFIND_BODY, ContentType.create("text/xml", "UTF-8")));
		HttpResponse response = execute(request);
		check(response, request, url);
		Document doc;
		try {
			HttpEntity entity = response.getEntity();
			if (entity == null) {
				throw new SardineException("Empty PROPFIND reply", url);
			}
			InputStream in = entity.getContent();
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				doc = factory.newDocumentBuilder().parse(in);
			} finally {
				in.close();
			}
		} catch (SardineException e) {
			throw e;
		} catch (Exception e) {
			throw new SardineException("Invalid PROPFIND reply", url, e);
		}

		URI requestUri = URI.create(url);
		String origin = requestUri.getScheme() + "://" + requestUri.getRawAuthority();
		String requestPath = stripSlash(requestUri.getRawPath());

		List<DavResource> result = new ArrayList<DavResource>();
		NodeList responses = doc.getElementsByTagNameNS(DAV, "response");
		for (int i = 0; i < responses.getLength(); i++) {
			Element resp = (Element) responses.item(i);
			String href = text(first(resp, "href"));
			if (href == null) {
				continue;
			}
			String path = href.startsWith("/") ? href : URI.create(href).getRawPath();
			Map<String, String> props = new HashMap<String, String>();
			boolean collection = false;
			NodeList propstats = resp.getElementsByTagNameNS(DAV, "propstat");
			for (int j = 0; j < propstats.getLength(); j++) {
				Element propstat = (Element) propstats.item(j);
				String status = text(first(propstat, "status"));
				if (status != null && !status.contains(" 200")) {
					continue;
				}
				Element prop = first(propstat, "prop");
				if (prop == null) {
					continue;
				}
				for (Node n = prop.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n.getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}
					String local = n.getLocalName();
					if ("resourcetype".equals(local) && DAV.equals(n.getNamespaceURI())) {
						collection = ((Element) n).getElementsByTagNameNS(DAV, "collection").getLength() > 0;
					} else {
						props.put(local, n.getTextContent() == null ? "" : n.getTextContent().trim());
					}
				}
			}
			boolean current = stripSlash(path).equals(requestPath);
			String trimmed = stripSlash(path);
			int slash = trimmed.lastIndexOf('/');
			String name = trimmed.substring(slash + 1);
			String base = origin + trimmed.substring(0, slash + 1);
			String length = props.remove("getcontentlength");
			Long contentLength = null;
			if (length != null && length.length() > 0) {
				try {
					contentLength = Long.valueOf(length);
				} catch (NumberFormatException e) {
					contentLength = null;
				}
			}
			String contentType = props.remove("getcontenttype");
			if (collection) {
				contentType = "httpd/unix-directory";
			}
			Date creation = date(props.remove("creationdate"));
			Date modified = date(props.remove("getlastmodified"));
			if (current && ctag != null && props.get("getctag") != null) {
				ctag.setLength(0);
				ctag.append(props.get("getctag"));
			}
			DavResource resource = new DavResource(base, name, creation, modified, contentType, contentLength, current, props);
			if (current) {
				result.add(0, resource);
			} else {
				result.add(resource);
			}
		}
		return result;
	}

	private static String stripSlash(String path) {
		if (path == null || path.length() == 0) {
			return "";
		}
		return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	private static Date date(String value) {
		if (value == null || value.length() == 0) {
			return null;
		}
		Date d = DateUtils.parseDate(value);
		return d != null ? d : SardineUtil.parseDate(value);
	}

	private static Element first(Element parent, String localName) {
		NodeList list = parent.getElementsByTagNameNS(DAV, localName);
		return list.getLength() > 0 ? (Element) list.item(0) : null;
	}

	private static String text(Element e) {
		return e == null ? null : e.getTextContent().trim();
	}

	@Override
	public InputStream getInputStream(String url) throws SardineException {
		return getInputStream(url, 0);
	}

	@Override
	public InputStream getInputStream(String url, long start) throws SardineException {
		HttpGet request = new HttpGet(url);
		if (start > 0) {
			request.setHeader("Range", "bytes=" + start + "-");
		}
		HttpResponse response = execute(request);
		check(response, request, url);
		try {
			InputStream in = response.getEntity().getContent();
			// a server that ignores the range sends the whole file: skip to the start
			if (start > 0 && response.getStatusLine().getStatusCode() != 206) {
				long left = start;
				while (left > 0) {
					long skipped = in.skip(left);
					if (skipped <= 0) {
						if (in.read() < 0) {
							break;
						}
						skipped = 1;
					}
					left -= skipped;
				}
			}
			return new FilterInputStream(in) {
				private boolean end;

				@Override
				public int read() throws IOException {
					int b = super.read();
					end |= b < 0;
					return b;
				}

				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					int n = super.read(b, off, len);
					end |= n < 0;
					return n;
				}

				// httpclient's close() reads the body to its end: a stream closed before it aborts
				@Override
				public void close() throws IOException {
					if (!end) {
						request.abort();
					}
					super.close();
				}
			};
		} catch (IOException e) {
			request.abort();
			throw new SardineException(e);
		}
	}

	@Override
	public void put(String url, InputStream data, long length) throws SardineException {
		HttpPut request = new HttpPut(url);
		request.setEntity(new InputStreamEntity(data, length));
		simple(request, url);
	}

	@Override
	public void setCustomProps(String url, String namespace, Map<String, String> setProps, List<String> removeProps) throws SardineException {
		int eq = namespace.indexOf('=');
		String prefix = namespace.substring(0, eq);
		String ns = namespace.substring(eq + 1);
		StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><D:propertyupdate xmlns:D=\"DAV:\" xmlns:")
				.append(prefix).append("=\"").append(escape(ns)).append("\">");
		if (setProps != null && !setProps.isEmpty()) {
			body.append("<D:set><D:prop>");
			for (Map.Entry<String, String> e : setProps.entrySet()) {
				body.append('<').append(prefix).append(':').append(e.getKey()).append('>')
						.append(escape(e.getValue() == null ? "" : e.getValue()))
						.append("</").append(prefix).append(':').append(e.getKey()).append('>');
			}
			body.append("</D:prop></D:set>");
		}
		if (removeProps != null && !removeProps.isEmpty()) {
			body.append("<D:remove><D:prop>");
			for (String p : removeProps) {
				body.append('<').append(prefix).append(':').append(p).append("/>");
			}
			body.append("</D:prop></D:remove>");
		}
		body.append("</D:propertyupdate>");
		DavMethod request = new DavMethod("PROPPATCH", url);
		request.setEntity(new StringEntity(body.toString(), ContentType.create("text/xml", "UTF-8")));
		simple(request, url);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Override
	public void delete(String url) throws SardineException {
		simple(new HttpDelete(url), url);
	}

	@Override
	public void createDirectory(String url) throws SardineException {
		simple(new DavMethod("MKCOL", url), url);
	}

	@Override
	public boolean exists(String url) throws SardineException {
		HttpHead request = new HttpHead(url);
		HttpResponse response = execute(request);
		int status = response.getStatusLine().getStatusCode();
		EntityUtils.consumeQuietly(response.getEntity());
		if (status == 404) {
			return false;
		}
		check(response, request, url);
		return true;
	}
}
