/*
 * Defines string key/value records for the XML serializer, plus a subclass that adds one nested
 * entry as a list value. Each property has the same @XmlElement name on its getter and its setter,
 * so reading and writing use one element name.
 */
package com.obtazo.android.neroconnect.services.pimservice;

import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlRootElement;

public class CommDefines {

    @XmlRootElement(namespace = "urn:android.obtazo.com:xsd", name = "PSCommDefinesMapEntry")
    public static class MapEntry {

        protected String key;
        protected String val;

        public MapEntry() {
        }

        public MapEntry(String key, String val) {
            this.key = key;
            this.val = val;
        }

        /**
         * The "key" element maps through this getter and setKey, and the "val" element maps the
         * val field through getValue and setValue.
         */
        @XmlElement(name = "key", type = String.class)
        public String getKey() {
            return key;
        }

        @XmlElement(name = "key", type = String.class)
        public void setKey(String key) {
            this.key = key;
        }

        @XmlElement(name = "val", type = String.class)
        public String getValue() {
            return val;
        }

        @XmlElement(name = "val", type = String.class)
        public void setValue(String val) {
            this.val = val;
        }

    }

    /**
     * Inherits key and val, and adds listValue, which is serialized as a "listVal" element holding
     * a MapEntry and starts as null.
     */
    public static class MapListEntry extends MapEntry {

        protected MapEntry listValue = null;

        public MapListEntry() {
        }

        /**
         * Only the key is set, and val stays null.
         */
        public MapListEntry(String key) {
            super(key, null);
        }

        @XmlElement(name = "listVal", type = MapEntry.class)
        public MapEntry getListValue() {
            return listValue;
        }

        @XmlElement(name = "listVal", type = MapEntry.class)
        public void setListValue(MapEntry val) {
            this.listValue = val;
        }

    }

}
