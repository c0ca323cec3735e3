/*
 * Holds one daily time window as "HH:mm" strings plus a category list for each weekday.
 * isActivePeriod builds today's calendar times from those strings and checks whether the given
 * moment lies strictly between them. getCategoryForToday picks the list for the device's current
 * weekday.
 */
package com.fenletor.layout.queueclient.model;

import java.util.ArrayList;
import java.util.Calendar;

public class Period {

    private String code;
    private String from;
    private String to;
    private String label;
    private ArrayList<String>[] category;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public ArrayList<String> getCategoryForToday(){
        int dayInt = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the array needs at least 8 slots
        // and index 0 is not read here; on a Monday this returns category[2].
        return category[dayInt];
    }
    public void setCategory(ArrayList<String>[] category) {
        this.category = category;
    }

    public boolean isActivePeriod(Calendar currentTime) {
        Calendar from = Calendar.getInstance();
        // Each bound must have the form "hours:minutes" with numeric parts; other text makes
        // parseInt or the array access throw.
        String[] from_parts = this.from.split(":");
        from.set(Calendar.HOUR_OF_DAY, Integer.parseInt(from_parts[0]));
        from.set(Calendar.MINUTE, Integer.parseInt(from_parts[1]));
        from.set(Calendar.SECOND, 0);
        Calendar to = Calendar.getInstance();
        String[] to_parts = this.to.split(":");
        to.set(Calendar.HOUR_OF_DAY, Integer.parseInt(to_parts[0]));
        to.set(Calendar.MINUTE, Integer.parseInt(to_parts[1]));
        to.set(Calendar.SECOND, 0);

        // Both ends are exclusive, and the milliseconds of from and to are left at the current
        // value. A window like "22:00"-"02:00" puts to before from on the same day, so no time
        // matches it.
        return currentTime.before(to) && currentTime.after(from);
    }

    public String getTimeRange(){
        return from+"-"+to;
    }
}
