/*
 * Abstract base for RPC services that exposes a read-only web method, service.wadl, which returns
 * a WADL document describing the concrete subclass.
 */
package com.obtazo.android.webservice;

import com.obtazo.android.webservice.annotation.WebMethod;
import com.obtazo.android.webservice.annotation.WebParam;
import com.obtazo.android.webservice.annotation.WebParam.Type;
import com.obtazo.android.webservice.annotation.WebService;
import com.obtazo.android.webservice.exception.ServiceException;

import org.w3c.dom.Document;

/**
 * Base class for RPC services.
 */
@WebService
public abstract class RPCService implements RegisteredService {
	@WebMethod(name="service.wadl", readOnly=true)
	public Document processWADL(@WebParam(name="host", type=Type.HEADER) String host) throws ServiceException {
		return WADLResponseHandler.describeService("http://" + host, this);
	}
}
