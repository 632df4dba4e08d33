/*
 * Holds a note tied to a station and system name pair, with creation and modification times, as a
 * mutable bean with no validation. id is set by neither constructor and reads 0 until setId. The
 * no-argument constructor is package-private, so code outside this package must use the full one.
 */
package com.jalmevik.edtradepad;

public class DBItemsNotes    {
    private int id;
    private long datecreated;
    private long datemodified;
    private String station_name;
    private String system_name;
    private String notes;

    DBItemsNotes() {
    }

    @SuppressWarnings("unused")
    public DBItemsNotes(long datecreated, long datemodified, String station_name, String system_name, String notes) {
        this.datecreated = datecreated;
        this.datemodified = datemodified;
        this.station_name = station_name;
        this.system_name = system_name;

        this.notes = notes;
    }

    @Override
    public String toString() {
        // The label reads DBItems rather than DBItemsNotes, so log lines from this class look like
        // those from DBItems. Only id, dates, names and notes are printed.
        return "DBItems [id=" + id + ", datecreated=" + datecreated + ", datemodified=" + datemodified +
                ", station_name=" + station_name + ", system_name=" + system_name +
                ", notes=" + notes + "]";
    }

    /**
     * Creation-time accessors are package-private, while the modification-time ones below are
     * public.
     */
    long getDateCreated() {
        return datecreated;
    }

    void setDateCreated(long datecreated) {
        this.datecreated = datecreated;
    }

    public long getDateModified() {
        return datemodified;
    }

    public void setDateModified(long datemodified) {
        this.datemodified = datemodified;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getStationName() {
        return station_name;
    }

    public void setStationName(String station_name) {
        this.station_name = station_name;
    }

    public String getSystemName() {
        return system_name;
    }

    public void setSystemName(String system_name) {
        this.system_name = system_name;
    }
}
