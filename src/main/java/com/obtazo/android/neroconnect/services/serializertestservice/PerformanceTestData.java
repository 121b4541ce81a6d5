/*
 * Builds fixed-size sample object graphs for timing serialization, one made of arrays and one made
 * of Vectors, both built in the constructor and returned by the getters. Each list holds 10
 * children with 100 content entries each, and all entries of one child point to one shared
 * Content, so each graph holds 1000 references but only 10 Content objects. All nested classes are
 * non-static inner classes, so they can only be created through an enclosing PerformanceTestData.
 */
package com.obtazo.android.neroconnect.services.serializertestservice;

import com.obtazo.android.serializer.annotation.XmlAttribute;
import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlElements;
import com.obtazo.android.serializer.annotation.XmlRootElement;

import java.util.Vector;

public class PerformanceTestData {

	// root elements
	@XmlRootElement(name = "ArrayDataList", namespace = "urn:android.obtazo.com:xsd")
	public class ArrayDataList {
		public String mADLName;
		public int mADLCount;
		public int mADLChildCount;
		public ArrayData mADLDataList[];

		public ArrayDataList() {
			this.mADLName = "testData";
			this.mADLCount = 10;
			this.mADLChildCount = 100;
			// The array size is the literal 10, so mADLCount must stay no larger than it or the
			// loop runs past the end.
			this.mADLDataList = new ArrayData[10];
			for (int i = 0; i < mADLCount; i++) {
				this.mADLDataList[i] = new ArrayData("List", mADLChildCount);
			}
		}
	}
	@XmlRootElement(name = "PSVectorDataList", namespace = "urn:android.obtazo.com:xsd")
	public class VectorDataList {
		/**
		 * Marks each Vector item for serialization as a VectorData element.
		 */
		@XmlElements(@XmlElement(name = "VectorData", type = VectorData.class))
		public Vector<VectorData> mVDLDataList;
		/**
		 * Marked with XmlAttribute, unlike the count fields below, which carry no annotation.
		 */
		@XmlAttribute
		public String mVDLName;
		public int mVDLCount;
		public int mVDLChildCount;

		public VectorDataList() {
			this.mVDLName = "TestData";
			this.mVDLCount = 10;
			this.mVDLChildCount = 100;
			this.mVDLDataList = new Vector<VectorData>();
			for (int i = 0; i < mVDLCount; i++) {
				this.mVDLDataList.add(new VectorData("List", mVDLChildCount));
			}
		}
	}
	// non root elements
	public class ArrayData {
		@XmlAttribute
		public String mADName;
		public int mADCount;
		public Content mContentList[];

		ArrayData(String name, int count) {
			this.mADName = name;
			this.mADCount = count;
			this.mContentList = new Content[count];
			// One Content object fills every slot, so changing it through one slot changes all of
			// them.
			Content temp = new Content("Content");
			for (int i = 0; i < count; i++) {
				this.mContentList[i] = temp;
			}
		}
	}
	public class Content {
		@XmlAttribute
		public String mCTName;
		public String mCTValue;

		Content(String CTName) {
			this.mCTName = CTName;
			this.mCTValue = "This is the content";
		}
	}
	public class VectorData {
		@XmlAttribute
		public String mVDName;
		public int mVDCount;
		@XmlElements(@XmlElement(name = "Content", type = Content.class))
		public Vector<Content> mVDContentList;

		public VectorData(String name, int count) {
			this.mVDName = name;
			this.mVDCount = count;
			this.mVDContentList = new Vector<PerformanceTestData.Content>();
			// As in ArrayData, one Content object is added count times instead of count separate
			// objects.
			Content temp = new Content("Content");
			for (int i = 0; i < count; i++) {
				this.mVDContentList.add(temp);
			}
		}
	}

	private ArrayDataList testDataArray;
	private VectorDataList testDataVector;

	
	/**
	 * Both graphs are built once here, and each getter returns the same instance on every call.
	 */
	public PerformanceTestData() {
		testDataVector = new VectorDataList();
		testDataArray = new ArrayDataList();
	}
	
	public VectorDataList getVectorTestData(){
		return testDataVector;
	}
	
	public ArrayDataList getArrayTestData(){
		return testDataArray;
	}
	
}
