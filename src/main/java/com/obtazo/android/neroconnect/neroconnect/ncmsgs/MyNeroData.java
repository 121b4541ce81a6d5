/*
 * Holds the data element that default requests and responses carry: account fields, two ust
 * tokens, an expiry, device specs and three timestamps. The flag and the dates live in private
 * fields. Annotated accessor pairs convert them for the serializer, the flag to and from 0/1
 * integers and the dates to and from strings through NCUtils. Plain Boolean and Date accessors
 * serve the other callers.
 */
package com.obtazo.android.neroconnect.neroconnect.ncmsgs;

import com.obtazo.android.neroconnect.neroconnect.NCUtils;
import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlElements;
import com.obtazo.android.serializer.annotation.XmlRootElement;

import java.util.Date;

@XmlRootElement(name = "data", namespace = "")
public class MyNeroData {
	/**
	 * The flag has three states: null stays null, true becomes 1 and false becomes 0.
	 */
	@XmlElement(name="authenticated")
	public Integer getAuthenticated() {
		if (null == authenticated) {
			return null;
		}
		return (authenticated)?1:0;
	}
	
	@XmlElement(name="authenticated")
	public void setAuthenticated(Integer authenticated) {
		if (authenticated == null) {
			this.authenticated = null;
		} else {
			this.authenticated = (authenticated != 0)?true:false;
		}
	}
	
	/**
	 * An unset flag counts as false here.
	 */
	public boolean isAuthenticated() {
		return authenticated != null && authenticated;
	}
	
	public void setAuthtenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}
	
	private Boolean authenticated = null;
	@XmlElement(name="ust1")
	public MyNeroUst ust1;
	@XmlElement(name="ust2")
	public MyNeroUst ust2;
	@XmlElement(name="expire")
	public Integer expire = null;
	@XmlElement(name="id")
	public String id;
	
	@XmlElement(name="forename")
	public String forename;
	@XmlElement(name="surname")
	public String surname;
	@XmlElement(name="nickname")
	public String nickname;
	@XmlElement(name="password")
	public String password;
	
	/**
	 * The string form of the creation date comes from NCUtils.formatDate, and the setter below
	 * parses it back with NCUtils.parseDate; the changed and last-login pairs work the same way.
	 */
	@XmlElement(name="created")
	public String getCreated() {
		return NCUtils.formatDate(mCreated);
	}
	
	public Date getCreatedDate() {
		return mCreated;
	}
	
	@XmlElement(name="created")
	public void setCreated(String dateStr) {
		mCreated = NCUtils.parseDate(dateStr);
	}
	
	public void setCreatedDate(Date date) {
		mCreated = date;
	}
	
	@XmlElement(name="changed")
	public String getChanged() {
		return NCUtils.formatDate(mChanged);
	}
	
	public Date getChangedDate() {
		return mChanged;
	}
	
	@XmlElement(name="changed")
	public void setChanged(String dateStr) {
		mChanged = NCUtils.parseDate(dateStr);
	}
	
	public void setChangedDate(Date date) {
		mChanged = date;
	}
	
	@XmlElement(name="lastlogin")
	public String getLastLogin() {
		return NCUtils.formatDate(mLastLogin);
	}
	
	public Date getLastLoginDate() {
		return mLastLogin;
	}
	
	@XmlElement(name="lastlogin")
	public void setLastLogin(String dateStr) {
		mLastLogin = NCUtils.parseDate(dateStr);
	}
	
	public void setLastLoginDate(Date date) {
		mLastLogin = date;
	}
	
	private Date mCreated;
	private Date mChanged;
	private Date mLastLogin;
	
	/**
	 * The devices element holds repeated item children, each read as a MyNeroDeviceSpec.
	 */
	@XmlElement(name="devices")
	@XmlElements(@XmlElement(name="item", type=MyNeroDeviceSpec.class))
	public MyNeroDeviceSpec[] devSpecs;
	@XmlElement(name="item")
	public MyNeroDeviceSpec devSpec;
	@XmlElement(name="deviceid")
	public String deviceID;
}
