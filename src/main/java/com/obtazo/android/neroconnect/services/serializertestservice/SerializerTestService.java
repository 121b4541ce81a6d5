/*
 * Exposes a web service whose methods return fixed values, check posted input or echo it back, so
 * a client can compare what comes over the wire with known data for primitives, boxed numbers,
 * byte arrays, strings, lists, arrays, headers, path and form parameters and nested annotated
 * classes. The nested static classes are the data shapes these methods return or accept. Most
 * methods build a fresh result on each call. The only state kept across calls is the
 * performance-data holder that the two serializer performance methods read. The byte methods form
 * a pair: testSetBytes accepts exactly the pattern that testBytes produces.
 */
package com.obtazo.android.neroconnect.services.serializertestservice;

import android.content.Context;

import com.obtazo.android.neroconnect.services.contentproviderservice.Database;
import com.obtazo.android.neroconnect.services.contentproviderservice.exceptions.ContentProviderServiceException;
import com.obtazo.android.serializer.annotation.XmlAttribute;
import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlElements;
import com.obtazo.android.serializer.annotation.XmlRootElement;
import com.obtazo.android.serializer.annotation.XmlValue;
import com.obtazo.android.webservice.RPCService;
import com.obtazo.android.webservice.annotation.WebMethod;
import com.obtazo.android.webservice.annotation.WebMethod.Method;
import com.obtazo.android.webservice.annotation.WebParam;
import com.obtazo.android.webservice.annotation.WebParam.Mode;
import com.obtazo.android.webservice.annotation.WebParam.Type;
import com.obtazo.android.webservice.annotation.WebService;
import com.obtazo.android.webservice.exception.ServiceException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

@WebService
public class SerializerTestService extends RPCService
{
    /**
     * Created once per service instance and shared by the two serializer performance methods,
     * which return whatever its getters produce.
     */
    protected PerformanceTestData mPerformanceTestData = new PerformanceTestData();
    
    /**
     * aContext is not used; the superclass is built with its no-argument constructor.
     */
    public SerializerTestService(Context aContext)
    {
        super();
    }

    /**
     * Left empty because the service has nothing to set up or release when it is registered or
     * unregistered.
     */
    @Override
    public void onRegister()
    {}

    @Override
    public void onUnregister()
    {}

    /**
     * Returns the same text as testStringXml, which differs only in naming a root element, so the
     * two outputs can be compared.
     */
    @WebMethod(readOnly = true)
    public String testString()
    {
        return "Hello World!";
    }

    @XmlRootElement(name = "testBooleanXmlResult", namespace = "urn:android.obtazo.com:xsd")
    @WebMethod(readOnly = true)
    public boolean testBooleanXml()
    {
        return true;
    }

    @XmlRootElement(name = "testStringXmlResult", namespace = "urn:android.obtazo.com:xsd")
    @WebMethod(readOnly = true)
    public String testStringXml()
    {
        return "Hello World!";
    }

    /**
     * testInt, testInteger, testLong and testIntegerXml all return 4711 in different declared
     * types, and testFloat and testDouble both return 47.11.
     */
    @WebMethod(readOnly = true)
    public int testInt()
    {
        return 4711;
    }

    @XmlRootElement(name = "buffer", namespace = "urn:android.obtazo.com:xsd")
    @WebMethod(readOnly = true)
    public byte[] testBytes()
    {
        // 1024 * 6 / 24 works out to 256, which is exactly the length testSetBytes requires.
        final int MAX_BYTES = 1024 * 6 / 24;
        byte[] result = new byte[MAX_BYTES];
        for(int i = 0; i < MAX_BYTES; i++)
        {
            // The cast wraps, so indexes 0 to 127 give 0 to 127 and indexes 128 to 255 give -128
            // to -1.
            result[i] = (byte)i;
        }
        return result;
    }

    /**
     * Posting back the array produced by testBytes returns true.
     */
    @XmlRootElement(name = "testSetBytesRetVal", namespace = "urn:android.obtazo.com:xsd")
    @WebMethod(method = Method.POST, readOnly = true)
    public boolean testSetBytes(@XmlRootElement(name = "byteArray", namespace = "urn:android.obtazo.com:xsd")
    @WebParam(name = "testbyteArray", type = Type.BODY) byte[] bytes)
    {
        final int MAX_BYTES = 256;
        // A missing body or any length other than 256 fails at once, before any element is looked
        // at.
        if((null == bytes) || (MAX_BYTES != bytes.length))
            return false;
        for(int i = 0; i < bytes.length; i++)
        {
            // Each byte must equal its index after the same wrapping cast testBytes uses, so for
            // example index 200 must hold -56; the first mismatch returns false.
            if(bytes[i] != (byte)i)
                return false;
        }
        return true;
    }

