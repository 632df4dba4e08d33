/*
 * Holds one trade route entry: a commodity carried from an origin station and system to a target
 * one. It records each side's economy and Dfs value, the origin buy price and supply, the target
 * sell price and demand, plus distance and profit. It is a mutable bean without validation or
 * derivation, so profit and distance are stored as given and never computed from the other fields.
 * Both constructors are package-private, and both leave id at 0 until setId is called.
 */
package com.jalmevik.edtradepad;

public class DBItemsRoutes  {
    private int id;
    private long datecreated;
    private long datemodified;
    private String routeType;
    /**
     * The group id and the route id are independent ints; nothing here links them or checks that
     * either is unique.
     */
    private int routeGroupid;
    private int routeid;
    private String commodityName;
    private String originSystem;
    private String originStation;
    private String targetSystem;
    private String targetStation;
    private String originEconomy;
    private String targetEconomy;
    /**
     * Prices are ints while supply and demand are longs, so a price cannot exceed the int range
     * but supply and demand can.
     */
    private int originBuyprice;
    private long originSupply;
    private int targetSellprice;
    private long targetDemand;
    /**
     * Stored as ints with no unit or range enforced.
     */
    private int originDfs;
    private int targetDfs;
    private double distance;
    /**
     * Stored, not derived: changing a price through its setter leaves profit unchanged, so the two
     * can drift apart unless the caller updates both.
     */
    private int profit;

    DBItemsRoutes() {
    }

    /**
     * Assigns every field except id from positional arguments in declaration order. Many
     * neighbouring parameters share a type, such as the four system and station Strings and the
     * run of ints, so a swapped pair compiles and stores values in the wrong fields.
     */
    DBItemsRoutes(long datecreated, long datemodified, String routeType,
                  int routeGroupid, int routeid, String commodityName,
                  String originSystem, String originStation, String targetSystem,
                  String targetStation, String originEconomy, String targetEconomy,
                  int originBuyprice, long originSupply, int targetSellprice,
                  long targetDemand, int originDfs, int targetDfs, double distance, int profit) {

        this.datecreated = datecreated;
        this.datemodified = datemodified;
        this.routeType = routeType;
        this.routeGroupid = routeGroupid;
        this.routeid = routeid;
        this.commodityName = commodityName;
        this.originSystem = originSystem;
        this.originStation = originStation;
        this.targetSystem = targetSystem;
        this.targetStation = targetStation;
        this.originEconomy = originEconomy;
        this.targetEconomy = targetEconomy;
        this.originBuyprice = originBuyprice;
        this.originSupply = originSupply;
        this.targetSellprice = targetSellprice;
        this.targetDemand = targetDemand;
        this.originDfs = originDfs;
        this.targetDfs = targetDfs;
        this.distance = distance;
        this.profit = profit;
    }

    /**
     * Most accessors here are package-private; only those for datemodified, distance, id,
     * originSystem and profit are public.
     */
    String getCommodityName() {
        return commodityName;
    }

    void setCommodityName(String commodityName) {
        this.commodityName = commodityName;
    }

    /**
     * Named getDatecreated with a lowercase c, unlike getDateCreated in DBItems and DBItemsNotes,
     * so a shared call pattern across the three classes does not work.
     */
    long getDatecreated() {
        return datecreated;
    }

    void setDatecreated(long datecreated) {
        this.datecreated = datecreated;
    }

    public long getDatemodified() {
        return datemodified;
    }

    public void setDatemodified(long datemodified) {
        this.datemodified = datemodified;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    int getOriginBuyprice() {
        return originBuyprice;
    }

    void setOriginBuyprice(int originBuyprice) {
        this.originBuyprice = originBuyprice;
    }

    int getOriginDfs() {
        return originDfs;
    }

    void setOriginDfs(int originDfs) {
        this.originDfs = originDfs;
    }

    String getOriginEconomy() {
        return originEconomy;
    }

    void setOriginEconomy(String originEconomy) {
        this.originEconomy = originEconomy;
    }

    String getOriginStation() {
        return originStation;
    }

    void setOriginStation(String originStation) {
        this.originStation = originStation;
    }

    long getOriginSupply() {
        return originSupply;
    }

    void setOriginSupply(long originSupply) {
        this.originSupply = originSupply;
    }

    public String getOriginSystem() {
        return originSystem;
    }

    public void setOriginSystem(String originSystem) {
        this.originSystem = originSystem;
    }

    /**
     * Returns the stored value exactly; no arithmetic on the prices happens here.
     */
    public int getProfit() {
        return profit;
    }

    public void setProfit(int profit) {
        this.profit = profit;
    }

    int getRouteGroupid() {
        return routeGroupid;
    }

    void setRouteGroupid(int routeGroupid) {
        this.routeGroupid = routeGroupid;
    }

    String getRouteType() {
        return routeType;
    }

    void setRouteType(String routeType) {
        this.routeType = routeType;
    }

    int getRouteid() {
        return routeid;
    }

    void setRouteid(int routeid) {
        this.routeid = routeid;
    }

    long getTargetDemand() {
        return targetDemand;
    }

    void setTargetDemand(long targetDemand) {
        this.targetDemand = targetDemand;
    }

    int getTargetDfs() {
        return targetDfs;
    }

    void setTargetDfs(int targetDfs) {
        this.targetDfs = targetDfs;
    }

    String getTargetEconomy() {
        return targetEconomy;
    }

    void setTargetEconomy(String targetEconomy) {
        this.targetEconomy = targetEconomy;
    }

    int getTargetSellprice() {
        return targetSellprice;
    }

    void setTargetSellprice(int targetSellprice) {
        this.targetSellprice = targetSellprice;
    }

    String getTargetStation() {
        return targetStation;
    }

    void setTargetStation(String targetStation) {
        this.targetStation = targetStation;
    }

    String getTargetSystem() {
        return targetSystem;
    }

    void setTargetSystem(String targetSystem) {
        this.targetSystem = targetSystem;
    }
}
