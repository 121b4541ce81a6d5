/*
 * Forwards one HTTP response from an already-open socket to an output stream as a streaming
 * entity, so an HttpClient request can pipe a server reply onward. writeTo reads the header block
 * byte by byte, parses it with HttpRespParser, and writes it out unchanged. It then copies the
 * body by one of three strategies: chunked framing, a known Content-Length, or reading until end
 * of stream. The outcome is left as bit flags in iResult, which the caller reads through getResult
 * after writeTo returns, to decide whether to read another response and whether to close the
 * socket.
 */
package com.obtazo.android.neroconnect.neroconnect;

import com.obtazo.android.http.CommonDefines;
import com.obtazo.android.http.HttpRespParser;
import com.obtazo.android.http.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Socket;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

public class NCEntity implements HttpEntity {
	/**
	 * Result flags are OR-ed together into iResult; RESULT_NEXT is CONTINUE|STOP, that is 0x3.
	 */
	protected static final int RESULT_CONTINUE = 0x1;
	protected static final int RESULT_STOP = 0x2;
	protected static final int RESULT_NEXT = RESULT_CONTINUE|RESULT_STOP;
	protected static final int RESULT_CLOSE_PIMSOCKET = 0x40;
	/**
	 * Shared by all instances; it only ever supplies the constant header returned by
	 * getContentType.
	 */
	private static Logger log=Logger.getLogger(NCEntity.class.getSimpleName());
	private static Header contentType=
		new BasicHeader("Content-Type", "application/octet-stream");;
	private boolean bStreaming=true;
	private Socket socket=null;
	private ISessionState sessionState=null;
	private int iResult=0;
	
	private String proxyUrl;

	public NCEntity(Socket socket, ISessionState sessionState, String proxyUrl)
    {
		this.proxyUrl=proxyUrl;
		this.socket=socket;
		this.sessionState=sessionState;
    }
	
	@Override
	public InputStream getContent() throws IOException {
		return null;
	}

	@Override
	public Header getContentEncoding() {
		return null;
	}

	@Override
	public long getContentLength() {
		return -1;
	}

	@Override
	public Header getContentType() {
		return contentType;
	}

	@Override
	public boolean isChunked() {
		return true;
	}

	/**
	 * The socket stream can be read only once, so the entity cannot be written a second time.
	 */
	@Override
	public boolean isRepeatable() {
		return false;
	}

	@Override
	public boolean isStreaming() {
		return bStreaming;
	}

