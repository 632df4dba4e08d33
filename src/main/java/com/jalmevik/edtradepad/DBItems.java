/*
 * Holds one record of station, system and commodity-market data as a plain mutable bean: each
 * value is a private field reached through a getter and setter, with no validation or conversion.
 * A record can be built empty and filled through setters, or filled at once through the long
 * constructor, which sets every field except id. Prices, demand, supply and the commodity and
 * category lists are all kept as Strings, so this class never parses them.
 */
package com.jalmevik.edtradepad;

public class DBItems    {
    /**
     * Not assigned by either constructor, so it reads 0 until setId is called.
     */
    private int id;
    /**
     * Stored exactly as given; no unit, epoch or ordering between created and modified is enforced
     * here.
     */
    private long datecreated;
    private long datemodified;
    private String station_name;
    private String system_name;
    private String economy;
    private String commodity_name;
    /**
     * Kept as a String, not an array; whatever structure the name suggests is not parsed or
     * checked by this class.
     */
    private String demand_array;
    private String supply_array;
    /**
     * Prices are Strings, so numeric comparison or arithmetic needs the caller to parse them
     * first, and a never-set price is null.
     */
    private String buy_price;
    private String sell_price;
    private String notes;
    /**
     * The three coordinates default to 0.0, so an unset position cannot be told apart from one at
     * the origin.
     */
    private double coord_x;
    private double coord_y;
    private double coord_z;
    /**
     * The sys_ fields sit beside unprefixed counterparts such as faction, government, allegiance
     * and state. The class keeps the two groups separate and never copies one into the other.
     */
    private String sys_faction;
    private long sys_population;
    private String sys_government;
    private String sys_allegiance;
    private String sys_state;
    private String sys_security;
    private String sys_primary_economy;
    private String sys_power;
    private String sys_power_state;
    /**
     * An int, not a boolean; any value is accepted and an unset record holds 0.
     */
    private int sys_needs_permit;
    /**
     * Like the other *_updated_at fields, a long stored without interpretation.
     */
    private long sys_updated_at;
    private String sys_simbad_ref;
    private String max_landing_pad_size;
    /**
     * An int, so a fractional distance must be rounded or truncated before it is set.
     */
    private int distance_to_star;
    private String faction;
    private String government;
    private String allegiance;
    private String state;
    private String station_type;
    /**
     * The has_ flags and is_planetary are ints rather than booleans. Any int is accepted and each
     * defaults to 0 when not set.
     */
    private int has_blackmarket;
    private int has_market;
    private int has_refuel;
    private int has_repair;
    private int has_rearm;
    private int has_outfitting;
    private int has_shipyard;
    private int has_docking;
    private int has_commodities;
    /**
     * Import, export and prohibited commodities and economies are each held as a single String
     * rather than a collection.
     */
    private String import_commodities;
    private String export_commodities;
    private String prohibited_commodities;
    private String economies;
    private long updated_at;
    private long shipyard_updated_at;
    private long outfitting_updated_at;
    private long market_updated_at;
    private int is_planetary;
    private String selling_ships;
    private String selling_modules;
    /**
     * Commodity and category names and ids are separate Strings. Nothing here keeps the name and
     * id lists the same length or order, and their setters are package-private while their getters
     * are public.
     */
    private String commodity_names;
    private String category_names;
    private String commodity_ids;
    private String category_ids;

    /**
     * Leaves every field at its Java default (null, 0 or 0.0) for callers that fill the record
     * through setters.
     */
    public DBItems() {
    }

