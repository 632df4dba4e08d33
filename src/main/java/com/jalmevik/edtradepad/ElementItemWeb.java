/*
 * Holds one body entry for display: the body and its group and type, target and origin systems,
 * distance to arrival, temperature, atmosphere, distance, an element string and a creation
 * timestamp. All of them are set in the constructor except id, which stays 0 until setId is
 * called. The adapter reads these values through the getters.
 */
package com.jalmevik.edtradepad;

public class ElementItemWeb {
    /**
     * Public fields, so they can be read or written directly as well as through the accessors.
     */
    public String bodyname, originsystem, targetsystem, groupname, typename, atmosphere;
    public int id;
    /**
     * Package-private; the adapter shows this value with a unit suffix appended.
     */
    int distancetoarrival;
    int temperature;
    public double distance;
    private String element;
    /**
     * Readable only within the package through getDatecreated, but settable publicly.
     */
    private long datecreated;

    /**
     * Parameter order differs from field order: the two int values come before atmosphere, and
     * distance follows it. Callers must match this order exactly.
     */
    ElementItemWeb(String bodynameIn, String originSystemIn, String targetSystemIn, String groupnameIn, String typenameIn, int distanceToArrivalIn, int temperatureIn, String atmosphereIn, double distanceIn, String elementIn, long datecreatedIn) {
        bodyname = bodynameIn;
        originsystem = originSystemIn;
        targetsystem = targetSystemIn;
        groupname = groupnameIn;
        typename = typenameIn;
        distancetoarrival = distanceToArrivalIn;
        temperature = temperatureIn;
        atmosphere = atmosphereIn;
        distance = distanceIn;
        element = elementIn;
        datecreated = datecreatedIn;
    }

    public String getAtmosphere() {
        return atmosphere;
    }

    public String getBodyname() {
        return bodyname;
    }

    long getDatecreated() {
        return datecreated;
    }

    public double getDistance() {
        return distance;
    }

    public int getDistancetoarrival() {
        return distancetoarrival;
    }

    public String getElement() {
        return element;
    }

    public String getGroupname() {
        return groupname;
    }

    /**
     * Returns 0 unless setId has been called, because the constructor never assigns id.
     */
    public int getId() {
        return id;
    }

    public String getOriginSystem() {
        return originsystem;
    }

    public String getTargetsystem() {
        return targetsystem;
    }

    public int getTemperature() {
        return temperature;
    }

    public String getTypename() {
        return typename;
    }

    public void setAtmosphere(String atmosphere) {
        this.atmosphere = atmosphere;
    }

    public void setBodyname(String bodyname) {
        this.bodyname = bodyname;
    }

    public void setDatecreated(long datecreated) {
        this.datecreated = datecreated;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setDistancetoarrival(int distancetoarrival) {
        this.distancetoarrival = distancetoarrival;
    }

    public void setElement(String element) {
        this.element = element;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Note the lowercase "s" here, while the getter is spelled getOriginSystem.
     */
    public void setOriginsystem(String originsystem) {
        this.originsystem = originsystem;
    }

    public void setTargetsystem(String targetsystem) {
        this.targetsystem = targetsystem;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public void setTypename(String typename) {
        this.typename = typename;
    }
}
