package com.obtazo.android.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class HttpReqParser {
	private boolean atEof;
	private boolean eofDone;
	private char buffer[];
	private boolean atBol;
	private Reader reader;
	private int yyline;
	private int yycolumn;
	private int yychar;
	private int startRead;
	private int markedPos;
	private int currentPos;
	private int state;
	private int endRead;
	private int lexicalState = 0;
	public static final int YYEOF = -1;
	/* lexical states */
	public static final int YYINITIAL = 0;
	public static final int URL = 2;
	public static final int VERSION = 4;
	public static final int HEADERS = 6;
	private static final int BUFFER_SIZE = 16384;
	private static final String ACTION_PACKED_0 = "\004\0\005\001\002\002\001\0\001\003\001\0\001\004\004\0\001\002\001\0\002\005\001\0\001\005\004\0\003\006";
	private static final int[] LEXSTATE = { 0, 0, 1, 1, 2, 2, 3, 3 };
	private static final char[] CMAP = unpackCMap("\t\0\001\003\001\002\002\0\001\001\022\0\001\003\r\0\001\t\001\007\001\n\t\b\001\013\r\0\001\004\007\0\001\006\003\0\001\005\023\0\001\004\007\0\001\006\003\0\001\005\uff8b\0");

	private static char[] unpackCMap(String stPacked) {
		char[] stResult = new char[65536];
		int stOffset = 0, stIndex = 0;
		while (stOffset < 52) {
			int stCount = stPacked.charAt(stOffset++);
			char stValue = stPacked.charAt(stOffset++);
			do
				stResult[stIndex++] = stValue;
			while (--stCount > 0);
		}
		return stResult;
	}

	public HttpReqParser(InputStream in) {
		this(new InputStreamReader(in));
	}

	public HttpReqParser(Reader reader) {
		buffer = new char[BUFFER_SIZE];
		atBol = true;
		this.reader = reader;
	}

	private boolean refill() throws IOException {
		int read;

		if (startRead > 0) {
			System.arraycopy(buffer, startRead, buffer, 0, endRead - startRead);
			endRead -= startRead;
			currentPos -= startRead;
			markedPos -= startRead;
			startRead = 0;
		}
		if (currentPos >= buffer.length) {
			char[] newBuffer = new char[currentPos * 2];
			System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
			buffer = newBuffer;
		}
		read = reader.read(buffer, endRead, buffer.length - endRead);
		if (read > 0) {
			endRead += read;
			return false;
		}
		if (read == 0) {
			int eof = reader.read();
			if (eof == -1) {
				return true;
			} else {
				buffer[endRead++] = (char) eof;
				return false;
			}
		}
		return true;
	}

	public final void yyclose() throws IOException {
		atEof = true;
		endRead = startRead;
		if (reader != null)
			reader.close();
	}

	public final void yyreset(Reader reader) {
		this.reader = reader;
		atBol = true;
		atEof = false;
		eofDone = false;
		startRead = markedPos = currentPos = endRead = yycolumn = yychar = yyline = 0;
		lexicalState = YYINITIAL;
	}

	public final int yystate() {
		return lexicalState;
	}

	public final void yybegin(int stNewState) {
		lexicalState = stNewState;
	}

	public final String yytext() {
		return new String(buffer, startRead, markedPos - startRead);
	}

	public final char yycharat(int stPos) {
		return buffer[startRead + stPos];
	}

	public final int yylength() {
		return markedPos - startRead;
	}

	/**
	 * Reports an error that occured while scanning.
	 * 
	 * In a wellformed scanner (no or only correct usage of yypushback(int) and
	 * a match-all fallback rule) this method will only be called with things
	 * that "Can't Possibly Happen". If this method is called, something is
	 * seriously wrong (e.g. a JFlex bug producing a faulty scanner etc.).
	 * 
	 * Usual syntax/scanner level error handling should be done in error
	 * fallback rules.
	 * 
	 * @param errorCode
	 *            the code of the errormessage to display
	 */
	private void scanError(int errorCode) {
		String message;
		try {
			message = ERROR_MSG[errorCode];
		} catch (ArrayIndexOutOfBoundsException e) {
			message = ERROR_MSG[ZZ_UNKNOWN_ERROR];
		}

		throw new Error(message);
	}

	/**
	 * Pushes the specified amount of characters back into the input stream.
	 * 
	 * They will be read again by then next call of the scanning method
	 * 
	 * @param number
	 *            the number of characters to be read again. This number must
	 *            not be greater than yylength()!
	 */
	public void yypushback(int number) {
		if (number > yylength())
			scanError(ZZ_PUSHBACK_2BIG);

		markedPos -= number;
	}

	/* error codes */
	private static final int ZZ_UNKNOWN_ERROR = 0;
	private static final int ZZ_NO_MATCH = 1;
	private static final int ZZ_PUSHBACK_2BIG = 2;

	/* error messages for the codes above */
	private static final String ERROR_MSG[] = {
			"Unkown internal scanner error", "Error: could not match input",
			"Error: pushback value was too large" };

	private static final String ATTRIBUTE_PACKED_0 = "\004\0\001\001\001\t\005\001\001\0\001\001\001\0\001\001\004\0\001\001\001\0\002\001\001\0\001\t\004\0\002\001\001\t";

	private static int[] unpackAction() {
		int[] result = new int[32];
		int offset = 0;
		offset = unpackAction(ACTION_PACKED_0, offset, result);
		return result;
	}

	private static int unpackAction(String packed, int offset, int[] result) {
		int i = 0;
		int j = offset;
		int l = packed.length();
		while (i < l) {
			int count = packed.charAt(i++);
			int value = packed.charAt(i++);
			do
				result[j++] = value;
			while (--count > 0);
		}
		return j;
	}

	public HttpRequest getRequest() {
		if (!mbFinished) return null;
		
		return mRequest;
	}

	public int yylex() throws IOException {
		int zzInput;
		int action;

		// cached fields:
		int currentPosL;
		int zzMarkedPosL;
		int endReadL = endRead;
		char[] zzBufferL = buffer;
		char[] zzCMapL = CMAP;

		int[] actionL = ACTION;
		int[] yyRowMapl = ROWMAP;
		int[] yyTrans_l = TRANS;
		int[] yyAttr_l = ATTRIBUTE;

		while (true) {
			zzMarkedPosL = markedPos;

			action = -1;

			startRead = currentPosL = currentPos = zzMarkedPosL;

			state = LEXSTATE[lexicalState];

			zzForAction: {
				while (true) {

					if (currentPosL < endReadL)
						zzInput = zzBufferL[currentPosL++];
					else if (atEof) {
						zzInput = YYEOF;
						break zzForAction;
					} else {
						// store back cached positions
						currentPos = currentPosL;
						markedPos = zzMarkedPosL;
						boolean eof = refill();
						// get translated positions and possibly new buffer
						currentPosL = currentPos;
						zzMarkedPosL = markedPos;
						zzBufferL = buffer;
						endReadL = endRead;
						if (eof) {
							zzInput = YYEOF;
							break zzForAction;
						} else {
							zzInput = zzBufferL[currentPosL++];
						}
					}
					int yyn = yyTrans_l[yyRowMapl[state] + zzCMapL[zzInput]];
					if (yyn == -1)
						break zzForAction;
					state = yyn;

					int yyAttributes = yyAttr_l[state];
					if ((yyAttributes & 1) == 1) {
						action = state;
						zzMarkedPosL = currentPosL;
						if ((yyAttributes & 8) == 8)
							break zzForAction;
					}

				}
			}

			// store back cached position
			markedPos = zzMarkedPosL;

			if (action >= 0)
				action = actionL[action];

			switch (action) {

			case 7: {
				break;
			}
			case 9: {
				break;
			}
			case 5: {
				mRequest.addHeader(yytext().trim());
				break;
			}
			case 10: {
				break;
			}
			case 6: {
				mRequest.setVersion(yytext().trim());
				yybegin(HEADERS);
				break;
			}
			case 11: {
				break;
			}
			case 8: {
				break;
			}
			case 3: {
				mRequest.setMethod(yytext().trim());
				yybegin(URL);
				break;
			}
			case 12: {
				break;
			}
			case 2: {
				mbFinished = true;
				yyclose();
				break;
			}

			case 4: {
				if (mRequest.setRequestUrl(yytext().trim()) == false) {
					throw new IOException("invalid URL");
				}
				yybegin(VERSION);
				break;
			}
			case 1: {
				throw new IOException("Illegal character <" + yytext() + ">");
			}
			default:
				if (zzInput == YYEOF && startRead == currentPos) {
					atEof = true;
					return YYEOF;
				} else {
					scanError(ZZ_NO_MATCH);
					break;// end of switch action
				}
			}
		}
	}

	private static final int[] ATTRIBUTE = unpackAttribute();

	private static int[] unpackAttribute() {
		int[] result = new int[32];
		int offset = 0;
		offset = unpackAttribute(ATTRIBUTE_PACKED_0, offset, result);
		return result;
	}

	private static int unpackAttribute(String packed, int offset, int[] result) {
		int i = 0; /* index in packed string */
		int j = offset; /* index in unpacked array */
		int l = packed.length();
		while (i < l) {
			int count = packed.charAt(i++);
			int value = packed.charAt(i++);
			do
				result[j++] = value;
			while (--count > 0);
		}
		return j;
	}

	private static final int[] ROWMAP = unpackRowMap();
	private static final String ROWMAP_PACKED_0 = "\0\0\0\f\0\u0018\0$\u00000\0<\0H\0T\0`\0l\0x\u00000\0\u0084\0H\0\u0090\0\u009c\0`\0\u00a8\0\u00b4\0`\0\u00c0\0\u00cc\0\u00d8\0\u00e4\0<\0\u00f0\0\u00fc\0\u0108\0\u0114\0\u0120\0\u012c\0<";

	private static int[] unpackRowMap() {
		int[] result = new int[32];
		int offset = 0;
		offset = unpackRowMap(ROWMAP_PACKED_0, offset, result);
		return result;
	}

	private static int unpackRowMap(String packed, int offset, int[] result) {
		int i = 0; /* index in packed string */
		int j = offset; /* index in unpacked array */
		int l = packed.length();
		while (i < l) {
			int high = packed.charAt(i++) << 16;
			result[j++] = high | packed.charAt(i++);
		}
		return j;
	}

	private static final String TRANS_PACKED_0 = "\003\005\001\006\b\005\003\007\001\006\b\007\004\006\001\b\007\006\001\t\001\n\001\013\001\006\007\t\001\006\003\f\001\r\b\f\f\0\003\016\001\017\b\016\005\0\001\020\006\0\003\021\001\022\007\021\001\023\002\021\001\024\001\022\007\021\001\023\001\021\001\024\001\021\001\022\007\021\001\023\003\0\001\r\013\0\001\017\r\0\001\025\t\0\001\022\007\0\002\023\001\026\001\027\t\023\006\0\001\030\007\0\001\031\n\0\001\031\021\0\001\032\f\0\001\033\f\0\001\034\n\0\001\035\001\0\001\035\002\0\001\036\001\037\013\0\001 \n\0\001 \n\0";

	private static final int[] TRANS = unpackTrans();

	private static int[] unpackTrans() {
		int[] result = new int[312];
		int offset = 0;
		offset = unpackTrans(TRANS_PACKED_0, offset, result);
		return result;
	}

	private static int unpackTrans(String packed, int offset, int[] result) {
		int i = 0; /* index in packed string */
		int j = offset; /* index in unpacked array */
		int l = packed.length();
		while (i < l) {
			int count = packed.charAt(i++);
			int value = packed.charAt(i++);
			value--;
			do
				result[j++] = value;
			while (--count > 0);
		}
		return j;
	}

	private static final int[] ACTION = unpackAction();
	private HttpRequest mRequest = new HttpRequest();

	private boolean mbFinished = false;
}
