/*
 * Exposes an RPC web service whose two methods, for sending and splitting short messages, do no
 * real work: each only logs the same error under the "SMSMessage" tag. The constructor and the
 * registration hooks are empty, so no state is kept between calls.
 */
package com.obtazo.android.neroconnect.services.messageservice;

import android.content.Context;
import android.util.Log;

import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlElements;
import com.obtazo.android.serializer.annotation.XmlRootElement;
import com.obtazo.android.webservice.RPCService;
import com.obtazo.android.webservice.annotation.WebMethod;
import com.obtazo.android.webservice.annotation.WebParam;
import com.obtazo.android.webservice.annotation.WebService;
import com.obtazo.android.webservice.exception.ServiceException;

import java.util.ArrayList;
import java.util.logging.Logger;

@WebService
public class MessageService extends RPCService {

	/**
	 * Class-wide logger; the methods below report through android.util.Log instead.
	 */
	public static Logger log = Logger
			.getLogger(MessageService.class.getSimpleName());
   

	public MessageService(Context context) {
		
	}
	
	@Override
    public void onRegister() {
     
    }

    @Override
    public void onUnregister() {
        
    }
    
    /**
     * Sending messages is not supported; only logs an error.
     * @return always true
     * @throws ServiceException
     */
    @WebMethod(readOnly = false)
	public boolean sendShortMessage(
			@WebParam(name = "destination") String destination,
			@WebParam(name = "message") String message)
			throws ServiceException {
		
    	Log.e("SMSMessage", "message service can not be used!");
    	return true;
		
	}

	/**
	 * Marked read-only, with the result mapped to an XML root "message" in the given namespace and
	 * each list item becoming a "part" element. The body logs the error and returns null, not a
	 * list.
	 */
	@WebMethod(readOnly = true)
	@XmlRootElement(namespace = "urn:android.obtazo.com:xsd", name = "message")
	@XmlElements(@XmlElement(name = "part", type = String.class))
	public ArrayList<String> divideMessage(
			@WebParam(name = "message") String message)
			throws ServiceException {
		
		Log.e("SMSMessage", "message service can not be used!");
		
		return null;
	}


}
