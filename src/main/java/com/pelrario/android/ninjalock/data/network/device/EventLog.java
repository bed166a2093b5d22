package com.pelrario.android.ninjalock.data.network.device;

import java.util.Date;

/**
 * One notice ("information") from the server; NinjaLockApi fills the fields.
 */
public final class EventLog {
    /**
     * Fields keep Java defaults (0, null, false) until NinjaLockApi fills them.
     */
    public int id;
    public String title;
    public String detail;
    public String message;
    public String url;
    public Date time;
    public boolean available;
    public boolean system;
}