    /**
     * Assigns all 57 fields except id from positional arguments in field declaration order. Many
     * neighbouring parameters share a type, so swapping two of them still compiles and silently
     * stores values in the wrong fields.
     */
    @SuppressWarnings("unused")
    public DBItems(long datecreated, long datemodified, String station_name, String system_name, String economy,
                   String commodity_name, String demand_array, String supply_array, String buy_price, String sell_price,
                   String notes, double coord_x, double coord_y, double coord_z, String sys_faction, long sys_population,
                   String sys_government, String sys_allegiance, String sys_state, String sys_security, String sys_primary_economy,
                   String sys_power, String sys_power_state, int sys_needs_permit, long sys_updated_at, String sys_simbad_ref,
                   String max_landing_pad_size, int distance_to_star, String faction, String government, String allegiance,
                   String state, String station_type, int has_blackmarket, int has_market, int has_refuel, int has_repair,
                   int has_rearm, int has_outfitting, int has_shipyard, int has_docking, int has_commodities,
                   String import_commodities, String export_commodities, String prohibited_commodities, String economies,
                   long updated_at, long shipyard_updated_at, long outfitting_updated_at, long market_updated_at,
                   int is_planetary, String selling_ships, String selling_modules, String commodity_names,
                   String category_names, String commodity_ids, String category_ids) {
        this.datecreated = datecreated;
        this.datemodified = datemodified;
        this.station_name = station_name;
        this.system_name = system_name;

        this.economy = economy;
        this.commodity_name = commodity_name;
        this.demand_array = demand_array;
        this.supply_array = supply_array;
        this.buy_price = buy_price;
        this.sell_price = sell_price;

        this.notes = notes;
        this.coord_x = coord_x;
        this.coord_y = coord_y;
        this.coord_z = coord_z;

        this.sys_faction = sys_faction;
        this.sys_population = sys_population;
        this.sys_government = sys_government;
        this.sys_allegiance = sys_allegiance;
        this.sys_state = sys_state;
        this.sys_security = sys_security;
        this.sys_primary_economy = sys_primary_economy;
        this.sys_power = sys_power;
        this.sys_power_state = sys_power_state;
        this.sys_needs_permit = sys_needs_permit;
        this.sys_updated_at = sys_updated_at;
        this.sys_simbad_ref = sys_simbad_ref;

        this.max_landing_pad_size = max_landing_pad_size;
        this.distance_to_star = distance_to_star;
        this.faction = faction;
        this.government = government;
        this.allegiance = allegiance;
        this.state = state;
        this.station_type = station_type;

        this.has_blackmarket = has_blackmarket;
        this.has_market = has_market;
        this.has_refuel = has_refuel;
        this.has_repair = has_repair;
        this.has_rearm = has_rearm;
        this.has_outfitting = has_outfitting;
        this.has_shipyard = has_shipyard;
        this.has_docking = has_docking;
        this.has_commodities = has_commodities;

        this.import_commodities = import_commodities;
        this.export_commodities = export_commodities;
        this.prohibited_commodities = prohibited_commodities;
        this.economies = economies;

        this.updated_at = updated_at;
        this.shipyard_updated_at = shipyard_updated_at;
        this.outfitting_updated_at = outfitting_updated_at;
        this.market_updated_at = market_updated_at;
        this.is_planetary = is_planetary;

        this.selling_ships = selling_ships;
        this.selling_modules = selling_modules;

        this.commodity_names = commodity_names;
        this.category_names = category_names;
        this.commodity_ids = commodity_ids;
        this.category_ids = category_ids;
    }

    @Override
    public String toString() {
        // Prints only id, the two dates, names, commodity, demand, supply, prices, notes,
        // coordinates and category_ids. The system, station-service and timestamp fields are
        // omitted, so two records differing only there print the same. demand_array and
        // supply_array appear under the labels demand and supply.
        return "DBItems [id=" + id + ", datecreated=" + datecreated + ", datemodified=" + datemodified +
                ", station_name=" + station_name + ", system_name=" + system_name +
                ", commodity_name=" + commodity_name + ", demand=" + demand_array + ", supply=" + supply_array +
                ", buy_price=" + buy_price + ", sell_price=" + sell_price +
                ", notes=" + notes + ", coord_x=" + coord_x + ", coord_y=" + coord_y + ", coord_z=" + coord_z +
                ", category_ids=" + category_ids + "]";
    }

    public String getAllegiance() {
        return allegiance;
    }

    public void setAllegiance(String allegiance) {
        this.allegiance = allegiance;
    }

    /**
     * Accessor names mix camelCase, as here, with underscore forms such as getCoord_x, so find an
     * accessor by its field rather than by a naming pattern.
     */
    public String getBuyPrice() {
        return buy_price;
    }

    public void setBuyPrice(String buy_price) {
        this.buy_price = buy_price;
    }

    public String getCategoryIds() {
        return category_ids;
    }

    /**
     * Like the other underscore-named setters without public, this one is package-private and can
     * only be called from within com.jalmevik.edtradepad.
     */
    void setCategory_ids(String category_ids) {
        this.category_ids = category_ids;
    }

    public String getCategoryNames() {
        return category_names;
    }

    void setCategory_names(String category_names) {
        this.category_names = category_names;
    }

    /**
     * Package-private, unlike its public setter, so only classes in this package can read the
     * single commodity name.
     */
    String getCommodityName() {
        return commodity_name;
    }

    public void setCommodityName(String commodity_name) {
        this.commodity_name = commodity_name;
    }

    public String getCommodityIds() {
        return commodity_ids;
    }

    void setCommodity_ids(String commodity_ids) {
        this.commodity_ids = commodity_ids;
    }

    public String getCommodityNames() {
        return commodity_names;
    }

