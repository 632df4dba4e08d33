/*
 * Holds one trade between two stations with prices, supply, demand, distance and a per-unit
 * estProfit, and derives the profit of one load from the credit limit, cargo capacity and supply.
 */
package com.jalmevik.edtradepad;

public class CalculateRouteItem {


    public final String commodity;
    public final String fromStation;
    public final String fromSystem;
    final String fromEconomy;
    final long fromSupply;
    final int buyPrice;
    public final String toStation;
    public final String toSystem;
    public final String toEconomy;
    public final long toDemand;
    final int sellPrice;
    public final double distance;
    public final int estProfit;
    public final long datemodified;
    public final int creditLimit;
    final int fromDistanceToStar;
    public final int toDistanceToStar;
    /**
     * Used only by getFinalProfit, where zero or a negative value means no cargo cap applies.
     */
    private final int cargoCapacity;

    final boolean awayFromTarget;

    public CalculateRouteItem(String commodity, String fromStation, String fromSystem, String fromEconomy, long fromSupply, int buyPrice,
                              String toStation, String toSystem, String toEconomy, long toDemand, int sellPrice, double distance, int estProfit,
                              long datemodified, int creditLimit, int fromDistanceToStar, int toDistanceToStar, int cargoCapacity, boolean awayFromTarget){
        this.commodity = commodity;
        this.fromStation = fromStation;
        this.fromSystem = fromSystem;
        this.fromEconomy = fromEconomy;
        this.fromSupply = fromSupply;
        this.buyPrice = buyPrice;
        this.toStation = toStation;
        this.toSystem = toSystem;
        this.toEconomy = toEconomy;
        this.toDemand = toDemand;
        this.sellPrice = sellPrice;
        this.distance = distance;
        this.estProfit = estProfit;
        this.datemodified = datemodified;
        this.creditLimit = creditLimit;
        this.fromDistanceToStar = fromDistanceToStar;
        this.toDistanceToStar = toDistanceToStar;
        this.cargoCapacity = cargoCapacity;
        this.awayFromTarget = awayFromTarget;
    }
    /**
     * Counts how many units one load can take, then multiplies by estProfit. Example: creditLimit
     * 10000 with buyPrice 300 allows 33 units, cargoCapacity 20 cuts that to 20, fromSupply 15
     * cuts it to 15, and estProfit 500 gives 7500.
     */
    int getFinalProfit(){
        int leg1maxcargoitems;
        // A positive credit limit sets the budget by integer division, so buyPrice must be nonzero
        // here or the division throws ArithmeticException. Without a limit the count starts at the
        // cargo capacity, or at 0 if that is not positive.
        if(creditLimit > 0){
            leg1maxcargoitems = creditLimit / buyPrice;
        }else{
            leg1maxcargoitems = (cargoCapacity > 0) ? cargoCapacity : 0;
        }
        // capped by cargo capacity and by available supply
        leg1maxcargoitems = leg1maxcargoitems > cargoCapacity && cargoCapacity > 0 ? cargoCapacity : leg1maxcargoitems;
        // The long supply is cast only when it is below the int count, so the value fits in an
        // int.
        leg1maxcargoitems = fromSupply < leg1maxcargoitems ? (int) fromSupply : leg1maxcargoitems;

        return estProfit*leg1maxcargoitems;
    }

    public int getBuyPrice() {
        return buyPrice;
    }

    public long getDateModified() {
        return datemodified;
    }

    public double getDistance(){return distance;}
    public int getEstProfit(){return estProfit;}
}
