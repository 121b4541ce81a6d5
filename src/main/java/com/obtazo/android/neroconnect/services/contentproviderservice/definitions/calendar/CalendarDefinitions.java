/*
 * Groups the calendar tables under the prefix "Calendar" and holds the content URIs those tables
 * return from getBaseUri or list as views. Each table class reads its constant directly, since
 * protected members are visible inside the package. The table classes go to the DatabaseDefinition
 * base class in the order Calendars, Events, Attendees, Instances, BusyBits, Reminders, Alerts,
 * ExtendedProperties.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.calendar;

import android.net.Uri;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinition;
import com.obtazo.android.webservice.exception.ServiceException;

@SuppressWarnings("rawtypes")
public class CalendarDefinitions extends DatabaseDefinition {
    
    protected static final Uri URI_CALENDAR_CALENDARS = Uri.parse("content://calendar/calendars");
    /**
     * Used by Calendars as its "LIVE" view; it differs from the plain calendars URI only by the
     * update=1 query parameter.
     */
    protected static final Uri URI_CALENDAR_LIVE_CALENDARS = Uri.parse("content://calendar/calendars?update=1");

    protected static final Uri URI_CALENDAR_EVENTS = Uri.parse("content://calendar/events");
    /**
     * Backs the "DELETED" view of Events.
     */
    protected static final Uri URI_CALENDAR_DELETED_EVENTS = Uri.parse("content://calendar/deleted_events");

    protected static final Uri URI_CALENDAR_ATTENDEES = Uri.parse("content://calendar/attendees");

    /**
     * Instances fills the begin/end part with times in milliseconds, while BusyBits fills the same
     * part of its URI with Julian day numbers.
     */
    protected static final Uri URI_CALENDAR_INSTANCES = Uri.parse("content://calendar/instances/when");  // 	getBaseUri()+"/"+begin/end
    protected static final Uri URI_CALENDAR_BUSYBITS = Uri.parse("content://calendar/busybits/when");  //getBaseUri()+"/"+begin/end

    protected static final Uri URI_CALENDAR_REMINDERS = Uri.parse("content://calendar/reminders");
    protected static final Uri URI_CALENDAR_ALERTS = Uri.parse("content://calendar/calendar_alerts");
    /**
     * Backs the "BY_INSTANCE" view of Alerts.
     */
    protected static final Uri URI_CALENDAR_ALERTS_BY_INSTANCE = Uri.parse("content://calendar/calendar_alerts/by_instance");

    protected static final Uri URI_CALENDAR_EXTENDED_PROPERTIES = Uri.parse("content://calendar/extendedproperties");


    public CalendarDefinitions() throws ServiceException {
    }

    @Override
    public String getPrefix() {
        return "Calendar";
    }

    @Override
    protected Class<?>[] getTableDefinitionClasses() {
        return new Class[] {
                Calendars.class,
                Events.class,
                Attendees.class,
                Instances.class,
                BusyBits.class,
                Reminders.class,
                Alerts.class,
                ExtendedProperties.class
        };
    }
}