    @WebMethod(readOnly = true)
    public Integer testInteger()
    {
        return 4711;
    }

    @WebMethod(readOnly = true)
    public Long testLong()
    {
        return 4711L;
    }

    @WebMethod(readOnly = true)
    public Float testFloat()
    {
        return 47.11f;
    }

    @WebMethod(readOnly = true)
    public Double testDouble()
    {
        return 47.11;
    }

    @XmlRootElement(name = "PSIntegerXml", namespace = "urn:android.obtazo.com:xsd")
    @WebMethod(readOnly = true)
    public Integer testIntegerXml()
    {
        return 4711;
    }

    /**
     * Both buffers are OUT header parameters, and the method writes each header's value into its
     * buffer.
     */
    @XmlRootElement(name = "Value", namespace = "urn:android.obtazo.com:xsd")
    @WebMethod(readOnly = true)
    public String testCustomResponseHeaders(@WebParam(name = "X-CUSTOM-HEADER-1", mode = WebParam.Mode.OUT, type = Type.HEADER) StringBuffer customHeader1,
                                            @WebParam(name = "X-CUSTOM-HEADER-2", mode = WebParam.Mode.OUT, type = Type.HEADER) StringBuffer customHeader2)
    {
        // Appends rather than replaces, so any text already in a buffer stays in front of the new
        // value; a null buffer throws.
        customHeader1.append("This is custom header #1");
        customHeader2.append("This is custom header #2");
        return "Headers set";
    }

    @XmlRootElement(name = "Longs", namespace = "urn:android.obtazo.com:xsd")
    @XmlElements(
    {
    @XmlElement(type = Long.class)
    })
    @WebMethod
    public List<Long> getListLong()
    {
        // Holds exactly 1 and 2, and the XmlElements annotation declares Long as the element type.
        List<Long> container = new Vector<Long>();
        container.add(1l);
        container.add(2l);
        return container;
    }

    /**
     * Wraps one long in an annotated element. testLongs returns a list of these, while getListLong
     * returns bare Longs.
     */
    @XmlRootElement(name = "MyLong", namespace = "urn:android.obtazo.com:xsd")
    public static class MyLong
    {
        @XmlElement
        public long ml;

        public MyLong()
        {
            // Field ml would already be 0 by default; the assignment only makes that explicit for
            // the no-argument constructor.
            ml = 0;
        }

        public MyLong(long aLongValue)
        {
            ml = aLongValue;
        }
    }

    @XmlRootElement(name = "MyLongs", namespace = "urn:android.obtazo.com:xsd")
    @XmlElements(
    {
    @XmlElement(type = MyLong.class)
    })
    @WebMethod
    public List<MyLong> testLongs()
    {
        List<MyLong> container = new Vector<MyLong>();
        container.add(new MyLong(1));
        container.add(new MyLong(2));
        return container;
    }

    @XmlRootElement(name = "StringMap", namespace = "urn:android.obtazo.com:xsd")
    @XmlElements(
    {
    @XmlElement(name = "item", type = MapEntry.class)
    })
    @WebMethod(readOnly = true)
    public List<MapEntry> testStringMap()
    {
        // Four entries, key1/value1 through key4/value4, in insertion order.
        Vector<MapEntry> v = new Vector<MapEntry>();
        v.add(new MapEntry("key1", "value1"));
        v.add(new MapEntry("key2", "value2"));
        v.add(new MapEntry("key3", "value3"));
        v.add(new MapEntry("key4", "value4"));
        return v;
    }

    @XmlRootElement(name = "SetStringMapBoolean", namespace = "urn:android.obtazo.com:xsd")
    @WebMethod(method = Method.POST, readOnly = false)
    public boolean testSetStringMap(@XmlRootElement(name = "StringMap", namespace = "urn:android.obtazo.com:xsd")
    @XmlElements(
    {
    @XmlElement(name = "item", type = MapEntry.class)
    })
    @WebParam(name = "mapValue", type = Type.BODY) List<MapEntry> mapValue)
    {
        // A missing body returns false. An empty list prints nothing and returns true.
        if (mapValue == null)
            return false;

        for (MapEntry entry : mapValue)
        {
            // Prints key, a tab, then the value on one line for each entry; a null key or value
            // prints as "null".
            System.out.print(entry.getKey());
            System.out.print("\t");
            System.out.println(entry.getValue());
        }
        return true;
    }

