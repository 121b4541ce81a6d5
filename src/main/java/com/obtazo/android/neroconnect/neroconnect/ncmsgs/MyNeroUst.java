/*
 * A token record with the token string and issued and expired instants. The instants are held as
 * Date objects. The annotated string accessors convert them through NCUtils for the serializer,
 * while the Inst accessors give callers the Date directly.
 */
package com.obtazo.android.neroconnect.neroconnect.ncmsgs;

import com.obtazo.android.neroconnect.neroconnect.NCUtils;
import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlRootElement;

import java.util.Date;

@XmlRootElement(name = "ust", namespace = "")
public class MyNeroUst {
	@XmlElement(name = "token", nillable = false)
	public String token;
	
	private Date issued;
	private Date expired;
	
	public Date getIssuedInst() {
		return issued;		
	}
	
	public void setIssuedInst(Date dt) { 
		issued = dt;
	}
	
	@XmlElement(name = "issued")
	public String getIssued() {
		return NCUtils.formatDate(this.issued);
	}
	
	@XmlElement(name = "issued")
	public void setIssued(String dateStr) {
		this.issued = NCUtils.parseDate(dateStr);
	}
	
	public Date getExpiredInst() {
		return expired;		
	}
		
	
	public void setExpiredInst(Date dt) { 
		expired = dt;
	}
	
	/**
	 * Only the expired element is marked nillable, and token is marked not nillable.
	 */
	@XmlElement(name = "expired", nillable = true)
	public String getexpired() {
		return NCUtils.formatDate(this.expired);
	}
	
	@XmlElement(name = "expired", nillable = true)
	public void setExpired(String dateStr) {
		this.expired = NCUtils.parseDate(dateStr);
	}
}
