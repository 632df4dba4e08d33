/*
 * A mutable holder for one saved route leg: route type, commodity, origin and target station and
 * system, distance, estimated profit, modification time, distances to the star, route group and
 * route id. The constructor sets every field, and getters and setters read or replace them one by
 * one without validation.
 */
package com.jalmevik.edtradepad;

public class SavedRouteSelectItem {

    public String commodity;
    public String fromStation;
    public String fromSystem;
    public String toStation;
    public String toSystem;
    public double distance;
    public int estProfit;
    public long datemodified;
    /**
     * Unlike most fields, this one and routeGroupId and routeType have package access, while
     * routeId is private and reachable only through its accessors.
     */
    int fromDistanceToStar;
    public int toDistanceToStar;
    int routeGroupId;
    private int routeId;
    String routeType;

    /**
     * Parameter order differs from field order: routeType comes first, and routeGroupId and
     * routeId come last.
     */
    SavedRouteSelectItem(String routeType, String commodity, String fromStation,
                         String fromSystem, String toStation, String toSystem, double distance,
                         int estProfit, long datemodified, int fromDistanceToStar,
                         int toDistanceToStar, int routeGroupId, int routeId) {

        this.routeType = routeType;
        this.commodity = commodity;
        this.fromStation = fromStation;
        this.fromSystem = fromSystem;
        this.toStation = toStation;
        this.toSystem = toSystem;
        this.distance = distance;
        this.estProfit = estProfit;
        this.datemodified = datemodified;
        this.fromDistanceToStar = fromDistanceToStar;
        this.toDistanceToStar = toDistanceToStar;
        this.routeGroupId = routeGroupId;
        this.routeId = routeId;

    }

    public String getCommodity() {
        return commodity;
    }

    /**
     * Returns the same field as getDatemodified; only the lower-case spelling has a matching
     * setter.
     */
    public long getDateModified() {
        return datemodified;
    }

    public long getDatemodified() {
        return datemodified;
    }

    public double getDistance() {
        return distance;
    }

    public int getEstProfit() {
        return estProfit;
    }

    public int getFromDistanceToStar() {
        return fromDistanceToStar;
    }

    public String getFromStation() {
        return fromStation;
    }

    public String getFromSystem() {
        return fromSystem;
    }

    public int getRouteGroupId() {
        return routeGroupId;
    }

    public int getRouteId() {
        return routeId;
    }

    public String getRouteType() {
        return routeType;
    }

    public int getToDistanceToStar() {
        return toDistanceToStar;
    }

    public String getToStation() {
        return toStation;
    }

    public String getToSystem() {
        return toSystem;
    }

    public void setCommodity(String commodity) {
        this.commodity = commodity;
    }

    public void setDatemodified(long datemodified) {
        this.datemodified = datemodified;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setEstProfit(int estProfit) {
        this.estProfit = estProfit;
    }

    public void setFromDistanceToStar(int fromDistanceToStar) {
        this.fromDistanceToStar = fromDistanceToStar;
    }

    public void setFromStation(String fromStation) {
        this.fromStation = fromStation;
    }

    public void setFromSystem(String fromSystem) {
        this.fromSystem = fromSystem;
    }

    public void setRouteGroupId(int routeGroupId) {
        this.routeGroupId = routeGroupId;
    }

    public void setRouteId(int routeId) {
        this.routeId = routeId;
    }

    public void setRouteType(String routeType) {
        this.routeType = routeType;
    }

    public void setToDistanceToStar(int toDistanceToStar) {
        this.toDistanceToStar = toDistanceToStar;
    }

    public void setToStation(String toStation) {
        this.toStation = toStation;
    }

    public void setToSystem(String toSystem) {
        this.toSystem = toSystem;
    }
}
