/*
 * Walks HTTP chunked framing in a byte buffer, skipping each hex size line together with the chunk
 * data and its CRLF. It returns how far it got, so the caller can resume with the next buffer.
 */
package com.obtazo.android.http;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ChunkParser {
	public static final int ERROR = 0;
	public static final int CONTINUE = -1;

	public static int parse (ByteBuffer buf, int last, int lastSize) throws IllegalArgumentException {
	    int		endPos = CONTINUE;

		if (last > 2) {
			if (lastSize > last)
				throw new IllegalArgumentException("invalid last chunk size");
			// After this, last holds the bytes of the previous chunk still to skip; if the buffer
			// is shorter than that, the unchanged original total is returned.
			last -= lastSize;
			if (buf.remaining() < last)
				return last + lastSize;
			((Buffer) buf).position(buf.position() + last);
		}

		while (buf.hasRemaining()) {
			StringBuffer numStr = new StringBuffer();
			int b;
			int lineStart = buf.position();
			while ((b = buf.get()) != '\r' && buf.hasRemaining()) 
				numStr.append((char)b);
			// A size line without its CRLF goes on in the next buffer: it is left unread for then.
			if (b != '\r' || !buf.hasRemaining()) {
				((Buffer) buf).position(lineStart);
				return CONTINUE;
			}
			
			try {
				int num = Integer.parseInt(numStr.toString().trim(), 16);
				// Two extra bytes cover the CRLF after the data, so "5\r\nhello\r\n" gives 7.
				endPos = num + 2;
				// This consumes the LF that follows the CR.
				buf.get();
				// When the buffer ends inside this chunk, the bytes it still needs are returned.
				if (endPos > buf.remaining())
					return endPos;
				((Buffer) buf).position(buf.position() + endPos);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("invalid chunk size" + numStr.toString());
			} 
		} 
		
		// This is the last chunk's size plus 2, or CONTINUE if no size line was read.
		return endPos;
	}
}
