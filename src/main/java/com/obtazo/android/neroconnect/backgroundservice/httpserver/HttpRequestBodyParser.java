/*
 * Parses a request body as XML and returns its root element, writing a 406 error response into the
 * given HttpResponse when the body is missing or cannot be parsed. It returns null both when no
 * content type is given, without touching the response, and after any error. A null result with
 * the response already set therefore means the error has been reported.
 */
package com.obtazo.android.neroconnect.backgroundservice.httpserver;

import android.util.Log;

import com.obtazo.android.common.HttpUtils;
import com.obtazo.android.webservice.xmlhelper.XmlDocument;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class HttpRequestBodyParser {

	public static Element parseXmlBody(HttpResponse response, InputStream inputStream,
			String contentType) {
		if (contentType == null) {
			return null;
		}

		if (inputStream == null) {
			HttpUtils.sendErrorResponse(response, HttpStatus.SC_NOT_ACCEPTABLE,
					"Request body content could not be parsed.");
			return null;
		}

		// Each of the three parse exceptions is logged and answered with 406 "Malformed request
		// body.", leaving node null.
		Element node = null;
		try {
			node = XmlDocument.createRootFromDocument(inputStream);
		} catch (IOException e) {
			Log.w(HttpServer.class.getSimpleName(),
					String.format("IOException parsing request body: " + e.getMessage()));
			e.printStackTrace();
			HttpUtils.sendErrorResponse(response, HttpStatus.SC_NOT_ACCEPTABLE,
					"Malformed request body.");
		} catch (ParserConfigurationException e) {
			Log.w(
					HttpServer.class.getSimpleName(),
					String.format("ParserConfigurationException IOException parsing request body: "
							+ e.getMessage()));
			e.printStackTrace();
			HttpUtils.sendErrorResponse(response, HttpStatus.SC_NOT_ACCEPTABLE,
					"Malformed request body.");
		} catch (SAXException e) {
			Log.w(HttpServer.class.getSimpleName(),
					String.format("SAXException parsing request body: " + e.getMessage()));
			e.printStackTrace();
			HttpUtils.sendErrorResponse(response, HttpStatus.SC_NOT_ACCEPTABLE,
					"Malformed request body.");
		}
		return node;
	}

}