	@Override
	public void consumeContent() throws IOException {
		bStreaming=false;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		// Reading one byte at a time ensures no body byte is pulled from the socket before the
		// header block has been parsed.
		InputStream input = socket.getInputStream();
		StringBuffer strBuf=new StringBuffer();
		int iRead=-1;
		while(true){
			try {
				iRead=input.read();				
			}catch(Exception e){				
				log.severe(e.getMessage());
				iRead=-1;
			}
			if(iRead==-1){
				break;
			}			
			strBuf.append((char)iRead);
			// CommonDefines.endsWithCRLF2 is only checked after a CR or LF byte, since the header
			// end can only follow one of them.
			if(iRead=='\r'||iRead=='\n'){				
				if(CommonDefines.endsWithCRLF2(strBuf)){
					break;
				}
			}
		}
		String strResp=strBuf.toString();
		StringReader sr=new StringReader(strResp);
		HttpRespParser respParser=new HttpRespParser(sr);
		// The lexer must run until it returns -1 so that the parser has built the complete
		// response before getResponse is called.
		while(respParser.yylex()!=-1){}
		sr.close();
		HttpResponse response=respParser.getResponse();
		// Nothing has been written to out yet, so the caller gets STOP plus CLOSE and no bytes.
		if(response==null){
			log.warning("thread-id: "+String.valueOf(Thread.currentThread().getId())+"response vom PIMServer is null");
			iResult=RESULT_STOP|RESULT_CLOSE_PIMSOCKET;
			bStreaming=false;
			return;
		}
		String strContentLength = response.getHeader("CONTENT-LENGTH");
		String strConnection = response.getHeader("CONNECTION");
		CommonDefines.Version sessionVersion=response.getVersion();
		// HTTP/1.1 closes only on an explicit "Connection: close"; any other version closes unless
		// "keep-alive" is sent, and a missing header also closes.
		boolean bCloseSess=(sessionVersion==CommonDefines.Version.Http_1_1 && "close".equalsIgnoreCase(strConnection)) ||  //HTTP 1.1
				(sessionVersion!=CommonDefines.Version.Http_1_1 && !"keep-alive".equalsIgnoreCase(strConnection));
		NeroConnSession.ChunkInfo chunkInfo=null;
		NeroConnSession.BodySizeInfo bodySizeInfo=null;
		// With no Content-Length, chunked handling is used only if Transfer-Encoding equals
		// "chunked" exactly. Otherwise both infos stay null and the body is read until end of
		// stream.
		if(strContentLength==null){
			if("chunked".equals(response.getHeader("TRANSFER-ENCODING"))){
				chunkInfo = new NeroConnSession.ChunkInfo();			
			}			
		}else if(strContentLength!=null){
			bodySizeInfo=new NeroConnSession.BodySizeInfo();
			try{
				int iSize=Integer.parseInt(strContentLength);
				bodySizeInfo.miContentLength=iSize;
				bodySizeInfo.miLeftContentLength=iSize;
			}catch(NumberFormatException e){
				// A non-numeric Content-Length also falls through to the read-until-end-of-stream
				// branch.
				bodySizeInfo=null;
			}
		}
		if(strResp!=null){
			log.warning("thread-id: "+String.valueOf(Thread.currentThread().getId())+"forwarding the response headers to "+proxyUrl);
			out.write(strResp.getBytes("UTF-8"));
		}
		log.warning("thread-id: "+String.valueOf(Thread.currentThread().getId())+"forwarding the response body to "+proxyUrl);
		int tempBufLen=1024;
		byte[] buf=new byte[tempBufLen];
		if(chunkInfo!=null){
			// Buffer state: bytes from iReadOffset up to iAvailLen are read but not yet forwarded.
			// miLastChunkSize is the full wire size of the current chunk and miLastReadChunkSize
			// is how much of it has been written.
			int iReadOffset=0;
			int iAvailLen=0;
			int iWriteLen=0;
			boolean bSucc=true;
			boolean bRead=true;
			String strLen=null;
			while(true){				
				// A chunk's wire size is hex value + size-line length + 4 (two CRLFs), so the
				// terminating "0" chunk gives 0+1+4 = 5.
				if(chunkInfo.miLastChunkSize==5
						&& chunkInfo.miLastReadChunkSize==chunkInfo.miLastChunkSize){// the terminating zero-size chunk has been forwarded
					break;
				}
				if(bRead){
					// Only when the buffer is full are the unforwarded bytes moved to the front,
					// making room for the next read.
					if((tempBufLen-iAvailLen)==0){
						if(iReadOffset<iAvailLen){
							System.arraycopy(buf, iReadOffset, buf, 0, iAvailLen-iReadOffset);
						}
						iAvailLen=iAvailLen-iReadOffset;
						iReadOffset=0;
					}
					iRead=input.read(buf, iAvailLen, tempBufLen-iAvailLen);
					if(iRead==-1){
						bSucc=false;
						break;
					}
					iAvailLen+=iRead;						
				}				
				// A new size line is parsed at the start, and after each chunk has been completely
				// forwarded. Example: "1a" gives 26+4+2 = 32 bytes, covering "1a\r\n", 26 data
				// bytes and "\r\n".
				if(chunkInfo.miLastChunkSize==-1||(chunkInfo.miLastChunkSize==chunkInfo.miLastReadChunkSize)){
					StringBuffer lenBuf=new StringBuffer();
					// the chunk size line is forwarded as part of the chunk, so the offset is not moved
					int iLenEnd=iReadOffset;
					while(iLenEnd<iAvailLen){
						if(buf[iLenEnd]=='\r'){
							break;
						}
						lenBuf.append((char)buf[iLenEnd]);
						iLenEnd++;
					}
					// No CR yet means the size line is incomplete, so more bytes are read and the
					// line is parsed again.
					if(iLenEnd>=iAvailLen){
						bRead=true;
						continue;
					}
					strLen=lenBuf.toString();
					try{
						chunkInfo.miLastChunkSize=Integer.parseInt(strLen, 16)+4+strLen.length();
						chunkInfo.miLastReadChunkSize=0;
					}catch(NumberFormatException e){
						log.severe(e.getMessage());
						bSucc=false;
						break;
					}								
				}
				iWriteLen=chunkInfo.miLastChunkSize-chunkInfo.miLastReadChunkSize;					
				// The buffer holds less than the rest of the chunk, so everything buffered is
				// forwarded and the loop reads again.
				if((iAvailLen-iReadOffset)<iWriteLen){
					int iWriteNum=0;
					int iLoopTime=0;							
					// An OutOfMemoryError while writing is retried up to three times, one second
					// apart. An IOException ends the attempt at once.
					while(iWriteNum==0){
						try{
							out.write(buf, iReadOffset, iAvailLen-iReadOffset);
							out.flush();
							iWriteNum=1;
						}catch(OutOfMemoryError e){
							//does 3 times retry
							if(iLoopTime<3){
								iLoopTime++;
								try {
									Thread.sleep(1000);
									continue;
								} catch (InterruptedException e1) {
								}
							}
							break;
						}catch(IOException e){
							log.warning("thread-id: "+Thread.currentThread().getId()+" "+e.getMessage());
							break;
						}
					}							
					if(iWriteNum==0){
						log.severe("thread-id: "+Thread.currentThread().getId()+"; congest when piping from PIMServer to NeroConnect");
						iResult=RESULT_STOP|RESULT_CLOSE_PIMSOCKET;
						bStreaming=false;
						return;
					}
					chunkInfo.miLastReadChunkSize+=(iAvailLen-iReadOffset);
					iReadOffset+=(iAvailLen-iReadOffset);
					if(iReadOffset==iAvailLen){
						iReadOffset=0;
						iAvailLen=0;
					}
					bRead=true;	//read new chunk
				}else{
					chunkInfo.miLastReadChunkSize=chunkInfo.miLastChunkSize;
					try{
						out.write(buf, iReadOffset, iWriteLen);
						iReadOffset+=iWriteLen;
						bRead=false;
					}catch(IOException e){
						log.warning("thread-id: "+Thread.currentThread().getId()+e.getMessage());
						iResult=RESULT_STOP|RESULT_CLOSE_PIMSOCKET;
						bStreaming=false;
						return;			
					}	
				}									
			}	
			out.flush();		
			if(!bSucc){																						
				iResult=RESULT_STOP|RESULT_CLOSE_PIMSOCKET;
				bStreaming=false;
				return;			
			}			
		}else if(bodySizeInfo!=null){
			int iReadSize;
			int iTotalRead=0;
			iRead=0;
			// Reads are capped at the remaining length so that bytes of a following response stay
			// on the socket. Example: Content-Length 2500 reads 1024, 1024, then 452.
			while(bodySizeInfo.miLeftContentLength>0){
				iReadSize=Math.min(tempBufLen, bodySizeInfo.miLeftContentLength);
				iRead=input.read(buf, 0, iReadSize);
				if(iRead==-1){
					break;
				}
				out.write(buf, 0, iRead);
				bodySizeInfo.miLeftContentLength-=iRead;
				iTotalRead+=iRead;
			}			
			log.warning("thread-id: "+Thread.currentThread().getId()+"; Totally "+iTotalRead+" bytes have been forwarded.");
			log.warning("thread-id: "+Thread.currentThread().getId()+"; Totally "+iTotalRead+"; "+bodySizeInfo.miContentLength+" bytes have been forwarded.");
			out.flush();
			// An early end of stream leaves miLeftContentLength above zero, and the socket cannot
			// be reused.
			if(iRead==-1){
				iResult|=RESULT_CLOSE_PIMSOCKET;
			}			
		}else{
			// Without a known length the body ends only at end of stream, so the socket is always
			// marked for closing.
			int iTotalRead=0;			
			while((iRead=input.read(buf))!=-1){							
				out.write(buf, 0, iRead);
				iTotalRead+=iRead;
			}			
			log.warning("Totally "+iTotalRead+" bytes have been forwarded.");
			out.flush();
			iResult|=RESULT_CLOSE_PIMSOCKET;
		}
		if(bCloseSess){
			iResult|=RESULT_CLOSE_PIMSOCKET;
		}
		// An interim 1xx reply on a socket that stays open yields CONTINUE alone, so the caller
		// reads the final response. Every other case adds STOP as well.
		if(response.getStatusCode()/100==1 
				&& (iResult&RESULT_CLOSE_PIMSOCKET)==0){
			//for 100 continue
			iResult|=RESULT_CONTINUE;
		}else{
			iResult|=RESULT_NEXT;			
		}
		log.warning("thread id: "+String.valueOf(Thread.currentThread().getId())+" "+"received response with "
				+response.getStatusCode()+" go on to read the responses from PIM-Server");
		out.flush();
		bStreaming=false;
	}
	
	/**
	 * Meaningful only after writeTo has returned; it reports the flags accumulated by that call.
	 */
	protected int getResult(){
		return iResult;
	}

}
