/*
 * Holds one station listing for a module search: place, distance, module names, weapon-mode text
 * and modification time. The adapter multiplies datemodified by 1000, so it is in seconds. The
 * constructor leaves id at 0 until setId is called. moduleName and digits are final and have no
 * setters. Equality is object identity, which the adapter's remove depends on.
 */
package com.jalmevik.edtradepad;

public class ModuleItemWeb {

    public String station;
    public String system;
    public String economy;
    public double distance;
    public long datemodified;
    String moduleNames;
    final String moduleName;
    final String digits;
    public int id;

    ModuleItemWeb(String station, String system, String economy, double distance, String moduleNames,
                  String moduleName, String digits, long datemodified) {

        this.station = station;
        this.system = system;
        this.economy = economy;
        this.distance = distance;
        this.moduleName = moduleName;
        this.moduleNames = moduleNames;
        this.digits = digits;
        this.datemodified = datemodified;

    }

    /**
     * getDateModified and getDatemodified both return the same field.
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

    public String getEconomy() {
        return economy;
    }

    public int getId() {
        return id;
    }

    public String getModuleNames() {
        return moduleNames;
    }

    public String getStation() {
        return station;
    }

    public String getSystem() {
        return system;
    }

    public void setDatemodified(long datemodified) {
        this.datemodified = datemodified;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setEconomy(String economy) {
        this.economy = economy;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setModuleNames(String moduleNames) {
        this.moduleNames = moduleNames;
    }

    public void setStation(String station) {
        this.station = station;
    }

    public void setSystem(String system) {
        this.system = system;
    }

}