    @XmlRootElement(name = "StringArray", namespace = "urn:android.obtazo.com:xsd")
    @WebMethod(readOnly = true)
    public String[] testStringArray()
    {
        // Same four values as testStringArray2. This one carries no XmlElements annotation, so the
        // two show the array with and without an element name.
        String[] sa =
        {
        "Value #1", "Value #2", "Value #3", "Value #4"
        };
        return sa;
    }

    @XmlRootElement(name = "message", namespace = "urn:android.obtazo.com:xsd")
    @XmlElements(
    {
    @XmlElement(name = "part", type = String.class)
    })
    @WebMethod(readOnly = true)
    public List<String> testStringList()
    {
        // testStringList, testStringList2, testStringArrayList and testStringCollection fill the
        // same four values under the same root and element names. Only the declared return type
        // changes, which lets the output be compared across List, ArrayList and Collection.
        List<String> container = new ArrayList<String>();
        container.add("value #1");
        container.add("value #2");
        container.add("value #3");
        container.add("value #4");
        return container;
    }

    @XmlRootElement(name = "message", namespace = "urn:android.obtazo.com:xsd")
    @XmlElements(
    {
    @XmlElement(name = "part", type = String.class)
    })
    @WebMethod(readOnly = true)
    public List<String> testStringList2()
    {
        List<String> container = new ArrayList<String>();
        container.add("value #1");
        container.add("value #2");
        container.add("value #3");
        container.add("value #4");
        return container;
    }

    @XmlRootElement(name = "message", namespace = "urn:android.obtazo.com:xsd")
    @XmlElements(
    {
    @XmlElement(name = "part", type = String.class)
    })
    @WebMethod(readOnly = true)
    public ArrayList<String> testStringArrayList()
    {
        ArrayList<String> container = new ArrayList<String>();
        container.add("value #1");
        container.add("value #2");
        container.add("value #3");
        container.add("value #4");
        return container;
    }

    @XmlRootElement(name = "message", namespace = "urn:android.obtazo.com:xsd")
    @XmlElements(
    {
    @XmlElement(name = "part", type = String.class)
    })
    @WebMethod(readOnly = true)
    public Collection<String> testStringCollection()
    {
        Collection<String> container = new ArrayList<String>();
        container.add("value #1");
        container.add("value #2");
        container.add("value #3");
        container.add("value #4");
        return container;
    }

    @XmlRootElement(name = "message", namespace = "urn:android.obtazo.com:xsd")
    @XmlElements(
    {
    @XmlElement(name = "part", type = String.class)
    })
    @WebMethod(readOnly = true)
    public String[] testStringArray2()
    {
        String[] sa =
        {
        "Value #1", "Value #2", "Value #3", "Value #4"
        };
        return sa;
    }

    @XmlRootElement(name = "PSTestIntegerArray", namespace = "urn:android.obtazo.com:xsd")
    @WebMethod(readOnly = true)
    public Integer[] testIntegerArray()
    {
        // Six fixed values, returned as a boxed Integer array rather than int[].
        Integer[] ia =
        {
        4, 8, 15, 16, 23, 42
        };
        return ia;
    }

