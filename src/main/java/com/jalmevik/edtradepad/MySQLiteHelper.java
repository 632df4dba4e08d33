/*
 * Stores trade records in one SQLite table and converts each row to a DBItems object and back. The
 * Android framework creates the table through onCreate, or extends an older one through onUpgrade,
 * the first time the database is opened. Most public methods then open the database themselves,
 * run one insert, query, update, delete or count, and close it again. The read methods differ only
 * in which rows they pick and in what order. Each one copies a row into a DBItems by fixed column
 * position 0 to 57, so onCreate, COLUMNS and the upgrade blocks must keep the same column order.
 * addItem and updateItem write the same 57 non-id columns from the DBItems getters.
 */
package com.jalmevik.edtradepad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * One instance wraps the database file named by DATABASE_NAME at schema version DATABASE_VERSION,
 * which is 4. The framework compares that number with the version stored in the file and then
 * calls onCreate, onUpgrade or neither. The autoUpdating flag starts false and is set only by
 * setAutoUpdating. It is read only by updateItem, which then leaves the connection open after each
 * write.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

    //AutoUpdating
    private boolean autoUpdating = false;

    //DBVersion
    private static final int DATABASE_VERSION = 4;

    //DBName/TABLE
    private static final String DATABASE_NAME = "DBItems";
    /**
     * Every statement in the class targets this one table, with no joins. System, station and
     * commodity details therefore all sit as columns on the same row.
     */
    private static final String TABLE_ITEMS = "items";

    //Items Table Columns
    private static final String KEY_ID = "id";
    /**
     * The column names are declared in table order, and the readers fetch cursor values by index.
     * Position 1 is datecreated, 12 to 14 are the coordinates, 15 to 26 the sys_ fields, 27 to 53
     * the station, date and shipyard fields, and 54 to 57 the four version 4 columns. Inserting a
     * name in the middle would shift every index after it in all six readers.
     */
    private static final String KEY_DATECREATED = "datecreated";
    private static final String KEY_DATEMODIFIED= "datemodified";
    private static final String KEY_STATIONNAME = "station_name";
    private static final String KEY_SYSTEMNAME = "system_name";
    private static final String KEY_ECONOMY = "economy";
    private static final String KEY_COMMODITYNAME = "commodity_name";
    /**
     * Demand and supply are single TEXT values that the class passes through unchanged; it never
     * splits or parses them.
     */
    private static final String KEY_DEMANDARRAY = "demand";
    private static final String KEY_SUPPLYARRAY = "supply";
    /**
     * Prices are TEXT too, written from strings and read back as strings. Any SQL ordering on them
     * compares text, so "100" would sort before "99".
     */
    private static final String KEY_BUYPRICE = "buy_price";
    private static final String KEY_SELLPRICE = "sell_price";
    private static final String KEY_NOTES = "notes";
    /**
     * The coordinates use NUMERIC affinity. SQLite keeps 12.5 as a real but stores 3.0 as the
     * integer 3, so getString later returns "3", and Double.parseDouble turns that back into 3.0.
     */
    private static final String KEY_COORDX = "coord_x";
    private static final String KEY_COORDY = "coord_y";
    private static final String KEY_COORDZ = "coord_z";
    private static final String KEY_sys_faction = "sys_faction";
    /**
     * Population is INTEGER and is read with getLong, so values beyond the int range survive the
     * round trip.
     */
    private static final String KEY_sys_population = "sys_population";
    private static final String KEY_sys_government = "sys_government";
    private static final String KEY_sys_allegiance = "sys_allegiance";
    private static final String KEY_sys_state = "sys_state";
    private static final String KEY_sys_security = "sys_security";
    private static final String KEY_sys_primary_economy = "sys_primary_economy";
    private static final String KEY_sys_power = "sys_power";
    private static final String KEY_sys_power_state = "sys_power_state";
    /**
     * Stored as an INTEGER. Rows carried over from before version 3 hold -1 from the upgrade
     * default until an update rewrites them.
     */
    private static final String KEY_sys_needs_permit = "sys_needs_permit";
    private static final String KEY_sys_updated_at = "sys_updated_at";
    private static final String KEY_sys_simbad_ref = "sys_simbad_ref";
    private static final String KEY_max_landing_pad_size = "max_landing_pad_size";
    private static final String KEY_distance_to_star = "distance_to_star";
    private static final String KEY_faction = "faction";
    private static final String KEY_government = "government";
    private static final String KEY_allegiance = "allegiance";
    private static final String KEY_state = "state";
    private static final String KEY_station_type = "station_type";
    /**
     * The nine has_ columns hold integers read with getInt. The version 3 upgrade fills them with
     * -1 for existing rows, while rows written by addItem hold whatever the DBItems getters
     * return.
     */
    private static final String KEY_has_blackmarket = "has_blackmarket";
    private static final String KEY_has_market = "has_market";
    private static final String KEY_has_refuel = "has_refuel";
    private static final String KEY_has_repair = "has_repair";
    private static final String KEY_has_rearm = "has_rearm";
    private static final String KEY_has_outfitting = "has_outfitting";
    private static final String KEY_has_shipyard = "has_shipyard";
    private static final String KEY_has_docking = "has_docking";
    private static final String KEY_has_commodities = "has_commodities";
    /**
     * The import, export and prohibited commodity columns are plain TEXT values, copied through as
     * strings without parsing.
     */
    private static final String KEY_import_commodities = "import_commodities";
    private static final String KEY_export_commodities = "export_commodities";
    private static final String KEY_prohibited_commodities = "prohibited_commodities";
    private static final String KEY_economies = "economies";
    /**
     * The four *_updated_at columns and sys_updated_at are INTEGER and are read back with getLong.
     */
    private static final String KEY_updated_at = "updated_at";
    private static final String KEY_shipyard_updated_at = "shipyard_updated_at";
    private static final String KEY_outfitting_updated_at = "outfitting_updated_at";
    private static final String KEY_market_updated_at = "market_updated_at";
    private static final String KEY_is_planetary = "is_planetary";
    private static final String KEY_selling_ships = "selling_ships";
    private static final String KEY_selling_modules = "selling_modules";
    /**
     * These four columns arrived with version 4. The upgrade gives existing rows an empty string
     * rather than the '-' used for the version 3 text columns. getCategoryItem filters on
     * category_names.
     */
    private static final String KEY_commodity_names = "commodity_names";
    private static final String KEY_category_names = "category_names";
    private static final String KEY_commodity_ids = "commodity_ids";
    private static final String KEY_category_ids = "category_ids";


    //Array of Columns - same order as the table columns
    private static final String[] COLUMNS = { KEY_ID, KEY_DATECREATED, KEY_DATEMODIFIED, KEY_STATIONNAME, KEY_SYSTEMNAME, KEY_ECONOMY, KEY_COMMODITYNAME, KEY_DEMANDARRAY, KEY_SUPPLYARRAY, KEY_BUYPRICE, KEY_SELLPRICE, KEY_NOTES, KEY_COORDX, KEY_COORDY, KEY_COORDZ, KEY_sys_faction, KEY_sys_population, KEY_sys_government, KEY_sys_allegiance, KEY_sys_state, KEY_sys_security, KEY_sys_primary_economy, KEY_sys_power, KEY_sys_power_state, KEY_sys_needs_permit, KEY_sys_updated_at, KEY_sys_simbad_ref, KEY_max_landing_pad_size, KEY_distance_to_star, KEY_faction, KEY_government, KEY_allegiance, KEY_state, KEY_station_type, KEY_has_blackmarket, KEY_has_market, KEY_has_refuel, KEY_has_repair, KEY_has_rearm, KEY_has_outfitting, KEY_has_shipyard, KEY_has_docking, KEY_has_commodities, KEY_import_commodities, KEY_export_commodities, KEY_prohibited_commodities, KEY_economies, KEY_updated_at, KEY_shipyard_updated_at, KEY_outfitting_updated_at, KEY_market_updated_at, KEY_is_planetary, KEY_selling_ships, KEY_selling_modules, KEY_commodity_names, KEY_category_names, KEY_commodity_ids, KEY_category_ids};

    /**
     * The database file is not opened here. It is opened on the first getWritableDatabase or
     * getReadableDatabase call, which is also when onCreate or onUpgrade runs.
     */
    public MySQLiteHelper(Context context) {
        // The null argument selects the default cursor factory. DATABASE_VERSION is the number
        // compared against the file's stored version.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    //Create items table
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the full version 4 schema in one statement, so a fresh install never passes
        // through onUpgrade. AUTOINCREMENT makes SQLite hand out ids above any id ever used, so
        // the id of a deleted row is not given out again. These columns have no DEFAULT, unlike
        // the upgrade statements, so a column left out of the ContentValues would be NULL. addItem
        // does put all 57 non-id columns.
        String CREATE_TABLE = "CREATE TABLE " + TABLE_ITEMS + " ( "
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_DATECREATED + " INTEGER, "
                + KEY_DATEMODIFIED + " INTEGER, "
                + KEY_STATIONNAME + " TEXT, "
                + KEY_SYSTEMNAME + " TEXT, "
                + KEY_ECONOMY + " TEXT, "
                + KEY_COMMODITYNAME + " TEXT, "
                + KEY_DEMANDARRAY + " TEXT, "
                + KEY_SUPPLYARRAY + " TEXT, "
                + KEY_BUYPRICE + " TEXT, "
                + KEY_SELLPRICE + " TEXT, "
                + KEY_NOTES + " TEXT, "
                + KEY_COORDX + " NUMERIC, " //COORDS NEW VERSION 2
                + KEY_COORDY + " NUMERIC, "
                + KEY_COORDZ + " NUMERIC, "
                + KEY_sys_faction + " TEXT, " //SYSTEM TABLE INFO - NEW VERSION 3
                + KEY_sys_population + " INTEGER, "
                + KEY_sys_government + " TEXT, "
                + KEY_sys_allegiance + " TEXT, "
                + KEY_sys_state + " TEXT, "
                + KEY_sys_security + " TEXT, "
                + KEY_sys_primary_economy + " TEXT, "
                + KEY_sys_power + " TEXT, "
                + KEY_sys_power_state + " TEXT, "
                + KEY_sys_needs_permit + " INTEGER, "
                + KEY_sys_updated_at + " INTEGER, "
                + KEY_sys_simbad_ref + " TEXT, "
                + KEY_max_landing_pad_size + " TEXT, " //Station info
                + KEY_distance_to_star + " INTEGER, "
                + KEY_faction + " TEXT, "
                + KEY_government + " TEXT, "
                + KEY_allegiance + " TEXT, "
                + KEY_state + " TEXT, "
                + KEY_station_type + " TEXT, "
                + KEY_has_blackmarket + " INTEGER, "
                + KEY_has_market + " INTEGER, "
                + KEY_has_refuel + " INTEGER, "
                + KEY_has_repair + " INTEGER, "
                + KEY_has_rearm + " INTEGER, "
                + KEY_has_outfitting + " INTEGER, "
                + KEY_has_shipyard + " INTEGER, "
                + KEY_has_docking + " INTEGER, "
                + KEY_has_commodities + " INTEGER, "
                + KEY_import_commodities + " TEXT, " //Commodities info
                + KEY_export_commodities + " TEXT, "
                + KEY_prohibited_commodities + " TEXT, "
                + KEY_economies + " TEXT, "
                + KEY_updated_at + " INTEGER, " //Dates
                + KEY_shipyard_updated_at + " INTEGER, "
                + KEY_outfitting_updated_at + " INTEGER, "
                + KEY_market_updated_at + " INTEGER, "
                + KEY_is_planetary + " INTEGER, "
                + KEY_selling_ships + " TEXT, " //Shipyard/Outfitting
                + KEY_selling_modules + " TEXT, "
                + KEY_commodity_names + " TEXT, "
                + KEY_category_names + " TEXT, "
                + KEY_commodity_ids + " TEXT, "
                + KEY_category_ids + " TEXT "
                + ")";

        //Create the table
        db.execSQL(CREATE_TABLE);
    }

    /**
     * SQLiteOpenHelper calls this when the stored schema version differs from DATABASE_VERSION.
     * Each block below runs when oldVersion is below its own number, so the blocks run in order,
     * and it adds columns with ALTER TABLE.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //Check overwrite or new update
        if(newVersion > oldVersion) {
            //Add New Columns
            if (oldVersion < 2) {
                //UPDATE - Add new columns for coordinates - 1 Time, when coming from version 1
                String ADD_COORDS = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_COORDX + " NUMERIC DEFAULT 0 ";
                // Upgrade from version 1. SQLite's ADD COLUMN adds one column per statement, hence
                // three statements, and each new column is appended at the end of the table.
                // Existing rows get 0 for each coordinate, which the readers parse to 0.0.
                db.execSQL(ADD_COORDS);
                ADD_COORDS = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_COORDY + " NUMERIC DEFAULT 0 ";
                db.execSQL(ADD_COORDS);
                ADD_COORDS = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_COORDZ + " NUMERIC DEFAULT 0 ";
                db.execSQL(ADD_COORDS);
            }

            //UPDATE - SYSTEM INFORMATION
            if (oldVersion < 3) {

                //---START SYSTEM DB INFORMATION
                String ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_sys_faction + " TEXT DEFAULT '-'";
                // Runs when coming from version 1 or 2; a database at version 2 skips the
                // coordinate block and starts here. The statements add the system columns, then
                // the station columns, then the date and shipyard columns, in the order onCreate
                // lists them. Provided the earlier columns already line up, an upgraded table
                // therefore keeps positions 15 to 53 where COLUMNS expects them.
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_sys_population + " INTEGER DEFAULT 0";
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_sys_government + " TEXT DEFAULT '-'";
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_sys_allegiance + " TEXT DEFAULT '-'";
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_sys_state + " TEXT DEFAULT '-'";
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_sys_security + " TEXT DEFAULT '-'";
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_sys_primary_economy + " TEXT DEFAULT '-'";
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_sys_power + " TEXT DEFAULT '-'";
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_sys_power_state + " TEXT DEFAULT '-'";
                db.execSQL(ADD_COLUMN);
                // Here -1 is the default for needs_permit, the has_ columns and is_planetary.
                // Population, distance and timestamps default to 0, and text columns to '-'.
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_sys_needs_permit + " INTEGER DEFAULT -1";
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_sys_updated_at + " INTEGER DEFAULT 0";
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_sys_simbad_ref + " TEXT DEFAULT '-'";
                db.execSQL(ADD_COLUMN);
                //---START STATION INFORMATION
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_max_landing_pad_size + " TEXT DEFAULT '-'";
                // The station columns follow directly after sys_simbad_ref, matching the order of
                // positions 26 and 27 in COLUMNS.
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_distance_to_star + " INTEGER DEFAULT 0";
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_faction + " TEXT DEFAULT '-'";
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_government + " TEXT DEFAULT '-'";
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_allegiance + " TEXT DEFAULT '-'";
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_state + " TEXT DEFAULT '-'";
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_station_type + " TEXT DEFAULT '-'";
                db.execSQL(ADD_COLUMN);
                // Each has_ column gets its own statement, in the exact order onCreate uses,
                // because SELECT * readers map them to indexes 34 through 42.
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_has_blackmarket + " INTEGER DEFAULT -1";
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_has_market + " INTEGER DEFAULT -1";
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_has_refuel + " INTEGER DEFAULT -1";
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_has_repair + " INTEGER DEFAULT -1";
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_has_rearm + " INTEGER DEFAULT -1";
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_has_outfitting + " INTEGER DEFAULT -1";
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_has_shipyard + " INTEGER DEFAULT -1";
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_has_docking + " INTEGER DEFAULT -1";
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_has_commodities + " INTEGER DEFAULT -1";
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_import_commodities + " TEXT DEFAULT '-'";
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_export_commodities + " TEXT DEFAULT '-'";
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_prohibited_commodities + " TEXT DEFAULT '-'";
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_economies + " TEXT DEFAULT '-'";
                db.execSQL(ADD_COLUMN);
                //---START DATE INFORMATION
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_updated_at + " INTEGER DEFAULT 0";
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_shipyard_updated_at + " INTEGER DEFAULT 0";
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_outfitting_updated_at + " INTEGER DEFAULT 0";
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_market_updated_at + " INTEGER DEFAULT 0";
                db.execSQL(ADD_COLUMN);
                // is_planetary joins the -1 default group and sits at index 51, before the two
                // shipyard and outfitting text columns.
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_is_planetary + " INTEGER DEFAULT -1";
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_selling_ships + " TEXT DEFAULT '-'";
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_selling_modules + " TEXT DEFAULT '-'";
                db.execSQL(ADD_COLUMN);
                //---FINISHED INSERTING NEW
            }

            //UPDATE TO VERSION 4
            if(oldVersion < 4) {
                // Runs for any database older than version 4, including one that has just passed
                // through the earlier blocks in the same call. The defaults are empty strings, so
                // until it is updated an upgraded row matches getCategoryItem only for an empty
                // category argument.
                String ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_commodity_names + " TEXT DEFAULT ''";
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_category_names + " TEXT DEFAULT ''";
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_commodity_ids + " TEXT DEFAULT ''";
                db.execSQL(ADD_COLUMN);
                ADD_COLUMN = "ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN " + KEY_category_ids + " TEXT DEFAULT ''";
                db.execSQL(ADD_COLUMN);
            }

        } else {
            //Overwrite
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_ITEMS);
            // Drops the table with every row in it, then rebuilds the current schema through
            // onCreate. This is reached only when newVersion is not greater than oldVersion.
            this.onCreate(db);
        }
    }

    //Add item to database
    public void addItem(DBItems item) {
        // Opens the writable database, fills one ContentValues with a value for every column
        // except id, inserts the row and closes the database. AUTOINCREMENT assigns the id. The
        // new row id that insert returns is not passed back, so a caller that needs it must query
        // for the row.
        SQLiteDatabase db = this.getWritableDatabase();
        // Keys are column names. Each put overload stores the getter's Java type, and SQLite then
        // applies the column affinity. A double coordinate lands in a NUMERIC column and a long
        // timestamp in an INTEGER one.
        ContentValues values = new ContentValues();
        //Add from item class
        values.put(KEY_DATECREATED, item.getDateCreated());
        // datemodified is stored exactly as the item holds it; getAllItemsByDate and sortByDate
        // order by this value.
        values.put(KEY_DATEMODIFIED, item.getDateModified());
        values.put(KEY_STATIONNAME, item.getStationName());
        values.put(KEY_SYSTEMNAME, item.getSystemName());
        values.put(KEY_ECONOMY, item.getEconomy());
        values.put(KEY_COMMODITYNAME, item.getCommodityName());
        values.put(KEY_DEMANDARRAY, item.getDemandArray());
        values.put(KEY_SUPPLYARRAY, item.getSupplyArray());
        values.put(KEY_BUYPRICE, item.getBuyPrice());
        values.put(KEY_SELLPRICE, item.getSellPrice());
        values.put(KEY_NOTES, item.getNotes());
        values.put(KEY_COORDX, item.getCoord_x());
        values.put(KEY_COORDY, item.getCoord_y());
        values.put(KEY_COORDZ, item.getCoord_z());
        values.put(KEY_sys_faction, item.getSys_faction());
        values.put(KEY_sys_population, item.getSys_population());
        values.put(KEY_sys_government, item.getSys_government());
        values.put(KEY_sys_allegiance, item.getSys_allegiance());
        values.put(KEY_sys_state, item.getSys_state());
        values.put(KEY_sys_security, item.getSys_security());
        values.put(KEY_sys_primary_economy, item.getSys_primary_economy());
        values.put(KEY_sys_power, item.getSys_power());
        values.put(KEY_sys_power_state, item.getSys_power_state());
        values.put(KEY_sys_needs_permit, item.getSys_needs_permit());
        values.put(KEY_sys_updated_at, item.getSys_updated_at());
        values.put(KEY_sys_simbad_ref, item.getSys_simbad_ref());
        values.put(KEY_max_landing_pad_size, item.getMax_landing_pad_size());
        values.put(KEY_distance_to_star, item.getDistance_to_star());
        values.put(KEY_faction, item.getFaction());
        values.put(KEY_government, item.getGovernment());
        values.put(KEY_allegiance, item.getAllegiance());
        values.put(KEY_state, item.getState());
        values.put(KEY_station_type, item.getStation_type());
        values.put(KEY_has_blackmarket, item.getHas_blackmarket());
        values.put(KEY_has_market, item.getHas_market());
        values.put(KEY_has_refuel, item.getHas_refuel());
        values.put(KEY_has_repair, item.getHas_repair());
        values.put(KEY_has_rearm, item.getHas_rearm());
        values.put(KEY_has_outfitting, item.getHas_outfitting());
        values.put(KEY_has_shipyard, item.getHas_shipyard());
        values.put(KEY_has_docking, item.getHas_docking());
        values.put(KEY_has_commodities, item.getHas_commodities());
        values.put(KEY_import_commodities, item.getImport_commodities());
        values.put(KEY_export_commodities, item.getExport_commodities());
        values.put(KEY_prohibited_commodities, item.getProhibited_commodities());
        values.put(KEY_economies, item.getEconomies());
        values.put(KEY_updated_at, item.getUpdated_at());
        values.put(KEY_shipyard_updated_at, item.getShipyard_updated_at());
        values.put(KEY_outfitting_updated_at, item.getOutfitting_updated_at());
        values.put(KEY_market_updated_at, item.getMarket_updated_at());
        values.put(KEY_is_planetary, item.getIs_planetary());
        values.put(KEY_selling_ships, item.getSelling_ships());
        values.put(KEY_selling_modules, item.getSelling_modules());
        // The version 4 values are written through getCommodityNames and similar getters but read
        // back through setCommodity_names and similar setters. A round trip keeps them only if
        // each getter and its matching setter use the same DBItems field.
        values.put(KEY_commodity_names, item.getCommodityNames());
        values.put(KEY_category_names, item.getCategoryNames());
        values.put(KEY_commodity_ids, item.getCommodityIds());
        values.put(KEY_category_ids, item.getCategoryIds());

        //Insert into table
        db.insert(TABLE_ITEMS, null, values);

        //Close DB
        db.close();
    }
    //Get Item from Database
    public DBItems getItem(int id) {
        // Fetches one row by primary key, so the cursor holds at most one row. Because COLUMNS is
        // passed explicitly, values come back in COLUMNS order, which the index reads below rely
        // on.
        SQLiteDatabase db = this.getReadableDatabase();
        // The id is bound as a string to the placeholder. The column's INTEGER affinity makes
        // SQLite compare it as a number, so id 7 is sent as "7" and still matches row 7.
        Cursor cursor = db.query(TABLE_ITEMS, COLUMNS, " id = ?", new String[] { String.valueOf(id)}, null, null, null, null);
        if (cursor != null) {
            // moveToFirst places the cursor on the matching row before any of the indexed reads
            // below.
            cursor.moveToFirst();
        }

        // Each getter index equals the column's position in COLUMNS, from 0 for id up to 57 for
        // category_ids.
        DBItems item = new DBItems();
        //ID/Dates
        item.setId(cursor.getInt(0));
        // The dates are fetched as text and parsed. A stored 1234 arrives as "1234" and becomes
        // the long 1234, while non-numeric text would throw NumberFormatException here.
        item.setDateCreated(Long.parseLong(cursor.getString(1)));
        item.setDateModified(Long.parseLong(cursor.getString(2)));
        //Main/Station Info
        item.setStationName(cursor.getString(3));
        item.setSystemName(cursor.getString(4));
        item.setEconomy(cursor.getString(5));
        item.setCommodityName(cursor.getString(6));
        item.setDemandArray(cursor.getString(7));
        item.setSupplyArray(cursor.getString(8));
        item.setBuyPrice(cursor.getString(9));
        item.setSellPrice(cursor.getString(10));
        item.setNotes(cursor.getString(11));
        //Coordinates
        item.setCoord_x(Double.parseDouble(cursor.getString(12)));
        item.setCoord_y(Double.parseDouble(cursor.getString(13)));
        item.setCoord_z(Double.parseDouble(cursor.getString(14)));
        //System Information
        item.setSys_faction(cursor.getString(15));
        // Population and timestamps use getLong, while the permit, distance and has_ values use
        // getInt and would be truncated if they ever exceeded the int range.
        item.setSys_population(cursor.getLong(16));
        item.setSys_government(cursor.getString(17));
        item.setSys_allegiance(cursor.getString(18));
        item.setSys_state(cursor.getString(19));
        item.setSys_security(cursor.getString(20));
        item.setSys_primary_economy(cursor.getString(21));
        item.setSys_power(cursor.getString(22));
        item.setSys_power_state(cursor.getString(23));
        item.setSys_needs_permit(cursor.getInt(24));
        item.setSys_updated_at(cursor.getLong(25));
        item.setSys_simbad_ref(cursor.getString(26));
        //Data Points
        item.setMax_landing_pad_size(cursor.getString(27));
        item.setDistance_to_star(cursor.getInt(28));
        item.setFaction(cursor.getString(29));
        item.setGovernment(cursor.getString(30));
        item.setAllegiance(cursor.getString(31));
        item.setState(cursor.getString(32));
        item.setStation_type(cursor.getString(33));
        item.setHas_blackmarket(cursor.getInt(34));
        item.setHas_market(cursor.getInt(35));
        item.setHas_refuel(cursor.getInt(36));
        item.setHas_repair(cursor.getInt(37));
        item.setHas_rearm(cursor.getInt(38));
        item.setHas_outfitting(cursor.getInt(39));
        item.setHas_shipyard(cursor.getInt(40));
        item.setHas_docking(cursor.getInt(41));
        item.setHas_commodities(cursor.getInt(42));
        item.setImport_commodities(cursor.getString(43));
        item.setExport_commodities(cursor.getString(44));
        item.setProhibited_commodities(cursor.getString(45));
        item.setEconomies(cursor.getString(46));
        item.setUpdated_at(cursor.getLong(47));
        item.setShipyard_updated_at(cursor.getLong(48));
        item.setOutfitting_updated_at(cursor.getLong(49));
        item.setMarket_updated_at(cursor.getLong(50));
        item.setIs_planetary(cursor.getInt(51));
        item.setSelling_ships(cursor.getString(52));
        item.setSelling_modules(cursor.getString(53));
        item.setCommodity_names(cursor.getString(54));
        item.setCategory_names(cursor.getString(55));
        item.setCommodity_ids(cursor.getString(56));
        item.setCategory_ids(cursor.getString(57));

        // Logs the built object at debug level under a tag that includes the requested id; the
        // text comes from DBItems.toString.
        Log.d("getItem("+id+")", item.toString());

        // The item already holds copies of every value it needs, so closing the database and then
        // the cursor affects only this helper's connection, not the returned object.
        db.close();
        cursor.close();
        //Return item
        return item;
    }

    //Get items by category
    public List<DBItems> getCategoryItem(String category) {
        // Returns every row whose category_names equals the argument as one whole string, in no
        // specified order. A row that holds several names in that column matches only when the
        // argument is that same full text.
        List<DBItems> items = new LinkedList<DBItems>();

        // The filter uses the category_names column.
        String query = "SELECT * FROM " + TABLE_ITEMS + " WHERE " + KEY_category_names + " = ?";

        // SELECT * returns columns in the table's physical order, not COLUMNS order. The index
        // reads below therefore assume the table and COLUMNS list the columns the same way.
        SQLiteDatabase db = this.getWritableDatabase();
        // The category is bound as a parameter, so quotes in it are matched literally.
        // String.valueOf turns a null argument into the text "null".
        Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(category) });
        //DBItems - setters
        DBItems item = null;
        // moveToFirst returns false for an empty result, so no item is built and an empty list is
        // returned.
        if(cursor.moveToFirst()) {
            do {
                item = new DBItems();
                // Unlike getItem, the id is read as text and parsed with Integer.parseInt. A
                // NumberFormatException from any parse here propagates to the caller and no list
                // is returned.
                item.setId(Integer.parseInt(cursor.getString(0)));
                item.setDateCreated(Long.parseLong(cursor.getString(1)));
                item.setDateModified(Long.parseLong(cursor.getString(2)));
                item.setStationName(cursor.getString(3));
                item.setSystemName(cursor.getString(4));
                item.setEconomy(cursor.getString(5));
                item.setCommodityName(cursor.getString(6));
                item.setDemandArray(cursor.getString(7));
                item.setSupplyArray(cursor.getString(8));
                item.setBuyPrice(cursor.getString(9));
                item.setSellPrice(cursor.getString(10));
                item.setNotes(cursor.getString(11));
                //Coordinates
                item.setCoord_x(Double.parseDouble(cursor.getString(12)));
                item.setCoord_y(Double.parseDouble(cursor.getString(13)));
                item.setCoord_z(Double.parseDouble(cursor.getString(14)));
                //System Data
                item.setSys_faction(cursor.getString(15));
                item.setSys_population(cursor.getLong(16));
                item.setSys_government(cursor.getString(17));
                item.setSys_allegiance(cursor.getString(18));
                item.setSys_state(cursor.getString(19));
                item.setSys_security(cursor.getString(20));
                item.setSys_primary_economy(cursor.getString(21));
                item.setSys_power(cursor.getString(22));
                item.setSys_power_state(cursor.getString(23));
                item.setSys_needs_permit(cursor.getInt(24));
                item.setSys_updated_at(cursor.getLong(25));
                item.setSys_simbad_ref(cursor.getString(26));
                //Station Data
                item.setMax_landing_pad_size(cursor.getString(27));
                item.setDistance_to_star(cursor.getInt(28));
                item.setFaction(cursor.getString(29));
                item.setGovernment(cursor.getString(30));
                item.setAllegiance(cursor.getString(31));
                item.setState(cursor.getString(32));
                item.setStation_type(cursor.getString(33));
                item.setHas_blackmarket(cursor.getInt(34));
                item.setHas_market(cursor.getInt(35));
                item.setHas_refuel(cursor.getInt(36));
                item.setHas_repair(cursor.getInt(37));
                item.setHas_rearm(cursor.getInt(38));
                item.setHas_outfitting(cursor.getInt(39));
                item.setHas_shipyard(cursor.getInt(40));
                item.setHas_docking(cursor.getInt(41));
                item.setHas_commodities(cursor.getInt(42));
                // The commodity text columns at 43 to 46 come through as raw strings without
                // parsing.
                item.setImport_commodities(cursor.getString(43));
                item.setExport_commodities(cursor.getString(44));
                item.setProhibited_commodities(cursor.getString(45));
                item.setEconomies(cursor.getString(46));
                item.setUpdated_at(cursor.getLong(47));
                item.setShipyard_updated_at(cursor.getLong(48));
                item.setOutfitting_updated_at(cursor.getLong(49));
                item.setMarket_updated_at(cursor.getLong(50));
                item.setIs_planetary(cursor.getInt(51));
                item.setSelling_ships(cursor.getString(52));
                item.setSelling_modules(cursor.getString(53));
                item.setCommodity_names(cursor.getString(54));
                item.setCategory_names(cursor.getString(55));
                item.setCommodity_ids(cursor.getString(56));
                item.setCategory_ids(cursor.getString(57));
                //Add to list
                items.add(item);
            } while (cursor.moveToNext());
        }

        // The whole result list is logged at debug level under the tag that the full-list readers
        // also use.
        Log.d("getAllItems()", items.toString());

        // Both are closed only after the loop has finished, because each moveToNext needs the open
        // cursor and database.
        db.close();
        cursor.close();
        return items;
    }

    /**
     * Counts every row, since the selection and its arguments are null. DatabaseUtils runs a COUNT
     * query and returns a long, which is cast to int here.
     */
    public int getItemCount() {
        // Unlike the other methods, this one leaves the database it opened open.
        return (int)DatabaseUtils.queryNumEntries(this.getWritableDatabase(), TABLE_ITEMS, null, null);
    }

    //Get all items, skipping rows that fail to parse
    public List<DBItems> getAllItems() {
        // Reads every row sorted by station name text. SQLite's default BINARY collation orders by
        // byte value, so uppercase letters come before lowercase ones and "Zeta" sorts before
        // "alpha".
        List<DBItems> items = new LinkedList<DBItems>();

        //Build Query - Order by Station Name
        String query = "SELECT * FROM " + TABLE_ITEMS + " ORDER BY " + KEY_STATIONNAME;

        SQLiteDatabase db = this.getWritableDatabase();
        // There are no selection arguments because the query has no placeholders; the ORDER BY
        // column is a constant name, not caller input.
        Cursor cursor = db.rawQuery(query, null);

        //DBItems - setters
        DBItems item = null;
        // An empty table makes moveToFirst return false, so the method logs and returns an empty
        // list.
        if(cursor.moveToFirst()) {
            do {
                item = new DBItems();
                // The try sits inside the loop, so a NumberFormatException from the id, date or
                // coordinate parses skips only the current row. Because add is the last step, the
                // half-filled item is dropped and the loop moves on to the next row.
                try {
                    // For a stored id 42, getString gives "42" and parseInt gives 42. Text such as
                    // "x" throws and sends this row to the catch.
                    item.setId(Integer.parseInt(cursor.getString(0)));
                    item.setDateCreated(Long.parseLong(cursor.getString(1)));
                    item.setDateModified(Long.parseLong(cursor.getString(2)));
                    item.setStationName(cursor.getString(3));
                    item.setSystemName(cursor.getString(4));
                    item.setEconomy(cursor.getString(5));
                    item.setCommodityName(cursor.getString(6));
                    item.setDemandArray(cursor.getString(7));
                    item.setSupplyArray(cursor.getString(8));
                    item.setBuyPrice(cursor.getString(9));
                    item.setSellPrice(cursor.getString(10));
                    item.setNotes(cursor.getString(11));
                    //Coordinates
                    item.setCoord_x(Double.parseDouble(cursor.getString(12)));
                    item.setCoord_y(Double.parseDouble(cursor.getString(13)));
                    item.setCoord_z(Double.parseDouble(cursor.getString(14)));
                    //System Information
                    item.setSys_faction(cursor.getString(15));
                    item.setSys_population(cursor.getLong(16));
                    item.setSys_government(cursor.getString(17));
                    item.setSys_allegiance(cursor.getString(18));
                    item.setSys_state(cursor.getString(19));
                    item.setSys_security(cursor.getString(20));
                    item.setSys_primary_economy(cursor.getString(21));
                    item.setSys_power(cursor.getString(22));
                    item.setSys_power_state(cursor.getString(23));
                    item.setSys_needs_permit(cursor.getInt(24));
                    item.setSys_updated_at(cursor.getLong(25));
                    item.setSys_simbad_ref(cursor.getString(26));
                    //DataPoints
                    item.setMax_landing_pad_size(cursor.getString(27));
                    item.setDistance_to_star(cursor.getInt(28));
                    item.setFaction(cursor.getString(29));
                    item.setGovernment(cursor.getString(30));
                    item.setAllegiance(cursor.getString(31));
                    item.setState(cursor.getString(32));
                    item.setStation_type(cursor.getString(33));
                    item.setHas_blackmarket(cursor.getInt(34));
                    item.setHas_market(cursor.getInt(35));
                    item.setHas_refuel(cursor.getInt(36));
                    item.setHas_repair(cursor.getInt(37));
                    item.setHas_rearm(cursor.getInt(38));
                    item.setHas_outfitting(cursor.getInt(39));
                    item.setHas_shipyard(cursor.getInt(40));
                    item.setHas_docking(cursor.getInt(41));
                    item.setHas_commodities(cursor.getInt(42));
                    item.setImport_commodities(cursor.getString(43));
                    item.setExport_commodities(cursor.getString(44));
                    item.setProhibited_commodities(cursor.getString(45));
                    item.setEconomies(cursor.getString(46));
                    item.setUpdated_at(cursor.getLong(47));
                    item.setShipyard_updated_at(cursor.getLong(48));
                    item.setOutfitting_updated_at(cursor.getLong(49));
                    item.setMarket_updated_at(cursor.getLong(50));
                    item.setIs_planetary(cursor.getInt(51));
                    item.setSelling_ships(cursor.getString(52));
                    item.setSelling_modules(cursor.getString(53));
                    item.setCommodity_names(cursor.getString(54));
                    item.setCategory_names(cursor.getString(55));
                    item.setCommodity_ids(cursor.getString(56));
                    item.setCategory_ids(cursor.getString(57));
                    //Add to list
                    items.add(item);
                }catch(NumberFormatException e){
                    // The stack trace goes to standard error, and the row is simply missing from
                    // the returned list.
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }

        Log.d("getAllItems()", items.toString());

        //Close DB
        db.close();

        //Close Cursor
        cursor.close();

        //Return items
        return items;
    }

    //Get all entries by date modified, newest first.
    public List<DBItems> getAllItemsByDate() {
        // Uses the same mapping as getAllItems but orders by datemodified descending, so a row at
        // 200 comes before one at 100. Rows with equal values come back in no fixed order.
        List<DBItems> items = new LinkedList<DBItems>();
        String query = "SELECT * FROM " + TABLE_ITEMS + " ORDER BY " + KEY_DATEMODIFIED + " DESC";

        // The result is read through the writable connection even though the query only reads.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        DBItems item = null;
        if(cursor.moveToFirst()) {
            do {
                item = new DBItems();
                // There is no per-row catch here, so one unparseable id, date or coordinate makes
                // the whole call throw rather than skip that row.
                item.setId(Integer.parseInt(cursor.getString(0)));
                item.setDateCreated(Long.parseLong(cursor.getString(1)));
                item.setDateModified(Long.parseLong(cursor.getString(2)));
                item.setStationName(cursor.getString(3));
                item.setSystemName(cursor.getString(4));
                item.setEconomy(cursor.getString(5));
                item.setCommodityName(cursor.getString(6));
                item.setDemandArray(cursor.getString(7));
                item.setSupplyArray(cursor.getString(8));
                item.setBuyPrice(cursor.getString(9));
                item.setSellPrice(cursor.getString(10));
                item.setNotes(cursor.getString(11));
                //Coords
                item.setCoord_x(Double.parseDouble(cursor.getString(12)));
                item.setCoord_y(Double.parseDouble(cursor.getString(13)));
                item.setCoord_z(Double.parseDouble(cursor.getString(14)));
                //System Data
                item.setSys_faction(cursor.getString(15));
                item.setSys_population(cursor.getLong(16));
                item.setSys_government(cursor.getString(17));
                item.setSys_allegiance(cursor.getString(18));
                item.setSys_state(cursor.getString(19));
                item.setSys_security(cursor.getString(20));
                item.setSys_primary_economy(cursor.getString(21));
                item.setSys_power(cursor.getString(22));
                item.setSys_power_state(cursor.getString(23));
                item.setSys_needs_permit(cursor.getInt(24));
                item.setSys_updated_at(cursor.getLong(25));
                item.setSys_simbad_ref(cursor.getString(26));
                //Station Info
                item.setMax_landing_pad_size(cursor.getString(27));
                item.setDistance_to_star(cursor.getInt(28));
                item.setFaction(cursor.getString(29));
                item.setGovernment(cursor.getString(30));
                item.setAllegiance(cursor.getString(31));
                item.setState(cursor.getString(32));
                item.setStation_type(cursor.getString(33));
                item.setHas_blackmarket(cursor.getInt(34));
                item.setHas_market(cursor.getInt(35));
                item.setHas_refuel(cursor.getInt(36));
                item.setHas_repair(cursor.getInt(37));
                item.setHas_rearm(cursor.getInt(38));
                item.setHas_outfitting(cursor.getInt(39));
                item.setHas_shipyard(cursor.getInt(40));
                item.setHas_docking(cursor.getInt(41));
                item.setHas_commodities(cursor.getInt(42));
                item.setImport_commodities(cursor.getString(43));
                item.setExport_commodities(cursor.getString(44));
                item.setProhibited_commodities(cursor.getString(45));
                item.setEconomies(cursor.getString(46));
                item.setUpdated_at(cursor.getLong(47));
                item.setShipyard_updated_at(cursor.getLong(48));
                item.setOutfitting_updated_at(cursor.getLong(49));
                item.setMarket_updated_at(cursor.getLong(50));
                item.setIs_planetary(cursor.getInt(51));
                item.setSelling_ships(cursor.getString(52));
                item.setSelling_modules(cursor.getString(53));
                item.setCommodity_names(cursor.getString(54));
                item.setCategory_names(cursor.getString(55));
                item.setCommodity_ids(cursor.getString(56));
                item.setCategory_ids(cursor.getString(57));
                //Add to the list
                items.add(item);
            } while (cursor.moveToNext());
        }

        // Logs the list in its date order, newest first.
        Log.d("getAllItemsByDate()", items.toString());

        db.close();
        cursor.close();

        return items;
    }

    //Get all entries ordered by station name.
    public List<DBItems> refreshAllItems() {
        // Returns the same rows in the same station name order as getAllItems, but without the
        // per-row try. A single row with a non-numeric id, date or coordinate therefore throws
        // instead of being skipped.
        List<DBItems> items = new LinkedList<DBItems>();
        String query = "SELECT * FROM " + TABLE_ITEMS + " ORDER BY " + KEY_STATIONNAME;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        DBItems item = null;
        // An empty table gives an empty list; otherwise one DBItems is built per row, in cursor
        // order.
        if(cursor.moveToFirst()) {
            do {
                item = new DBItems();
                item.setId(Integer.parseInt(cursor.getString(0)));
                item.setDateCreated(Long.parseLong(cursor.getString(1)));
                item.setDateModified(Long.parseLong(cursor.getString(2)));
                item.setStationName(cursor.getString(3));
                item.setSystemName(cursor.getString(4));
                item.setEconomy(cursor.getString(5));
                item.setCommodityName(cursor.getString(6));
                item.setDemandArray(cursor.getString(7));
                item.setSupplyArray(cursor.getString(8));
                item.setBuyPrice(cursor.getString(9));
                item.setSellPrice(cursor.getString(10));
                item.setNotes(cursor.getString(11));
                //Coords
                item.setCoord_x(Double.parseDouble(cursor.getString(12)));
                item.setCoord_y(Double.parseDouble(cursor.getString(13)));
                item.setCoord_z(Double.parseDouble(cursor.getString(14)));
                //System Info
                item.setSys_faction(cursor.getString(15));
                item.setSys_population(cursor.getLong(16));
                item.setSys_government(cursor.getString(17));
                item.setSys_allegiance(cursor.getString(18));
                item.setSys_state(cursor.getString(19));
                item.setSys_security(cursor.getString(20));
                item.setSys_primary_economy(cursor.getString(21));
                item.setSys_power(cursor.getString(22));
                item.setSys_power_state(cursor.getString(23));
                item.setSys_needs_permit(cursor.getInt(24));
                item.setSys_updated_at(cursor.getLong(25));
                item.setSys_simbad_ref(cursor.getString(26));
                //DataPoint Info
                item.setMax_landing_pad_size(cursor.getString(27));
                item.setDistance_to_star(cursor.getInt(28));
                item.setFaction(cursor.getString(29));
                item.setGovernment(cursor.getString(30));
                item.setAllegiance(cursor.getString(31));
                item.setState(cursor.getString(32));
                item.setStation_type(cursor.getString(33));
                item.setHas_blackmarket(cursor.getInt(34));
                item.setHas_market(cursor.getInt(35));
                item.setHas_refuel(cursor.getInt(36));
                item.setHas_repair(cursor.getInt(37));
                item.setHas_rearm(cursor.getInt(38));
                item.setHas_outfitting(cursor.getInt(39));
                item.setHas_shipyard(cursor.getInt(40));
                item.setHas_docking(cursor.getInt(41));
                item.setHas_commodities(cursor.getInt(42));
                item.setImport_commodities(cursor.getString(43));
                item.setExport_commodities(cursor.getString(44));
                item.setProhibited_commodities(cursor.getString(45));
                item.setEconomies(cursor.getString(46));
                item.setUpdated_at(cursor.getLong(47));
                item.setShipyard_updated_at(cursor.getLong(48));
                item.setOutfitting_updated_at(cursor.getLong(49));
                item.setMarket_updated_at(cursor.getLong(50));
                item.setIs_planetary(cursor.getInt(51));
                item.setSelling_ships(cursor.getString(52));
                item.setSelling_modules(cursor.getString(53));
                item.setCommodity_names(cursor.getString(54));
                item.setCategory_names(cursor.getString(55));
                item.setCommodity_ids(cursor.getString(56));
                item.setCategory_ids(cursor.getString(57));
                //Add item
                items.add(item);
            } while (cursor.moveToNext());
        }

        // Logs under the same getAllItems() tag as the other full-list readers.
        Log.d("getAllItems()", items.toString());

        db.close();
        cursor.close();

        return items;
    }

    //sortByDate - Force resort by date updated
    public List<DBItems> sortByDate() {
        // Get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        // Build query
        Cursor cursor =
                db.query(true, // distinct
                        TABLE_ITEMS, // table
                        COLUMNS, // column names
                        null,
                        null,
                        null, // groupby
                        null, // having
                        KEY_DATEMODIFIED, // orderby
                        null); // limit
        // Every entry, ordered ascending by datemodified, so the oldest come first.
        List<DBItems> items = new LinkedList<DBItems>();
        // Go over each row, build item and add it to list
        DBItems item = null;
        // distinct is true, but every row has a unique id among the selected columns, so no rows
        // are merged. Because COLUMNS is passed, the index reads below follow COLUMNS order.
        if (cursor.moveToFirst()) {
            do {
                item = new DBItems();
                // Parses the id from text as the other readers do; this method has no catch, so a
                // parse failure propagates.
                item.setId(Integer.parseInt(cursor.getString(0)));
                item.setDateCreated(Long.parseLong(cursor.getString(1)));
                item.setDateModified(Long.parseLong(cursor.getString(2)));
                item.setStationName(cursor.getString(3));
                item.setSystemName(cursor.getString(4));
                item.setEconomy(cursor.getString(5));
                item.setCommodityName(cursor.getString(6));
                item.setDemandArray(cursor.getString(7));
                item.setSupplyArray(cursor.getString(8));
                item.setBuyPrice(cursor.getString(9));
                item.setSellPrice(cursor.getString(10));
                item.setNotes(cursor.getString(11));
                //Coords
                item.setCoord_x(Double.parseDouble(cursor.getString(12)));
                item.setCoord_y(Double.parseDouble(cursor.getString(13)));
                item.setCoord_z(Double.parseDouble(cursor.getString(14)));
                //System Info
                item.setSys_faction(cursor.getString(15));
                item.setSys_population(cursor.getLong(16));
                item.setSys_government(cursor.getString(17));
                item.setSys_allegiance(cursor.getString(18));
                item.setSys_state(cursor.getString(19));
                item.setSys_security(cursor.getString(20));
                item.setSys_primary_economy(cursor.getString(21));
                item.setSys_power(cursor.getString(22));
                item.setSys_power_state(cursor.getString(23));
                item.setSys_needs_permit(cursor.getInt(24));
                item.setSys_updated_at(cursor.getLong(25));
                item.setSys_simbad_ref(cursor.getString(26));
                //DataPoints Info
                item.setMax_landing_pad_size(cursor.getString(27));
                item.setDistance_to_star(cursor.getInt(28));
                item.setFaction(cursor.getString(29));
                item.setGovernment(cursor.getString(30));
                item.setAllegiance(cursor.getString(31));
                item.setState(cursor.getString(32));
                item.setStation_type(cursor.getString(33));
                item.setHas_blackmarket(cursor.getInt(34));
                item.setHas_market(cursor.getInt(35));
                item.setHas_refuel(cursor.getInt(36));
                item.setHas_repair(cursor.getInt(37));
                item.setHas_rearm(cursor.getInt(38));
                item.setHas_outfitting(cursor.getInt(39));
                item.setHas_shipyard(cursor.getInt(40));
                item.setHas_docking(cursor.getInt(41));
                item.setHas_commodities(cursor.getInt(42));
                item.setImport_commodities(cursor.getString(43));
                item.setExport_commodities(cursor.getString(44));
                item.setProhibited_commodities(cursor.getString(45));
                item.setEconomies(cursor.getString(46));
                item.setUpdated_at(cursor.getLong(47));
                item.setShipyard_updated_at(cursor.getLong(48));
                item.setOutfitting_updated_at(cursor.getLong(49));
                item.setMarket_updated_at(cursor.getLong(50));
                item.setIs_planetary(cursor.getInt(51));
                item.setSelling_ships(cursor.getString(52));
                item.setSelling_modules(cursor.getString(53));
                item.setCommodity_names(cursor.getString(54));
                item.setCategory_names(cursor.getString(55));
                item.setCommodity_ids(cursor.getString(56));
                item.setCategory_ids(cursor.getString(57));
                // Add item to list
                items.add(item);
            } while (cursor.moveToNext());
        }

        // Logs the list in ascending datemodified order.
        Log.d("sortByDate()", items.toString());

        // Closing the database here means the next call to any method reopens it through the
        // helper.
        db.close();
        cursor.close();
        return items;
    }

    // Get all Search Items result query
    public List<DBItems> getSearchItems(String query) {
        // Get reference
        SQLiteDatabase db = this.getWritableDatabase();
        // Build query
        String pattern = "%" + query + "%";
        // The term is wrapped in % on both sides and bound to all four placeholders. A row matches
        // when its station name, system name, notes or commodity name contains the term anywhere.
        // SQLite LIKE ignores case for ASCII letters, so "sol" finds "Sol", and a % or _ in the
        // term acts as a wildcard. An empty term gives "%%", which matches every row where at
        // least one of the four columns is not NULL.
        Cursor cursor = db.query(true,TABLE_ITEMS,COLUMNS, "(" + KEY_STATIONNAME + " LIKE ? OR " + KEY_SYSTEMNAME + " LIKE ? OR " + KEY_NOTES + " LIKE ? OR " + KEY_COMMODITYNAME + " LIKE ?)", new String[] { pattern, pattern, pattern, pattern },null,null,null, null);

        // No ORDER BY is given, so results come back in whatever order SQLite produces them.
        List<DBItems> items = new LinkedList<DBItems>();

        DBItems item = null;
        // Zero matches leave the list empty; each matching row is mapped exactly as in the other
        // readers.
        if (cursor.moveToFirst()) {
            do {
                item = new DBItems();
                item.setId(Integer.parseInt(cursor.getString(0)));
                item.setDateCreated(Long.parseLong(cursor.getString(1)));
                item.setDateModified(Long.parseLong(cursor.getString(2)));
                item.setStationName(cursor.getString(3));
                item.setSystemName(cursor.getString(4));
                item.setEconomy(cursor.getString(5));
                item.setCommodityName(cursor.getString(6));
                item.setDemandArray(cursor.getString(7));
                item.setSupplyArray(cursor.getString(8));
                item.setBuyPrice(cursor.getString(9));
                item.setSellPrice(cursor.getString(10));
                item.setNotes(cursor.getString(11));
                //Coordinates
                item.setCoord_x(Double.parseDouble(cursor.getString(12)));
                item.setCoord_y(Double.parseDouble(cursor.getString(13)));
                item.setCoord_z(Double.parseDouble(cursor.getString(14)));
                //System Info
                item.setSys_faction(cursor.getString(15));
                item.setSys_population(cursor.getLong(16));
                item.setSys_government(cursor.getString(17));
                item.setSys_allegiance(cursor.getString(18));
                item.setSys_state(cursor.getString(19));
                item.setSys_security(cursor.getString(20));
                item.setSys_primary_economy(cursor.getString(21));
                item.setSys_power(cursor.getString(22));
                item.setSys_power_state(cursor.getString(23));
                item.setSys_needs_permit(cursor.getInt(24));
                item.setSys_updated_at(cursor.getLong(25));
                item.setSys_simbad_ref(cursor.getString(26));
                //Data Points
                item.setMax_landing_pad_size(cursor.getString(27));
                item.setDistance_to_star(cursor.getInt(28));
                item.setFaction(cursor.getString(29));
                item.setGovernment(cursor.getString(30));
                item.setAllegiance(cursor.getString(31));
                item.setState(cursor.getString(32));
                item.setStation_type(cursor.getString(33));
                item.setHas_blackmarket(cursor.getInt(34));
                item.setHas_market(cursor.getInt(35));
                item.setHas_refuel(cursor.getInt(36));
                item.setHas_repair(cursor.getInt(37));
                item.setHas_rearm(cursor.getInt(38));
                item.setHas_outfitting(cursor.getInt(39));
                item.setHas_shipyard(cursor.getInt(40));
                item.setHas_docking(cursor.getInt(41));
                item.setHas_commodities(cursor.getInt(42));
                item.setImport_commodities(cursor.getString(43));
                item.setExport_commodities(cursor.getString(44));
                item.setProhibited_commodities(cursor.getString(45));
                item.setEconomies(cursor.getString(46));
                item.setUpdated_at(cursor.getLong(47));
                item.setShipyard_updated_at(cursor.getLong(48));
                item.setOutfitting_updated_at(cursor.getLong(49));
                item.setMarket_updated_at(cursor.getLong(50));
                item.setIs_planetary(cursor.getInt(51));
                item.setSelling_ships(cursor.getString(52));
                item.setSelling_modules(cursor.getString(53));
                item.setCommodity_names(cursor.getString(54));
                item.setCategory_names(cursor.getString(55));
                item.setCommodity_ids(cursor.getString(56));
                item.setCategory_ids(cursor.getString(57));
                items.add(item);
            } while (cursor.moveToNext());
        }

        // Logs the found list under a tag that differs from the method name; the list contents
        // come from DBItems.toString.
        Log.d("searchforItems()", items.toString());

        db.close();
        cursor.close();
        return items;
    }

    //Update item to database
    public int updateItem(DBItems item) {
        // Overwrites every column except id, including datecreated, on the row whose id equals
        // item.getId(). The caller must therefore pass a fully filled item, not just the changed
        // fields.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        //Insert from class
        values.put(KEY_DATECREATED, item.getDateCreated());
        // datemodified is written as the item holds it, because this method sets no time itself.
        // The caller updates it beforehand if the date-ordered readers should reflect the change.
        values.put(KEY_DATEMODIFIED, item.getDateModified());
        values.put(KEY_STATIONNAME, item.getStationName());
        values.put(KEY_SYSTEMNAME, item.getSystemName());
        values.put(KEY_ECONOMY, item.getEconomy());
        values.put(KEY_COMMODITYNAME, item.getCommodityName());
        values.put(KEY_DEMANDARRAY, item.getDemandArray());
        values.put(KEY_SUPPLYARRAY, item.getSupplyArray());
        values.put(KEY_BUYPRICE, item.getBuyPrice());
        values.put(KEY_SELLPRICE, item.getSellPrice());
        values.put(KEY_NOTES, item.getNotes());
        values.put(KEY_COORDX, item.getCoord_x());
        values.put(KEY_COORDY, item.getCoord_y());
        values.put(KEY_COORDZ, item.getCoord_z());
        values.put(KEY_sys_faction, item.getSys_faction());
        // The population goes through the long put overload, matching the getLong read used by the
        // readers.
        values.put(KEY_sys_population, item.getSys_population());
        values.put(KEY_sys_government, item.getSys_government());
        values.put(KEY_sys_allegiance, item.getSys_allegiance());
        values.put(KEY_sys_state, item.getSys_state());
        values.put(KEY_sys_security, item.getSys_security());
        values.put(KEY_sys_primary_economy, item.getSys_primary_economy());
        values.put(KEY_sys_power, item.getSys_power());
        values.put(KEY_sys_power_state, item.getSys_power_state());
        values.put(KEY_sys_needs_permit, item.getSys_needs_permit());
        values.put(KEY_sys_updated_at, item.getSys_updated_at());
        values.put(KEY_sys_simbad_ref, item.getSys_simbad_ref());
        values.put(KEY_max_landing_pad_size, item.getMax_landing_pad_size());
        values.put(KEY_distance_to_star, item.getDistance_to_star());
        values.put(KEY_faction, item.getFaction());
        values.put(KEY_government, item.getGovernment());
        values.put(KEY_allegiance, item.getAllegiance());
        values.put(KEY_state, item.getState());
        values.put(KEY_station_type, item.getStation_type());
        // The has_ values are written as the item holds them, replacing any -1 default that the
        // version 3 upgrade put in an old row.
        values.put(KEY_has_blackmarket, item.getHas_blackmarket());
        values.put(KEY_has_market, item.getHas_market());
        values.put(KEY_has_refuel, item.getHas_refuel());
        values.put(KEY_has_repair, item.getHas_repair());
        values.put(KEY_has_rearm, item.getHas_rearm());
        values.put(KEY_has_outfitting, item.getHas_outfitting());
        values.put(KEY_has_shipyard, item.getHas_shipyard());
        values.put(KEY_has_docking, item.getHas_docking());
        values.put(KEY_has_commodities, item.getHas_commodities());
        values.put(KEY_import_commodities, item.getImport_commodities());
        values.put(KEY_export_commodities, item.getExport_commodities());
        values.put(KEY_prohibited_commodities, item.getProhibited_commodities());
        values.put(KEY_economies, item.getEconomies());
        values.put(KEY_updated_at, item.getUpdated_at());
        values.put(KEY_shipyard_updated_at, item.getShipyard_updated_at());
        values.put(KEY_outfitting_updated_at, item.getOutfitting_updated_at());
        values.put(KEY_market_updated_at, item.getMarket_updated_at());
        values.put(KEY_is_planetary, item.getIs_planetary());
        values.put(KEY_selling_ships, item.getSelling_ships());
        values.put(KEY_selling_modules, item.getSelling_modules());
        values.put(KEY_commodity_names, item.getCommodityNames());
        values.put(KEY_category_names, item.getCategoryNames());
        values.put(KEY_commodity_ids, item.getCommodityIds());
        values.put(KEY_category_ids, item.getCategoryIds());

        // update returns the number of rows changed. Because id is the primary key, that is 1 when
        // the id exists and 0 when it does not.
        int i = db.update(TABLE_ITEMS, //table
                values, // column/value
                KEY_ID + " = ?", // selections
                new String[] { String.valueOf(item.getId()) }); //selection args

        // Logs the item that was written, whether or not a row matched.
        Log.d("updateItem()", item.toString());

        //Keep the database open while auto updating
        if(!autoUpdating)
            db.close();

        // Callers can check for 0 to learn that no stored row had this id.
        return i;
    }

    // Deleting single item
    public void deleteItem(DBItems item) {
        // Get reference to DB
        SQLiteDatabase db = this.getWritableDatabase();
        // Delete row
        db.delete(TABLE_ITEMS, KEY_ID + " = ?", new String[] { String.valueOf(item.getId()) });
        // Close DB
        db.close();
        // Log item (deleted)
        Log.d("deleteItem", item.toString());
    }

    /**
     * Switches autoUpdating on for the life of this helper, and nothing in the class turns it off
     * again. After this call updateItem stops closing the database, so a run of updates reuses the
     * connection the helper caches. The other methods keep their own open and close behaviour.
     */
    public void setAutoUpdating() {
        // Only updateItem reads this flag; addItem, deleteItem and the readers close the database
        // regardless.
        this.autoUpdating = true;
    }

}
