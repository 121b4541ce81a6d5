/*
 * Validates and stores serial numbers of the form XXXX-XXXX-XXXX-XXXX that grant ad removal, and
 * reports whether the stored one is still in force. The singleton is built on first use of the
 * class and reads the saved number and expiry from SharedPreferences, so NeroAdvManager must
 * already hold a Context by then. setSerialNumberPri decodes a number into an expiry time in
 * seconds and a type, and fills _type, _year, _month and _day as a side effect. setSerialNumber
 * persists numbers that pass, and expirationDate computes and persists the expiry in milliseconds
 * that hasValidSerialNumber later checks.
 */
package com.obtazo.adv.serialnumber;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.obtazo.adv.NeroAdvManager;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SerialNumberManager {

    public static final String KEY_SERIANNUMBER_EXP = "KEY_SERIANNUMBER_EXP";
    public static final String KEY_SERIANNUMBER = "KEY_SERIANNUMBER";
    private static final String KEY_SERIANNUMBER_PREF = "KEY_SERIANNUMBER_PREF";
    private static SerialNumberManager s_inst = new SerialNumberManager();

    private int _type;
    private int _year;
    private int _month;
    private int _day;
    private final String super_seed = "d5";
    private String mSerialNumber;
    private long exp_date_time_interval = 0;

    /**
     * rbox is the inverse of sbox and is built in the constructor; convert reads only rbox, and
     * sbox serves only to build it.
     */
    Map<String, String> sbox = new HashMap<String, String>();
    Map<String, String> rbox = new HashMap<String, String>();

    private SerialNumberManager() {
        SharedPreferences sharedPreferences = NeroAdvManager.getInstance().getContext().getSharedPreferences(KEY_SERIANNUMBER_PREF, Context.MODE_PRIVATE);
        mSerialNumber = sharedPreferences.getString(KEY_SERIANNUMBER, null);
        exp_date_time_interval = sharedPreferences.getLong(KEY_SERIANNUMBER_EXP, 0);

        sbox.put("0", "W");
        sbox.put("1", "X");
        sbox.put("2", "C");
        sbox.put("3", "P");
        sbox.put("4", "Y");
        sbox.put("5", "T");
        sbox.put("6", "H");
        sbox.put("7", "M");
        sbox.put("8", "N");
        sbox.put("9", "5");
        sbox.put("a", "9");
        sbox.put("b", "2");
        sbox.put("c", "7");
        sbox.put("d", "F");
        sbox.put("e", "K");
        sbox.put("f", "E");
        // Builds the reverse map so that convert can turn each serial character back into its sbox
        // key.
        for (Map.Entry<String, String> entry : sbox.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            rbox.put(value, key);
        }

        // Decodes the stored number again at startup only to refill _type and the date fields; the
        // boolean result is ignored.
        if (!TextUtils.isEmpty(mSerialNumber)) {
            setSerialNumberPri(mSerialNumber);
        }
    }

    public static SerialNumberManager getInstance() {
        return s_inst;
    }

    /**
     * Maps each character through rbox and returns null at the first character that is not a key.
     * The output has the same length as the input, and an empty input gives an empty string.
     */
    private String convert(String str) {
        int len = str.length();
        String s = "";
        for (int i = 0; i < len; i++) {
            String key = "" + str.charAt(i);
            if (rbox.get(key) == null)
                return null;
            String value = rbox.get(key);
            s += value;
        }

        return s;
    }

    public boolean setSerialNumber(String serialNumber) {
        // Persists only numbers that decode successfully; commit writes synchronously. The expiry
        // is not stored here, so the caller must call expirationDate afterwards.
        if (setSerialNumberPri(serialNumber)) {
            mSerialNumber = serialNumber;
            SharedPreferences sharedPreferences =  NeroAdvManager.getInstance().getContext().getSharedPreferences(KEY_SERIANNUMBER_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_SERIANNUMBER, mSerialNumber);
            editor.commit();
            return true;
        }

        return false;
    }

    public boolean isValidSerialNumber(String serialNumber) {
        if (setSerialNumberPri(serialNumber)) {
            return true;
        }
        // When decoding fails, this falls back on the date fields left by the last decode that got
        // as far as setting them; setSerialNumberPri sets them before its expiry check.
        if (_year <= 0 || _month <= 0 || _day <= 0)
            return false;
        return true;
    }

    public boolean hasSerialNumber() {
        return !(TextUtils.isEmpty(mSerialNumber));
    }

    public boolean hasValidSerialNumber() {
        if (TextUtils.isEmpty(mSerialNumber)) {
            return false;
        }
        // A stored expiry of 0 means none was saved and the number counts as valid. Otherwise one
        // day of grace is added: an expiry of midnight on day D stays valid until midnight on day
        // D+1.
        if (exp_date_time_interval > 0) {
            if (System.currentTimeMillis() > (exp_date_time_interval + (1000 * 60 * 60 * 24))) {
                return false;
            }
        }
        return true;
    }

    public String expirationDate() {
        if (exp_date_time_interval < 0)
            ;
        else {
            Calendar d = Calendar.getInstance();
            // The expiry is counted from now by _type: 1 adds a year, 2 adds a month and 8 adds 99
            // years, while any other type leaves the current time. The result is saved and then
            // formatted as yyyy-MM-dd in the default time zone.
            switch (_type) {
                case 1:
                    d.add(Calendar.YEAR, 1);
                    break;
                case 2:
                    d.add(Calendar.MONTH, 1);
                    break;
                case 0:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    break;
                case 8:
                    d.add(Calendar.YEAR, 99);
                    break;
                default:
                    break;
            }
            exp_date_time_interval = d.getTimeInMillis();
            SharedPreferences sharedPreferences = NeroAdvManager.getInstance().getContext().getSharedPreferences(KEY_SERIANNUMBER_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(KEY_SERIANNUMBER_EXP, exp_date_time_interval);
            editor.commit();
        }

        return DateFormat.format("yyyy-MM-dd", new Date(exp_date_time_interval)).toString();
    }


    public boolean setSerialNumberPri(String serialNumber) {
        // Only uppercase letters match, so callers must upper-case user input first.
        if (!Pattern.matches("[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}", serialNumber)) {
            return false;
        }
        Pattern r = Pattern.compile("([A-Z0-9]{4})-([A-Z0-9]{4})-([A-Z0-9]{4})-([A-Z0-9]{4})");
        Matcher m = r.matcher(serialNumber);
        if (!m.find()) {
            return false;
        }
        // Each half becomes an 8-character string. The rbox values are the hex digits 0-9 and a-f,
        // so each converted half parses as a base-16 number of at most 0xFFFFFFFF.
        String g1 = m.group(1) + m.group(2);
        String g2 = m.group(3) + m.group(4);

        String m1 = convert(g1);
        String m2 = convert(g2);
        if (m1 == null || m2 == null) {
            return false;
        }

        Long e1;
        Long e2;
        Long exp;
        Long now_date;
        try {
            e1 = Long.parseLong(m1, 16);
            e2 = Long.parseLong(m2, 16);
            // The expiry, in seconds since the epoch, is the XOR of the two halves; it is
            // multiplied by 1000 below to get milliseconds.
            exp = e1 ^ e2;

            // Characters 6 and 7 of the first converted half must equal super_seed, ignoring case.
            // Character 5 must be a decimal digit, because a hex letter makes Integer.valueOf
            // throw, and the catch then returns false.
            if (!m1.substring(6, 8).equalsIgnoreCase(super_seed)) {
                return false;
            }

            _type = Integer.valueOf(m1.substring(5, 6));
            Calendar exptime = Calendar.getInstance();
            // Uses GMT so that the derived year, month and day do not shift with the device time
            // zone.
            exptime.setTimeZone(TimeZone.getTimeZone("GMT"));
            exptime.setTimeInMillis(exp * 1000);
            _month = 1 + exptime.get(Calendar.MONTH);
            _day = exptime.get(Calendar.DAY_OF_MONTH);
            _year = exptime.get(Calendar.YEAR);

            // Sets now_date to the current time plus one day minus one second, so the expiry must
            // lie almost a day ahead. For example, an expiry one hour from now makes now_date >
            // exp, and the number is rejected.
            now_date = System.currentTimeMillis() / 1000 + 60 * 60 * 24 - 1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (now_date > exp) {
            return false;
        }

        return true;
    }
}
