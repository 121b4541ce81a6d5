/*
 * Holds only a class-wide logger; no calendar operations are defined.
 */
package com.obtazo.android.neroconnect.services.pimservice;

import java.util.logging.Logger;

public class CalendarsService{

    public static Logger log = Logger.getLogger(CalendarsService.class.getSimpleName());


}
