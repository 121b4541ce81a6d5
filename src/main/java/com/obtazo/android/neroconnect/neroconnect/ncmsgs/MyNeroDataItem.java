/*
 * Holds item query data: four optional flags, a featured string and a collection of label/value
 * items. Each flag is a nullable Boolean exposed twice. An Integer getter and setter, annotated
 * for the serializer, map null to null, true to 1 and false to 0, and a Boolean pair serves the
 * other callers.
 */
package com.obtazo.android.neroconnect.neroconnect.ncmsgs;

import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlElements;

import java.util.Collection;

public class MyNeroDataItem {
	private Boolean bWithEmpty = null;
	
	@XmlElement(name="withEmpty")
	public Integer isWithEmptyInt() {
		if (null == bWithEmpty) {
			return null;
		}
		return bWithEmpty?1:0;
	}
	
	@XmlElement(name="withEmpty")
	public void setWithEmpty(Integer value) {
		// Any non-zero value sets true, so 5 or -1 give true and 0 gives false; null leaves the
		// flag unset rather than false.
		this.bWithEmpty = (null != value)?(value != 0):null;
	}
	
	/**
	 * Returns null when the flag is unset, so unboxing the result directly would throw
	 * NullPointerException.
	 */
	public Boolean isWithEmpty() {
		return bWithEmpty;
	}
	
	public void setWithEmpty(Boolean value) {
		this.bWithEmpty = value;
	}
	
	private Boolean bWithC = null;
	
	@XmlElement(name="withC")
	public Integer isWithCInt() {
		if (null == bWithC) {
			return null;
		}
		return bWithC?1:0;
	}
	
	@XmlElement(name="withC")
	public void setWithC(Integer value) {
		this.bWithC = (null != value)?(value != 0):null;
	}
	
	public Boolean isWithC() {
		return bWithC;
	}
	
	public void setWithC(Boolean value) {
		this.bWithC = value;
	}
	
	private Boolean bAll = null;
	
	@XmlElement(name="all")
	public Integer isAllInt() {
		if (null == bAll) {
			return null;
		}
		return bAll?1:0;
	}
	
	@XmlElement(name="all")
	public void setAll(Integer value) {
		this.bAll = (null != value)?(value != 0):null;
	}
	
	public Boolean isAll() {
		return bAll;
	}
	
	public void setAll(Boolean value) {
		this.bAll = value;
	}
	
	@XmlElement(name="featured")
	public String featured;
	
	private Boolean bWithFeatured = null;
	
	@XmlElement(name="withFeatured")
	public Integer isWithFeaturedInt() {
		if (null == bWithFeatured) {
			return null;
		}
		return bWithFeatured?1:0;
	}
	
	@XmlElement(name="withFeatured")
	public void setWithFeatured(Integer value) {
		this.bWithFeatured = (null != value)?(value != 0):null;
	}
	
	public Boolean isWithFeatured() {
		return bWithFeatured;
	}
	
	public void setWithFeatured(Boolean value) {
		this.bWithFeatured = value;
	}
	
	/**
	 * Items are read from repeated item elements, and the collection stays null until it is set.
	 */
	@XmlElements(@XmlElement(name="item", type=MyNeroItem.class))
	public Collection<MyNeroItem> items = null;
}
