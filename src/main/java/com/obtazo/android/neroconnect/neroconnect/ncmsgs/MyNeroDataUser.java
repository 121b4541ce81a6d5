/*
 * Holds user profile data for user requests and responses. Every field is a plain string bound to
 * the element named in its annotation, with the lang element held in language.
 */
package com.obtazo.android.neroconnect.neroconnect.ncmsgs;

import com.obtazo.android.serializer.annotation.XmlElement;

public class MyNeroDataUser {
	@XmlElement(name="email")
	public String email;
	
	@XmlElement(name="forename")
	public String forename;
	
	@XmlElement(name="surname")
	public String surname;
	
	@XmlElement(name="nickname")
	public String nickname;
	
	@XmlElement(name="lang")
	public String language;
	
	@XmlElement(name="country")
	public String country;
	
	@XmlElement(name="newsletter")
	public String newsletter;
	
	@XmlElement(name="captcha")
	public String captcha;
	
	@XmlElement(name="passwordnew")
	public String passwordnew;
	
	@XmlElement(name="fullpath")
	public String fullpath;
}
