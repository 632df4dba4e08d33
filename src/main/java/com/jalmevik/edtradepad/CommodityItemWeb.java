package com.jalmevik.edtradepad;

/**
 * One station that sells or buys the searched commodity; price is in credits per ton, quantity is
 * its supply or demand, and datemodified is in seconds since the epoch.
 */
public class CommodityItemWeb {
    public final String station;
    public final String system;
    public final String economy;
    public final double distance;
    public final int price;
    public final long quantity;
    public final long datemodified;

    /**
     * All fields are final and read directly by the adapter and the sort comparators; none changes
     * after construction.
     */
    CommodityItemWeb(String station, String system, String economy, double distance, int price, long quantity, long datemodified) {
        this.station = station;
        this.system = system;
        this.economy = economy;
        this.distance = distance;
        this.price = price;
        this.quantity = quantity;
        this.datemodified = datemodified;
    }
}
