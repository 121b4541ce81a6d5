/*
 * Shared HTTP constants: the supported protocol versions with their wire strings, the CRLF line
 * ending, and a check for the blank line that ends a header block.
 */
package com.obtazo.android.http;

public class CommonDefines {
	public static enum	Version {
		unknown,
		Http_1_0,
		Http_1_1,
	};
	public static final String CRLF = "\r\n";
	
	public static enum RetCode {
			CONTINUE,
			TERMINATED,
			SUCCESS,
	};

	public static String toVersionStr(Version v) {
		switch (v) {
		case Http_1_0:
			return "HTTP/1.0";
		case Http_1_1:
			return "HTTP/1.1";
		default:
			// The unknown version has no wire string, and the serialize methods turn this null
			// into failure.
			return null;
		}
	}

	/**
	 * Only the last four chars are checked: a doubled \n or \r passes, as does a repeated pair of
	 * them such as \r\n\r\n. Text shorter than four chars is false.
	 */
	public static boolean endsWithCRLF2(StringBuffer buf) {
		if (buf == null || buf.length() < 4)
			return false;

		int 		i = buf.length() - 1;
		char		c1, c2, c3, c4;

		c1 = buf.charAt(i-3);
		c2 = buf.charAt(i-2);
		c3 = buf.charAt(i-1);
		c4 = buf.charAt(i);

		if (c3 == c4 && (c4 == '\n' || c3 == '\r'))
			return true;
		else if (c2 == c4 && c1 == c3 && (c4 == '\n' || c4 == '\r') && (c3 == '\n' || c3 == '\r'))
			return true;
		else
			return false;
	}
}
