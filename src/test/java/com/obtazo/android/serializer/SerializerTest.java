/*
 * Round-trips annotated objects through the XML serializer and checks the JSON output. Note maps
 * one attribute and a text value. Person adds a required id attribute, a nillable name, a nested
 * Note, repeated nick elements and a byte array, and Man inherits all of these and adds repeated
 * child elements of type Person. sample() builds one Man with text that needs escaping, non-ASCII
 * letters and arbitrary bytes. toXml writes any object under its class-derived root name and the
 * shared namespace, and XmlSerializer reads it back and must reject a wrong root name or
 * namespace.
 */
package com.obtazo.android.serializer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obtazo.AppTestRunner;
import com.obtazo.android.serializer.annotation.XmlAttribute;
import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlElements;
import com.obtazo.android.serializer.annotation.XmlRootElement;
import com.obtazo.android.serializer.annotation.XmlValue;
import com.obtazo.android.serializer.exception.SerializerException;

import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class SerializerTest {
    /**
     * Namespace used for both writing and reading; reading with another namespace must fail.
     */
    static final String NS = "urn:android.obtazo.com:xsd";

    /** A text with an attribute: serialized as an element with a value. */
    public static class Note {
        @XmlAttribute(name = "lang")
        public String lang;
        @XmlValue
        public String text;
    }

    @XmlRootElement(name = "PSTSPerson", namespace = NS)
    public static class Person {
        @XmlAttribute(name = "id", required = true)
        public int id;
        @XmlElement(nillable = true)
        public String name;
        @XmlElement(name = "note")
        public Note note;
        @XmlElements({@XmlElement(name = "nick", type = String.class)})
        public Vector<String> nicks = new Vector<String>();
        @XmlElement(name = "photo")
        public byte[] photo;
    }

    @XmlRootElement(name = "PSTSMan", namespace = NS)
    public static class Man extends Person {
        @XmlElements({@XmlElement(name = "child", type = Person.class)})
        public Vector<Person> children = new Vector<Person>();
    }

    private static Man sample() {
        Man man = new Man();
        man.id = 7;
        // Holds <, >, quotes and & so the round trip exercises XML escaping, plus accented letters
        // for non-ASCII text.
        man.name = "Jérôme <\"Jo\"> & co";
        man.note = new Note();
        man.note.lang = "fr";
        man.note.text = "père";
        man.nicks.add("J");
        man.nicks.add("Jo");
        // Bytes include 0 and 0xff, so the round trip shows every byte value is kept.
        man.photo = new byte[] {0, 1, (byte) 0xff, 42};
        Person child = new Person();
        child.id = 8;
        child.name = "Ann";
        man.children.add(child);
        return man;
    }

    private static String toXml(Object value) throws SerializerException {
        StringWriter writer = new StringWriter();
        // The root name comes from getClassName on the runtime class, which for Man must give
        // PSTSMan, as the test below checks.
        FastXmlSerializer.serialize(writer, XmlSerializeHelper.getClassName(value.getClass()), NS, value,
                value.getClass(), new Annotation[0]);
        return writer.toString();
    }

    @Test
    public void xmlRoundTripOfANestedObject() throws Exception {
        String xml = toXml(sample());
        assertTrue(xml, xml.contains("<PSTSMan"));
        assertTrue(xml, xml.contains("id=\"7\""));

        // Reading with the same root name, namespace and class must rebuild every field, including
        // the nested child, whose unset note stays null.
        Man back = (Man) new XmlSerializer().deserialize(xml, "PSTSMan", NS, Man.class,
                new Annotation[0], new HashMap<String, String>());
        assertEquals(7, back.id);
        assertEquals("Jérôme <\"Jo\"> & co", back.name);
        assertEquals("fr", back.note.lang);
        assertEquals("père", back.note.text);
        assertEquals(2, back.nicks.size());
        assertEquals("Jo", back.nicks.get(1));
        assertArrayEquals(new byte[] {0, 1, (byte) 0xff, 42}, back.photo);
        assertEquals(1, back.children.size());
        assertEquals(8, back.children.get(0).id);
        assertEquals("Ann", back.children.get(0).name);
        assertNull(back.children.get(0).note);
    }

    @Test
    public void xmlKeepsATextOutsideTheBasicPlane() throws Exception {
        Man man = sample();
        man.name = "Jo \uD83D\uDE00";
        Man back = (Man) new XmlSerializer().deserialize(toXml(man), "PSTSMan", NS, Man.class,
                new Annotation[0], new HashMap<String, String>());
        assertEquals("Jo \uD83D\uDE00", back.name);
    }

    @Test
    public void xmlRefusesAnotherRootOrNamespace() throws Exception {
        String xml = toXml(sample());
        XmlSerializer serializer = new XmlSerializer();
        try {
            // The document's root is PSTSMan, so asking for PSTSPerson must throw
            // SerializerException.
            serializer.deserialize(xml, "PSTSPerson", NS, Person.class, new Annotation[0], null);
            fail("root name mismatch accepted");
        } catch (SerializerException expected) {
        }
        try {
            serializer.deserialize(xml, "PSTSMan", "urn:other", Man.class, new Annotation[0], null);
            fail("namespace mismatch accepted");
        } catch (SerializerException expected) {
        }
    }

    /** A required attribute of a boxed type. */
    public static class Counter {
        /**
         * Integer can be null, unlike int, which is the case the next test writes.
         */
        @XmlAttribute(name = "count", required = true)
        public Integer count;
    }

    @Test
    public void xmlWritesARequiredAttributeThatIsNullAsEmpty() throws Exception {
        String xml = toXml(new Counter());
        // A required attribute is still written when its value is null, with an empty value.
        assertTrue(xml, xml.contains("count=\"\""));
    }

    @Test
    public void jsonOfANestedObjectParses() throws Exception {
        Man sample = sample();
        sample.photo = null; // JSON has no form for byte arrays; an unset element is left out
        StringWriter writer = new StringWriter();
        // The result is one JSON object keyed by the root name, with nested objects for elements
        // and arrays for the repeated lists.
        JSONSerializer.serialize(writer, "PSTSMan", sample, Man.class, new Annotation[0]);

        JSONObject man = new JSONObject(writer.toString()).getJSONObject("PSTSMan");
        assertEquals(7, man.getInt("id"));
        assertEquals("Jérôme <\"Jo\"> & co", man.getString("name"));
        assertEquals("père", man.getJSONObject("note").getString("text"));
        JSONArray nicks = man.getJSONArray("nicks");
        assertEquals("Jo", nicks.getString(1));
        JSONObject child = man.getJSONArray("children").getJSONObject(0);
        assertEquals("Ann", child.getString("name"));
    }
}