    void setCommodity_names(String commodity_names) {
        this.commodity_names = commodity_names;
    }

    /**
     * Returns 0.0 when no coordinate was ever set.
     */
    public double getCoord_x() {
        return coord_x;
    }

    public void setCoord_x(double coord_x) {
        this.coord_x = coord_x;
    }

    public double getCoord_y() {
        return coord_y;
    }

    public void setCoord_y(double coord_y) {
        this.coord_y = coord_y;
    }

    public double getCoord_z() {
        return coord_z;
    }

    public void setCoord_z(double coord_z) {
        this.coord_z = coord_z;
    }

    /**
     * Both the getter and the setter for the creation time are package-private, while the
     * modification time below is fully public.
     */
    long getDateCreated() {
        return datecreated;
    }

    void setDateCreated(long datecreated) {
        this.datecreated = datecreated;
    }

    /**
     * Public, unlike getDateCreated, so code outside the package can read and change the
     * modification time but not the creation time.
     */
    public long getDateModified() {
        return datemodified;
    }

    public void setDateModified(long datemodified) {
        this.datemodified = datemodified;
    }

    public String getDemandArray() {
        return demand_array;
    }

    public void setDemandArray(String demand_array) {
        this.demand_array = demand_array;
    }

    /**
     * Returns 0 when unset, the same value as a recorded distance of zero.
     */
    public int getDistance_to_star() {
        return distance_to_star;
    }

    public void setDistance_to_star(int distance_to_star) {
        this.distance_to_star = distance_to_star;
    }

    public String getEconomies() {
        return economies;
    }

    public void setEconomies(String economies) {
        this.economies = economies;
    }

    public String getEconomy() {
        return economy;
    }

    public void setEconomy(String economy) {
        this.economy = economy;
    }

    public String getExport_commodities() {
        return export_commodities;
    }

    public void setExport_commodities(String export_commodities) {
        this.export_commodities = export_commodities;
    }

    public String getFaction() {
        return faction;
    }

    public void setFaction(String faction) {
        this.faction = faction;
    }

    public String getGovernment() {
        return government;
    }

    public void setGovernment(String government) {
        this.government = government;
    }

    /**
     * Returns the raw int; callers decide which values count as present.
     */
    public int getHas_blackmarket() {
        return has_blackmarket;
    }

    public void setHas_blackmarket(int has_blackmarket) {
        this.has_blackmarket = has_blackmarket;
    }

    public int getHas_commodities() {
        return has_commodities;
    }

    public void setHas_commodities(int has_commodities) {
        this.has_commodities = has_commodities;
    }

    public int getHas_docking() {
        return has_docking;
    }

    public void setHas_docking(int has_docking) {
        this.has_docking = has_docking;
    }

    public int getHas_market() {
        return has_market;
    }

    public void setHas_market(int has_market) {
        this.has_market = has_market;
    }

    public int getHas_outfitting() {
        return has_outfitting;
    }

    public void setHas_outfitting(int has_outfitting) {
        this.has_outfitting = has_outfitting;
    }

    public int getHas_rearm() {
        return has_rearm;
    }

    public void setHas_rearm(int has_rearm) {
        this.has_rearm = has_rearm;
    }

    public int getHas_refuel() {
        return has_refuel;
    }

    public void setHas_refuel(int has_refuel) {
        this.has_refuel = has_refuel;
    }

    public int getHas_repair() {
        return has_repair;
    }

    public void setHas_repair(int has_repair) {
        this.has_repair = has_repair;
    }

    public int getHas_shipyard() {
        return has_shipyard;
    }

    public void setHas_shipyard(int has_shipyard) {
        this.has_shipyard = has_shipyard;
    }

    /**
     * Returns 0 for any record built by either constructor until setId has stored a value.
     */
    public int getId() {
        return id;
    }

    /**
     * The only way to give the record an id; no check for duplicates or negative values is made
     * here.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getImport_commodities() {
        return import_commodities;
    }

    public void setImport_commodities(String import_commodities) {
        this.import_commodities = import_commodities;
    }

    /**
     * Returns the raw int with no boolean conversion, defaulting to 0.
     */
    public int getIs_planetary() {
        return is_planetary;
    }

    public void setIs_planetary(int is_planetary) {
        this.is_planetary = is_planetary;
    }

    /**
     * Readable only from this package although any class can set it. The same holds for the other
     * *_updated_at getters and for several sys_ getters further down.
     */
    long getMarket_updated_at() {
        return market_updated_at;
    }

    public void setMarket_updated_at(long market_updated_at) {
        this.market_updated_at = market_updated_at;
    }

    public String getMax_landing_pad_size() {
        return max_landing_pad_size;
    }