    /**
     * Each partner field may be null, and toString is written to cope with that.
     */
    @XmlRootElement(name = "PSTSCouple", namespace = "urn:android.obtazo.com:xsd")
    public static class Couple
    {
        public @XmlElement(nillable = true)
        Man husband;
        public @XmlElement(nillable = true)
        Woman wife;

        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            // Either partner may be nil, since the fields are marked nillable.
            sb.append("husband: \t").append(String.valueOf(husband)).append("\n");
            sb.append("wife: \t").append(String.valueOf(wife)).append("\n");
            return sb.toString();
        }
    }

    @XmlRootElement(name = "PSTSPerson", namespace = "urn:android.obtazo.com:xsd")
    public static class Person
    {
        public @XmlElement(nillable = true)
        String address;
        public @XmlElement(nillable = true)
        String postalCode;
        /**
         * age is a primitive, so it holds 0 when no value is set.
         */
        public @XmlElement(nillable = true)
        int age;

        @XmlElements(
        {
        @XmlElement(type = String.class)
        })
        public @XmlElement(nillable = true)
        Vector<String> telephones = new Vector<String>();
    }

    @XmlRootElement(name = "PSTSMan", namespace = "urn:android.obtazo.com:xsd")
    public static class Man extends Person
    {
        public @XmlElement(nillable = true)
        @XmlElements(
        {
        // Friends are declared as plain Person, even though Man and Woman extend it.
        @XmlElement(type = Person.class)
        })
        Vector<Person> friends = new Vector<Person>();
    }

    @XmlRootElement(name = "PSTSWoman", namespace = "urn:android.obtazo.com:xsd")
    public static class Woman extends Person
    {
        public @XmlElement(nillable = true)
        @XmlElements(
        {
        // The annotation pairs the element name son with Man and daughter with Woman, so a child's
        // element name and its class go together.
        @XmlElement(name = "son", type = Man.class), @XmlElement(name = "daughter", type = Woman.class)
        })
        Vector<Person> children = new Vector<Person>();

        /**
         * period carries both an XmlAttribute named period and an XmlElement annotation.
         */
        @XmlAttribute(name = "period")
        public @XmlElement(nillable = true)
        int period;
    }

    @WebMethod(method = Method.POST)
    public void testAddCouple(@XmlRootElement(name = "couples", namespace = "urn:android.obtazo.com:xsd")
    @XmlElements(
    {
    @XmlElement(name = "couple", type = Couple.class)
    })
    @WebParam(name = "couples", mode = Mode.IN, type = Type.BODY) Vector<Couple> aCouples)
    {
        // A null couples body throws here. Each couple's toString prints a nil husband or wife as
        // "null".
        Iterator<Couple> itr = aCouples.iterator();
        while (itr.hasNext())
        {
            Couple c = itr.next();
            System.out.print(c.toString());
        }
    }

    /**
     * bob and david are protected fields that can be reached only through the annotated accessors
     * below. className is a public attribute.
     */
    @XmlRootElement(name = "PSTSAlice", namespace = "urn:android.obtazo.com:xsd")
    public static class Alice
    {
        public @XmlAttribute
        String className = "Alice";
        /**
         * Defaults that every new Alice carries, so the returned values are known in advance:
         * className "Alice", bob "charlie", david "edgar".
         */
        protected String bob = "charlie";
        protected String david = "edgar";

        public Alice()
        {
        }

        /**
         * Getter and setter for bob use the same element name, which makes bob an annotated
         * read/write property instead of a public field; david follows the same pattern.
         */
        public @XmlElement(name = "bob")
        String getBob()
        {
            return bob;
        }

        public @XmlElement(name = "david")
        String getDavid()
        {
            return david;
        }

        public @XmlElement(name = "bob")
        void setBob(String aBobValue)
        {
            bob = aBobValue;
        }

        public @XmlElement(name = "david")
        void setDavid(String aDavidValue)
        {
            david = aDavidValue;
        }
    }

    @WebMethod(readOnly = true)
    public Alice testComplexType2()
    {
        // A fresh default Alice, so the result always carries the field defaults above.
        Alice alice = new Alice();
        return alice;
    }

    /**
     * ElementAggregate and ValueAggregate hold the same default Alice. One marks it XmlElement and
     * the other XmlValue, and each attribute text says which is which, so the two outputs can be
     * compared.
     */
    @XmlRootElement(name = "PSElementAggregate", namespace = "urn:android.obtazo.com:xsd")
    public static class ElementAggregate
    {
        @XmlAttribute
        public String someAttib = "Alice is aggregated as child XML element";

        @XmlElement
        public Alice alice = new Alice();
    }

    @XmlRootElement(name = "PSValueAggregate", namespace = "urn:android.obtazo.com:xsd")
    public static class ValueAggregate
    {
        @XmlAttribute
        public String someAttib = "Alice is aggregated as XML value";

        @XmlValue
        public Alice alice = new Alice();
    }

    @XmlRootElement(name = "PSAggregator", namespace = "urn:android.obtazo.com:xsd")
    public static class Aggregator
    {
        /**
         * Builds all three parts up front, so none of the fields is null on a new Aggregator.
         */
        public Aggregator()
        {
            elementAggregate = new ElementAggregate();

            valueAggregate = new ValueAggregate();

            complexType = new ComplexType();
        }

        public ElementAggregate elementAggregate;

        public ValueAggregate valueAggregate;

        /**
         * Protected, so it is reachable only through getComplexType, which names its element
         * aggregated-complex-type.
         */
        protected ComplexType complexType;

        @XmlElement(name = "aggregated-complex-type")
        public ComplexType getComplexType()
        {
            return complexType;
        }
    }

    @WebMethod(readOnly = true)
    public Aggregator testAggregation()
    {
        Aggregator aggregator = new Aggregator();

        return aggregator;
    }

    @XmlRootElement(name = "MyList", namespace = "urn:android.obtazo.com:xsd")
    @XmlElements(
    {
    @XmlElement(name = "alice", type = Alice.class)
    })
    @WebMethod(readOnly = true)
    public List<Alice> testList()
    {
        // Three default Alices under the element name alice. testCollection builds the same three
        // under the element name item and declares Collection instead.
        List<Alice> container = new Vector<Alice>();
        container.add(new Alice());
        container.add(new Alice());
        container.add(new Alice());
        return container;
    }

    @XmlRootElement(name = "MyCollection", namespace = "urn:android.obtazo.com:xsd")
    @XmlElements(
    {
    @XmlElement(name = "item", type = Alice.class)
    })
    @WebMethod(readOnly = true)
    public Collection<Alice> testCollection()
    {
        Collection<Alice> container = new Vector<Alice>();
        container.add(new Alice());
        container.add(new Alice());
        container.add(new Alice());
        return container;
    }

    /**
     * Gathers several member kinds in one object: unannotated public fields, named and unnamed
     * attributes, required and optional attributes and elements, a nillable element, a nested
     * value class, a string array and protected fields exposed through annotated getters.
     */
    @XmlRootElement(name = "complex-type", namespace = "urn:android.obtazo.com:xsd")
    public static class ComplexType
    {
        public ComplexType()
        {
            // Both fields would be null by default anyway. Setting them here makes explicit that a
            // new instance leaves the optional attribute and the nillable string unset.
            optionalAttrib = null;
            nillableString = null;
        }

        public InnerClass innerClass = new InnerClass();

        public @XmlAttribute
        String customAttrib = "attribute";

        public @XmlAttribute(name = "another-attribute")
        String customNamedAttrib = "another attribute";

        /**
         * requiredAttrib starts as true and optionalAttrib starts as null, so one attribute is set
         * and the other is not on a new instance.
         */
        public @XmlAttribute(required = true)
        Boolean requiredAttrib = true;

        public @XmlAttribute(required = false)
        Boolean optionalAttrib;

        public int intValue = 4711;

        public Integer integerValue = new Integer(4711);

        public String stringValue = "Hello Value!";

        public String[] stringArray =
        {
        "aaa", "bbb", "ccc"
        };

        public @XmlElement(nillable = true)
        String nillableString;

        public @XmlElement(required = true)
        String requiredString = "foo";

        public @XmlElement(required = false)
        String optionalString = "bar";

        /**
         * These three protected fields are reachable only through the getters below.
         */
        protected int intProperty = 8;
        protected String stringProperty = "Public Property!";
        protected String hiddenStringProperty = "Hidden Property!";

        public static class InnerClass
        {
            // Value is serialized as element value
            public @XmlValue
            int innerValue = 987654;
        }

        public @XmlElement(name = "intProperty")
        int getIntProperty()
        {
            return intProperty;
        }

        public @XmlElement(name = "stringProperty")
        String getStringProperty()
        {
            return stringProperty;
        }

        /**
         * Unlike the two getters above, this one carries no XmlElement annotation. Its name also
         * differs from the field name hiddenStringProperty.
         */
        public String getHiddenProperty()
        {
            return hiddenStringProperty;
        }

        /**
         * The Java name annotatedIntValue is paired with the element name annotated-int-value.
         */
        public @XmlElement(name = "annotated-int-value")
        int annotatedIntValue = 11833;
    }

    @WebMethod(readOnly = true)
    public ComplexType testComplexType()
    {
        ComplexType complexType = new ComplexType();
        return complexType;
    }

    /**
     * key and val are protected and reachable only through the annotated accessors. Each getter
     * and setter pair shares one element name, key or val.
     */
    @XmlRootElement(name = "PSTSMapEntry", namespace = "urn:android.obtazo.com:xsd")
    public static class MapEntry
    {
        protected String key;
        protected String val;

        public MapEntry()
        {
        }

        public MapEntry(String k, String v)
        {
            key = k;
            val = v;
        }

        public @XmlElement(name = "key", type = String.class)
        String getKey()
        {
            return key;
        }

        public @XmlElement(name = "key", type = String.class)
        void setKey(String aKey)
        {
            key = aKey;
        }

        /**
         * Element name is val, not value, even though the accessors are named getValue and
         * setValue.
         */
        public @XmlElement(name = "val", type = String.class)
        String getValue()
        {
            return val;
        }

        public @XmlElement(name = "val", type = String.class)
        void setValue(String aValue)
        {
            val = aValue;
        }
    }

    /*********************************************************************/
    /* Aux */
    /*********************************************************************/
    @WebMethod(readOnly = true)
    public String testInputParams(@WebParam(name = "int1") int anInt1,
                                  @WebParam(name = "int2") int anInt2,
                                  @WebParam(name = "string1") String aString1)
    {
        // For int1 = 3, int2 = 5 and string1 = "x" this gives "int1 = 3, int2 = 5, string1 = x"; a
        // null string1 shows as "null".
        return "int1 = " + String.valueOf(anInt1)
                + ", int2 = " + String.valueOf(anInt2)
                + ", string1 = " + aString1;
    }

    /**
     * The value comes from the request path rather than from a query or body parameter.
     */
    @WebMethod(readOnly = true)
    public int testParamInPath(@WebParam(name = "iParamValue", type = Type.PATH) int iParamValue)
    {
        // 41 gives 42. Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
        return iParamValue + 1;
    }

    @WebMethod(readOnly = false)
    public PerformanceTestData.VectorDataList serializerVectorPerformance() throws ContentProviderServiceException
    {
        // No data is built here; the result comes from the shared holder created with the service.
        return mPerformanceTestData.getVectorTestData();
    }

    
    @WebMethod(readOnly = false)
    public PerformanceTestData.ArrayDataList serializerArrayPerformance() throws ContentProviderServiceException
    {
        return mPerformanceTestData.getArrayTestData();
    }
    
    /**
     * The content-type header is INOUT, so the buffer arrives holding the request's value and its
     * final content is sent back.
     */
    @WebMethod(method = Method.POST, readOnly = true)
    public InputStream acceptBin(@WebParam(name = "content-Type", mode = WebParam.Mode.INOUT, type = Type.HEADER) StringBuffer aContent,
                                  @WebParam(name = "body", type = Type.BODY) InputStream aBuffer) throws ServiceException
    {
        // Clears the incoming value first. Without this, the append would tack the new type onto
        // the request's type.
        aContent.delete(0, aContent.length());
        aContent.append("application/octet-stream");
        // The body stream is handed back unread, so the response carries the same bytes the client
        // posted.
        return aBuffer;
    }

    /**
     * Echoes the decoded Database unchanged, which lets a client compare what it sent with what
     * comes back.
     */
    @WebMethod(readOnly = false)
    public Database acceptDatabase(@WebParam(name = "data") Database aDatabase) throws ContentProviderServiceException
    {
        return aDatabase;
    }

    /**
     * The body is empty: nothing is done with the argument, and nothing is returned. The same
     * holds for deserializerArrayPerformance.
     */
    @WebMethod(readOnly = false)
    public void deserializerVectorPerformance(@WebParam(name = "data") PerformanceTestData.VectorDataList aVector) throws ContentProviderServiceException
    {
    }

    @WebMethod(readOnly = false)
    public void deserializerArrayPerformance(@WebParam(name = "data") PerformanceTestData.ArrayDataList anArray) throws ContentProviderServiceException
    {
    }
    
    /**
     * testComplexInputParam and testComplexInputParam2 each return their body argument unchanged,
     * so sent and returned objects can be compared.
     */
    @WebMethod(method = Method.POST, readOnly = true)
    public Alice testComplexInputParam(@WebParam(name = "alice", type = Type.BODY) Alice aAlice)
    {
        return aAlice;
    }

    @WebMethod(method = Method.POST, readOnly = true)
    public ComplexType testComplexInputParam2(@WebParam(name = "complexType", type = Type.BODY) ComplexType aComplexType)
    {
        return aComplexType;
    }

    /**
     * Both form parameters are ignored. The reply is always "OK", whatever the form fields
     * contain.
     */
    @WebMethod(method = Method.POST, readOnly = true)
    public String testComplexInputParams(@WebParam(name = "alice", type = Type.FORM) Alice aAlice,
                                         @WebParam(name = "complexType", type = Type.FORM) ComplexType aComplexType)
    {
        return "OK";
    }
}
