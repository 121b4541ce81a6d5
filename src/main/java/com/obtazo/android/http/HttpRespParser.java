package com.obtazo.android.http;

import java.io.IOException;
import java.io.Reader;

/**
 * Scanner for the head of an HTTP response (status line and headers), the counterpart of
 * HttpReqParser: yylex() reads until the empty line that ends the head, or until the end of the
 * input, and then returns YYEOF. getResponse() gives the response only once the head was complete.
 */
public class HttpRespParser {
	public static final int YYEOF = -1;
	/* lexical states */
	public static final int YYINITIAL = 0;
	public static final int HEADERS = 2;

	private final Reader reader;
	private int lexicalState = YYINITIAL;
	private boolean atEof;
	private HttpResponse mResponse = new HttpResponse();
	private boolean mbFinished = false;

	public HttpRespParser(Reader reader) {
		this.reader = reader;
	}

	public HttpResponse getResponse() {
		if (!mbFinished) return null;

		return mResponse;
	}

	/** Reads one line without its CR LF (a bare LF ends a line too); null at the end of the input. */
	private String readLine() throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = reader.read()) != -1) {
			if (c == '\n') {
				int end = line.length();
				return (end > 0 && line.charAt(end - 1) == '\r') ? line.substring(0, end - 1) : line.toString();
			}
			line.append((char) c);
		}
		atEof = true;
		return line.length() > 0 ? line.toString() : null;
	}

	public int yylex() throws IOException {
		while (!mbFinished && !atEof) {
			String line = readLine();
			if (line == null) {
				break;
			}
			if (lexicalState == YYINITIAL) {
				// "HTTP/1.1 200 OK": version, code and an optional reason phrase
				String[] parts = line.trim().split(" ", 3);
				if (parts.length < 2 || !parts[0].toUpperCase().startsWith("HTTP/")
						|| !mResponse.setStatusCode(parts[1])) {
					throw new IOException("Illegal status line <" + line + ">");
				}
				mResponse.setVersion(parts[0]);
				mResponse.setStatusText(parts.length > 2 ? parts[2] : "");
				lexicalState = HEADERS;
			} else if (line.length() == 0) {
				mbFinished = true;
				yyclose();
			} else if (!mResponse.addHeader(line)) {
				throw new IOException("Illegal header <" + line + ">");
			}
		}
		return YYEOF;
	}

	public final void yyclose() throws IOException {
		atEof = true;
		reader.close();
	}
}
