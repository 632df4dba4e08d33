/*
 * Holds one station search result in immutable public fields, which the adapter reads directly to
 * fill a row, while four getters expose the date, distance, station and system values to other
 * callers.
 */
package com.jalmevik.edtradepad;

public class StationSearchItem {

    public final String station;
    public final String system;
    public final String stationType;
    public final String economy;
    public final String government;
    public final String allegiance;
    public final String state;
    public final double distance;
    /**
     * Seconds since the epoch, not milliseconds: the adapter multiplies by 1000 before building a
     * Date.
     */
    public final long datemodified;

    public StationSearchItem(String station, String system, String stationType, String economy,
                      String government, String allegiance, String state, double distance, long datemodified) {
        this.station = station;
        this.system = system;
        this.stationType = stationType;
        this.economy = economy;
        this.government = government;
        this.allegiance = allegiance;
        this.state = state;
        this.distance = distance;
        this.datemodified = datemodified;
    }

    public long getDateModified() {
        return datemodified;
    }

    public double getDistance() {
        return distance;
    }

    public String getStation(){
        return station;
    }

    public String getSystem(){
        return system;
    }
}
