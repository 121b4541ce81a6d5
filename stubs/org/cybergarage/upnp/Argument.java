package org.cybergarage.upnp;

/**
 * Stand-in (CyberLink replacement, see UPnP): a named in or out argument of an action.
 */
public class Argument {

    private final String mName;
    private final boolean mIn;
    private volatile String mValue = "";

    Argument(String name, boolean in) {
        mName = name;
        mIn = in;
    }

    public String getName() {
        return mName;
    }

    boolean isInDirection() {
        return mIn;
    }

    public String getValue() {
        return mValue;
    }

    void setValue(String value) {
        mValue = value == null ? "" : value;
    }

    /**
     * @return the value as an int, 0 if it is not a number
     */
    public int getIntegerValue() {
        try {
            return Integer.parseInt(mValue.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
