/*
 * Holds one station that sells ships: its name, system, economy, distance, the ship list text
 * shown by the adapter, and a modification time, all fixed at construction.
 */
package com.jalmevik.edtradepad;

public class ShipItemWeb {
    public final String station;
    public final String system;
    public final String economy;
    public final double distance;
    final String sellingShips;
    /**
     * demand and id are not set by the constructor, so they stay 0 until they are assigned
     * directly.
     */
    public long demand;

    public int id;

    public final long datemodified;

    ShipItemWeb(final String station, final String system, final String economy, final double distance, final String sellingShips, final long datemodified) {
        this.station = station;
        this.system = system;

        this.economy = economy;
        this.distance = distance;
        this.sellingShips = sellingShips;
        this.datemodified = datemodified;
    }

    public long getDateModified() {
        return datemodified;
    }

    public long getDemand() {
        return demand;
    }

    public double getDistance() {
        return distance;
    }

    public int getId() {
        return id;
    }

    public String getStation() {
        return station;
    }

    public String getSystem() {
        return system;
    }
}