    public void setMax_landing_pad_size(String max_landing_pad_size) {
        this.max_landing_pad_size = max_landing_pad_size;
    }

    public String getNotes() {
        return notes;
    }

    /**
     * Accepts null as well as any text; nothing here trims or limits length.
     */
    public void setNotes(String notes) {
        this.notes = notes;
    }

    long getOutfitting_updated_at() {
        return outfitting_updated_at;
    }

    public void setOutfitting_updated_at(long outfitting_updated_at) {
        this.outfitting_updated_at = outfitting_updated_at;
    }

    public String getProhibited_commodities() {
        return prohibited_commodities;
    }

    public void setProhibited_commodities(String prohibited_commodities) {
        this.prohibited_commodities = prohibited_commodities;
    }

    public String getSellPrice() {
        return sell_price;
    }

    public void setSellPrice(String sell_price) {
        this.sell_price = sell_price;
    }

    /**
     * Package-private, whereas getSelling_ships below is public, so outside code can set the
     * module list but not read it back.
     */
    String getSelling_modules() {
        return selling_modules;
    }

    public void setSelling_modules(String selling_modules) {
        this.selling_modules = selling_modules;
    }

    public String getSelling_ships() {
        return selling_ships;
    }

    public void setSelling_ships(String selling_ships) {
        this.selling_ships = selling_ships;
    }

    long getShipyard_updated_at() {
        return shipyard_updated_at;
    }

    public void setShipyard_updated_at(long shipyard_updated_at) {
        this.shipyard_updated_at = shipyard_updated_at;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getStationName() {
        return station_name;
    }

    public void setStationName(String station_name) {
        this.station_name = station_name;
    }

    public String getStation_type() {
        return station_type;
    }

    public void setStation_type(String station_type) {
        this.station_type = station_type;
    }

    public String getSupplyArray() {
        return supply_array;
    }

    public void setSupplyArray(String supply_array) {
        this.supply_array = supply_array;
    }

    /**
     * Package-private getter with a public setter, like getSys_faction, getSys_government,
     * getSys_simbad_ref and getSys_state.
     */
    String getSys_allegiance() {
        return sys_allegiance;
    }

    public void setSys_allegiance(String sys_allegiance) {
        this.sys_allegiance = sys_allegiance;
    }

    String getSys_faction() {
        return sys_faction;
    }

    public void setSys_faction(String sys_faction) {
        this.sys_faction = sys_faction;
    }

    String getSys_government() {
        return sys_government;
    }

    public void setSys_government(String sys_government) {
        this.sys_government = sys_government;
    }

    public int getSys_needs_permit() {
        return sys_needs_permit;
    }

    public void setSys_needs_permit(int sys_needs_permit) {
        this.sys_needs_permit = sys_needs_permit;
    }

    /**
     * A long, so population values beyond the int range are kept intact.
     */
    public long getSys_population() {
        return sys_population;
    }

    public void setSys_population(long sys_population) {
        this.sys_population = sys_population;
    }

    public String getSys_power() {
        return sys_power;
    }

    public void setSys_power(String sys_power) {
        this.sys_power = sys_power;
    }

    public String getSys_power_state() {
        return sys_power_state;
    }

    public void setSys_power_state(String sys_power_state) {
        this.sys_power_state = sys_power_state;
    }

    public String getSys_primary_economy() {
        return sys_primary_economy;
    }

    public void setSys_primary_economy(String sys_primary_economy) {
        this.sys_primary_economy = sys_primary_economy;
    }

    public String getSys_security() {
        return sys_security;
    }

    public void setSys_security(String sys_security) {
        this.sys_security = sys_security;
    }

    /**
     * Package-private getter; the String is returned as stored, possibly null.
     */
    String getSys_simbad_ref() {
        return sys_simbad_ref;
    }

    public void setSys_simbad_ref(String sys_simbad_ref) {
        this.sys_simbad_ref = sys_simbad_ref;
    }

    String getSys_state() {
        return sys_state;
    }

    public void setSys_state(String sys_state) {
        this.sys_state = sys_state;
    }

    /**
     * Package-private like the other *_updated_at getters, while its setter is public.
     */
    long getSys_updated_at() {
        return sys_updated_at;
    }

    public void setSys_updated_at(long sys_updated_at) {
        this.sys_updated_at = sys_updated_at;
    }

    public String getSystemName() {
        return system_name;
    }

    public void setSystemName(String system_name) {
        this.system_name = system_name;
    }

    /**
     * Package-private; it reads the record-level timestamp, separate from the shipyard,
     * outfitting, market and system ones.
     */
    long getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(long updated_at) {
        this.updated_at = updated_at;
    }
}
