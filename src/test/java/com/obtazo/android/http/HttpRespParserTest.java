/*
 * Checks the HTTP response-head lexer, which builds a response from a status line and headers, and
 * the chunk-size parser's handling of an incomplete size line.
 */
package com.obtazo.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.obtazo.AppTestRunner;

import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class HttpRespParserTest {
    /**
     * Runs the lexer until YYEOF; the response is read afterwards through getResponse.
     */
    private static HttpRespParser parse(String head) throws IOException {
        HttpRespParser parser = new HttpRespParser(new StringReader(head));
        while (parser.yylex() != HttpRespParser.YYEOF) {
        }
        return parser;
    }

    @Test
    public void parsesAResponseHead() throws IOException {
        HttpResponse response = parse("HTTP/1.1 206 Partial Content\r\nContent-Length: 12\r\n"
                + "Transfer-Encoding: chunked\r\nConnection: close\r\n\r\nbody").getResponse();
        assertEquals(206, response.getStatusCode());
        assertEquals("Partial Content", response.getStatusText());
        assertEquals(CommonDefines.Version.Http_1_1, response.getVersion());
        // Header lookup ignores case: upper-case, lower-case and mixed spellings all find the
        // parsed values.
        assertEquals("12", response.getHeader("CONTENT-LENGTH"));
        assertEquals("close", response.getHeader("connection"));
        assertEquals("chunked", response.getHeader("TRANSFER-ENCODING"));
    }

    @Test
    public void givesNoResponseForAnUnfinishedOrBrokenHead() throws IOException {
        // Without the blank line that ends the head there is no response; a non-numeric status
        // code makes lexing throw IOException.
        assertNull(parse("HTTP/1.0 200 OK\r\nServer: x\r\n").getResponse());
        try {
            parse("HTTP/1.1 abc OK\r\n\r\n");
            fail("a status line without a code was accepted");
        } catch (IOException expected) {
        }
    }

    @Test
    public void aChunkSizeLineSplitAcrossBuffersIsLeftForTheNext() {
        ByteBuffer buf = ByteBuffer.wrap("1A".getBytes());
        // A size line with no line end yet returns CONTINUE and leaves the position at 0, so those
        // bytes are read again once more data arrives.
        assertEquals(ChunkParser.CONTINUE, ChunkParser.parse(buf, ChunkParser.CONTINUE, 0));
        assertEquals(0, buf.position());
    }
}
