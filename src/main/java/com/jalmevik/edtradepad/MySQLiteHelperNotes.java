/*
 * Stores two kinds of records in one SQLite database through SQLiteOpenHelper: station notes,
 * which are free text tied to a system and station name and kept in either the notes table or the
 * search-history table (the two have identical columns), and trade route legs, each with origin
 * and target, economies, prices, supply, demand, distance and profit. Each accessor obtains the
 * database with getWritableDatabase or getReadableDatabase, reads cursor columns by position into
 * DBItemsNotes or DBItemsRoutes, and most close the database before returning, so each call stands
 * on its own. Route legs are grouped by a route group id and ordered within a group by a route id.
 * The autoUpdating flag, once set, keeps updateItemRoutes from closing the database.
 */
package com.jalmevik.edtradepad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

class MySQLiteHelperNotes extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares this with the version stored in the database file and calls
     * onUpgrade when it is higher; onUpgrade only has cases for 2 and 3.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "DBItemsNotes";
    private static final String TABLE_NOTES = "notes";
    private static final String TABLE_ROUTES = "routes";
    private static final String TABLE_SEARCHHISTORY = "searchhistory";
    /**
     * Both date columns are INTEGER; the notes readers fetch them with getString and parse them
     * with Long.parseLong.
     */
    private static final String KEY_DATECREATED = "datecreated";
    private static final String KEY_DATEMODIFIED = "datemodified";
    private static final String KEY_ID = "id";
    private static final String KEY_STATIONNAME = "station_name";
    private static final String KEY_SYSTEMNAME = "system_name";
    private static final String KEY_NOTES = "notes";
    private static final String KEY_ROUTETYPE = "route_type";
    private static final String KEY_ROUTEGROUPID = "route_groupid";
    private static final String KEY_ROUTEID = "route_id";
    private static final String KEY_COMMODITYNAME = "commodity_name";
    private static final String KEY_ORIGINSYSTEM = "origin_system";
    private static final String KEY_ORIGINSTATION = "origin_station";
    private static final String KEY_TARGETSYSTEM = "target_system";
    private static final String KEY_TARGETSTATION = "target_station";
    private static final String KEY_ORIGINECONOMY = "origin_economy";
    private static final String KEY_TARGETECONOMY = "target_economy";
    private static final String KEY_ORIGINBUYPRICE = "origin_buyprice";
    private static final String KEY_ORIGINSUPPLY = "origin_supply";
    private static final String KEY_TARGETSELLPRICE = "target_sellprice";
    private static final String KEY_TARGETDEMAND = "target_demand";
    private static final String KEY_ORIGINDFS = "origin_dfs";
    private static final String KEY_TARGETDFS = "target_dfs";
    private static final String KEY_PROFIT = "profit";
    private static final String KEY_DISTANCE = "distance";

    /**
     * Column order matters: readers use SELECT * and fixed indices 0 to 5, so any new column must
     * be appended at the end.
     */
    private static final String CREATE_TABLE_NOTES = "CREATE TABLE IF NOT EXISTS "
            + TABLE_NOTES + "( " + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + KEY_DATECREATED + " INTEGER, " + KEY_DATEMODIFIED + " INTEGER, "
            + KEY_STATIONNAME + " TEXT, " + KEY_SYSTEMNAME + " TEXT, "
            + KEY_NOTES + " TEXT )";

    /**
     * Same layout as the notes table, so the methods that take a tableName work on either table
     * with the same indices.
     */
    private static final String CREATE_TABLE_SEARCHHISTORY = "CREATE TABLE IF NOT EXISTS "
            + TABLE_SEARCHHISTORY + "( " + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + KEY_DATECREATED + " INTEGER, " + KEY_DATEMODIFIED + " INTEGER, "
            + KEY_STATIONNAME + " TEXT, " + KEY_SYSTEMNAME + " TEXT, "
            + KEY_NOTES + " TEXT )";

    /**
     * Twenty-one columns, read by index 0 to 20 in this exact order after SELECT *. Reordering
     * them, or adding a column anywhere but the end, would shift every cursor index used by the
     * route readers.
     */
    private static final String CREATE_TABLE_ROUTES = "CREATE TABLE IF NOT EXISTS "
            + TABLE_ROUTES + "( " + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + KEY_DATECREATED + " INTEGER, " + KEY_DATEMODIFIED + " INTEGER, "
            + KEY_ROUTETYPE + " TEXT, " + KEY_ROUTEGROUPID + " INTEGER, "
            + KEY_ROUTEID + " INTEGER, " + KEY_COMMODITYNAME + " TEXT, "
            + KEY_ORIGINSYSTEM + " TEXT, " + KEY_ORIGINSTATION + " TEXT, "
            + KEY_TARGETSYSTEM + " TEXT, " + KEY_TARGETSTATION + " TEXT, "
            + KEY_ORIGINECONOMY + " TEXT, " + KEY_TARGETECONOMY + " TEXT, "
            + KEY_ORIGINBUYPRICE + " INTEGER, " + KEY_ORIGINSUPPLY + " INTEGER, "
            + KEY_TARGETSELLPRICE + " INTEGER, " + KEY_TARGETDEMAND + " INTEGER, "
            + KEY_ORIGINDFS + " INTEGER, " + KEY_TARGETDFS + " INTEGER, "
            + KEY_DISTANCE + " INTEGER, " + KEY_PROFIT + " INTEGER )";
    /**
     * Projection for getItem; its order matches the indices 0 to 5 used there. It is also used
     * when getItem reads the search-history table, which works because the columns are the same.
     */
    private static final String[] COLUMNS_NOTES = {KEY_ID, KEY_DATECREATED, KEY_DATEMODIFIED, KEY_STATIONNAME, KEY_SYSTEMNAME, KEY_NOTES};
    private static final String[] COLUMNS_SEARCHHISTORY = {KEY_ID, KEY_DATECREATED, KEY_DATEMODIFIED, KEY_STATIONNAME, KEY_SYSTEMNAME, KEY_NOTES};
    /**
     * Projection for getItemRoutes; its order matches the indices 0 to 20 that method reads.
     */
    private static final String[] COLUMNS_ROUTES = {KEY_ID, KEY_DATECREATED, KEY_DATEMODIFIED, KEY_ROUTETYPE,
            KEY_ROUTEGROUPID, KEY_ROUTEID, KEY_COMMODITYNAME, KEY_ORIGINSYSTEM, KEY_ORIGINSTATION, KEY_TARGETSYSTEM,
            KEY_TARGETSTATION, KEY_ORIGINECONOMY, KEY_TARGETECONOMY, KEY_ORIGINBUYPRICE, KEY_ORIGINSUPPLY, KEY_TARGETSELLPRICE,
            KEY_TARGETDEMAND, KEY_ORIGINDFS, KEY_TARGETDFS, KEY_DISTANCE, KEY_PROFIT};
    // While set, updateItemRoutes leaves the database open
    private boolean autoUpdating = false;

    MySQLiteHelperNotes(Context context) {
        // The null factory selects the default cursor. Creation or upgrade happens lazily, on the
        // first getWritableDatabase or getReadableDatabase call, not here.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet, so a fresh install gets all three
        // tables at once.
        db.execSQL(CREATE_TABLE_NOTES);
        db.execSQL(CREATE_TABLE_ROUTES);
        db.execSQL(CREATE_TABLE_SEARCHHISTORY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The switch is on newVersion, not oldVersion. Going from 1 to 3 therefore takes case 3,
        // which creates both routes and search history. Going from 2 to 3 also takes case 3, where
        // IF NOT EXISTS makes re-creating routes a no-op. In both cases the existing notes rows
        // are kept.
        if (newVersion > oldVersion) {
            switch (newVersion) {
                case 2:
                    db.execSQL(CREATE_TABLE_ROUTES);
                    break;
                case 3:
                    db.execSQL(CREATE_TABLE_ROUTES);
                    db.execSQL(CREATE_TABLE_SEARCHHISTORY);
                    break;
            }
        } else {
            // Drop older table if existed
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTES);
            // Every row in all three tables is lost here; onCreate then rebuilds them empty.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_ROUTES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEARCHHISTORY);
            // Create table again
            onCreate(db);
        }
    }

    /*
     * Notes Table Database Methods
     */

    // Adding new item to Tables
    void addItem(DBItemsNotes item, String tableName) {
        // No id is put, so AUTOINCREMENT assigns it. The id that insert returns is not passed
        // back, so the caller's item keeps whatever id it had. tableName must name a table with
        // the notes layout.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_DATECREATED, item.getDateCreated());
        values.put(KEY_DATEMODIFIED, item.getDateModified());
        values.put(KEY_STATIONNAME, item.getStationName());
        values.put(KEY_SYSTEMNAME, item.getSystemName());
        values.put(KEY_NOTES, item.getNotes());
        db.insert(tableName, null, values);
        db.close();
    }

    // Get Item from Tables
    public DBItemsNotes getItem(int id, String tableName) {
        // The COLUMNS_NOTES projection means tableName must have the notes columns. The id is
        // passed as a bound argument rather than concatenated into the SQL.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(
                tableName,
                COLUMNS_NOTES,
                KEY_ID + " = ?",
                new String[]{String.valueOf(id)},
                null,
                null,
                null,
                null);

        // Returned even when no row matches, so a miss gives a default-constructed item rather
        // than null.
        DBItemsNotes item = new DBItemsNotes();

        if (cursor != null && cursor.moveToFirst()) {
            item.setId(cursor.getInt(0));
            // A NULL date column would make Long.parseLong throw a NumberFormatException, so rows
            // are expected to have both dates set.
            item.setDateCreated(Long.parseLong(cursor.getString(1)));
            item.setDateModified(Long.parseLong(cursor.getString(2)));
            item.setStationName(cursor.getString(3));
            item.setSystemName(cursor.getString(4));
            item.setNotes(cursor.getString(5));

            // Log
            Log.d("getItem(" + id + ")", item.toString());

        }

        // The item holds values already copied out of the cursor, so closing both here does not
        // affect what is returned.
        db.close();
        if (cursor != null) {
            cursor.close();
        }
        return item;

    }

    // Get all Items from a Table
    public List<DBItemsNotes> getAllItems(String tableName) {
        List<DBItemsNotes> items = new LinkedList<>();
        // 1. build the query
        String query = "SELECT * FROM " + tableName + " ORDER BY " + KEY_STATIONNAME;
        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        DBItemsNotes item;
        // 3. go over each row, build item and add it to list
        if (cursor != null && cursor.moveToFirst()) {
            do {
                item = new DBItemsNotes();
                // Reading the integer id as a string and parsing it gives the same value as getInt
                // would.
                item.setId(Integer.parseInt(cursor.getString(0)));
                item.setDateCreated(Long.parseLong(cursor.getString(1)));
                item.setDateModified(Long.parseLong(cursor.getString(2)));
                item.setStationName(cursor.getString(3));
                item.setSystemName(cursor.getString(4));
                item.setNotes(cursor.getString(5));
                // Add item to list
                items.add(item);
            } while (cursor.moveToNext());
        }
        Log.d("getAllItems()", items.toString());
        db.close();
        //Force close the cursor to have it become eligible for garbage collection
        if (cursor != null) {
            cursor.close();
        }

        return items;
    }

    // Update single Item in Tables
    void updateItem(DBItemsNotes item, String tableName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_DATECREATED, item.getDateCreated());
        values.put(KEY_DATEMODIFIED, item.getDateModified());
        values.put(KEY_STATIONNAME, item.getStationName());
        values.put(KEY_SYSTEMNAME, item.getSystemName());
        values.put(KEY_NOTES, item.getNotes());
        // Matched only by id, and all five columns are overwritten, including the created date. If
        // the id matches no row, update changes nothing and nothing here reports it.
        db.update(tableName, values, KEY_ID + " = ?", new String[]{String.valueOf(item.getId())});
        Log.d("updateItem()", item.toString());
        db.close();
    }

    // Delete item in Tables
    void deleteItem(DBItemsNotes item, String tableName) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Only the item's id is used; its other fields play no part in choosing the row.
        db.delete(tableName, KEY_ID + " = ?", new String[]{String.valueOf(item.getId())});
        db.close();
        Log.d("deleteItem", item.toString());
    }

    /*
     *  Check if a system/station item already exists in the DB
     */
    List<DBItemsNotes> getExistingItem(String systemname, String stationname, String notes) {
        List<DBItemsNotes> items = new LinkedList<>();

        // escape single quotes for the SQL string literals
        systemname = systemname.replace("'", "''");
        stationname = stationname.replace("'", "''");
        notes = notes.replace("'", "''");
        // create the query string
        String query = "SELECT * FROM " + TABLE_SEARCHHISTORY + " WHERE " + KEY_SYSTEMNAME + " = '" + systemname +
                "' AND " + KEY_STATIONNAME + " = '" + stationname + "' AND " + KEY_NOTES + " = '" + notes + "'";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        DBItemsNotes item;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                item = new DBItemsNotes();
                item.setId(Integer.parseInt(cursor.getString(0)));
                item.setDateCreated(Long.parseLong(cursor.getString(1)));
                item.setDateModified(Long.parseLong(cursor.getString(2)));
                item.setStationName(cursor.getString(3));
                item.setSystemName(cursor.getString(4));
                item.setNotes(cursor.getString(5));
                items.add(item);
            } while (cursor.moveToNext());
        }
        db.close();
        //Force close the cursor to have it become eligible for garbage collection
        if (cursor != null) {
            cursor.close();
        }

        return items;
    }

    int getItemCount() {
        SQLiteDatabase db = this.getWritableDatabase();
        // queryNumEntries counts the rows of the search-history table only. The long count is
        // narrowed to int.
        return (int) DatabaseUtils.queryNumEntries(db, TABLE_SEARCHHISTORY, null, null);
    }

    public int getMinId() {
        int minId = 0;
        // This only looks at the search-history table. MIN over an empty table yields one NULL
        // row, which getInt reads as 0, so 0 is returned in that case.
        String query = "SELECT MIN(id) FROM " + TABLE_SEARCHHISTORY;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        // Any failure while reading is printed and swallowed, leaving minId at 0. The finally
        // block closes the database and cursor either way.
        try {
            cursor.moveToFirst();
            minId = cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
            cursor.close();
        }
        Log.d("minId", "" + minId);
        return minId;
    }

    DBItemsNotes getItemWithMinID(String tableName) {
        SQLiteDatabase db = this.getReadableDatabase();
        String minIDQuery = "SELECT MIN(" + KEY_ID + ") FROM " + tableName;
        // The subquery picks the smallest id, and because id is the primary key, at most one row
        // matches. For example, with ids 4, 7 and 9 the row with id 4 is returned.
        String query = "SELECT * FROM " + tableName + " WHERE " + KEY_ID + " = (" + minIDQuery + ")";
        Cursor cursor = db.rawQuery(query, null);
        // An empty table leaves this default item as the result rather than null.
        DBItemsNotes item = new DBItemsNotes();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                item = new DBItemsNotes();
                item.setId(Integer.parseInt(cursor.getString(0)));
                item.setDateCreated(Long.parseLong(cursor.getString(1)));
                item.setDateModified(Long.parseLong(cursor.getString(2)));
                item.setStationName(cursor.getString(3));
                item.setSystemName(cursor.getString(4));
                item.setNotes(cursor.getString(5));
            } while (cursor.moveToNext());
        }
        db.close();
        //Force close the cursor to have it become eligible for garbage collection
        if (cursor != null) {
            cursor.close();
        }
        return item;
    }

    /*
     * Routes Table Database Methods
     */

    List<DBItemsRoutes> getAllItemsRoutes() {
        List<DBItemsRoutes> items = new LinkedList<>();
        try {
            // 1. build the query
            String query = "SELECT * FROM " + TABLE_ROUTES + " ORDER BY " + KEY_ROUTEGROUPID + ", " + KEY_ROUTEID;
            // 2. get reference to readable DB
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            DBItemsRoutes item;
            // 3. go over each row, build item and add it to list
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    item = new DBItemsRoutes();
                    // Indices follow the column order of CREATE_TABLE_ROUTES, since the query is
                    // SELECT *.
                    item.setId(cursor.getInt(0));
                    item.setDatecreated(cursor.getLong(1));
                    item.setDatemodified(cursor.getLong(2));
                    item.setRouteType(cursor.getString(3));
                    item.setRouteGroupid(cursor.getInt(4));
                    item.setRouteid(cursor.getInt(5));
                    item.setCommodityName(cursor.getString(6));
                    item.setOriginSystem(cursor.getString(7));
                    item.setOriginStation(cursor.getString(8));
                    item.setTargetSystem(cursor.getString(9));
                    item.setTargetStation(cursor.getString(10));
                    item.setOriginEconomy(cursor.getString(11));
                    item.setTargetEconomy(cursor.getString(12));
                    item.setOriginBuyprice(cursor.getInt(13));
                    item.setOriginSupply(cursor.getLong(14));
                    item.setTargetSellprice(cursor.getInt(15));
                    item.setTargetDemand(cursor.getLong(16));
                    item.setOriginDfs(cursor.getInt(17));
                    item.setTargetDfs(cursor.getInt(18));
                    // Distance is read as a double although its column is declared INTEGER. SQLite
                    // keeps a non-whole value as REAL in such a column, so getDouble returns it
                    // unchanged.
                    item.setDistance(cursor.getDouble(19));
                    item.setProfit(cursor.getInt(20));
                    // Add item to list
                    items.add(item);
                } while (cursor.moveToNext());
            }
            Log.d("getAllItems()", items.toString());
            db.close();
            //Force close the cursor to have it become eligible for garbage collection
            if (cursor != null) {
                cursor.close();
            }
        } catch (SQLiteException e) {
            // This only handles a missing routes table: it recreates the table with the same DDL
            // and runs the query again. Any other SQLiteException is swallowed, and the list built
            // so far is returned. If the exception has a null message, requireNonNull throws a
            // NullPointerException instead.
            if (Objects.requireNonNull(e.getMessage()).contains("no such table")) {
                // Create the routes table again
                SQLiteDatabase db = this.getWritableDatabase();
                db.execSQL(CREATE_TABLE_ROUTES);
                getAllItemsRoutes();
            }
        }
        return items;
    }

    // Adding new item to Routes Table
    void addItemRoutes(DBItemsRoutes item) {
        // Twenty of the columns are put and id is left to AUTOINCREMENT. The group id and route id
        // come from the caller, not from the database.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_DATECREATED, item.getDatecreated());
        values.put(KEY_DATEMODIFIED, item.getDatemodified());
        values.put(KEY_ROUTETYPE, item.getRouteType());
        values.put(KEY_ROUTEGROUPID, item.getRouteGroupid());
        values.put(KEY_ROUTEID, item.getRouteid());
        values.put(KEY_COMMODITYNAME, item.getCommodityName());
        values.put(KEY_ORIGINSYSTEM, item.getOriginSystem());
        values.put(KEY_ORIGINSTATION, item.getOriginStation());
        values.put(KEY_TARGETSYSTEM, item.getTargetSystem());
        values.put(KEY_TARGETSTATION, item.getTargetStation());
        values.put(KEY_ORIGINECONOMY, item.getOriginEconomy());
        values.put(KEY_TARGETECONOMY, item.getTargetEconomy());
        values.put(KEY_ORIGINBUYPRICE, item.getOriginBuyprice());
        values.put(KEY_ORIGINSUPPLY, item.getOriginSupply());
        values.put(KEY_TARGETSELLPRICE, item.getTargetSellprice());
        values.put(KEY_TARGETDEMAND, item.getTargetDemand());
        values.put(KEY_ORIGINDFS, item.getOriginDfs());
        values.put(KEY_TARGETDFS, item.getTargetDfs());
        values.put(KEY_DISTANCE, item.getDistance());
        values.put(KEY_PROFIT, item.getProfit());

        db.insert(TABLE_ROUTES, null, values);
        db.close();
    }

    // Get single item from Routes Table
    DBItemsRoutes getItemRoutes(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The id is a bound argument, and the COLUMNS_ROUTES projection fixes the order of the
        // indices read below.
        Cursor cursor = db.query(
                TABLE_ROUTES,
                COLUMNS_ROUTES,
                KEY_ID + " = ?",
                new String[]{String.valueOf(id)},
                null,
                null,
                null,
                null);
        // When no row has this id, this default item is returned in place of null.
        DBItemsRoutes item = new DBItemsRoutes();
        if (cursor != null && cursor.moveToFirst()) {
            item.setId(cursor.getInt(0));
            item.setDatecreated(cursor.getLong(1));
            item.setDatemodified(cursor.getLong(2));
            item.setRouteType(cursor.getString(3));
            item.setRouteGroupid(cursor.getInt(4));
            item.setRouteid(cursor.getInt(5));
            item.setCommodityName(cursor.getString(6));
            item.setOriginSystem(cursor.getString(7));
            item.setOriginStation(cursor.getString(8));
            item.setTargetSystem(cursor.getString(9));
            item.setTargetStation(cursor.getString(10));
            item.setOriginEconomy(cursor.getString(11));
            item.setTargetEconomy(cursor.getString(12));
            item.setOriginBuyprice(cursor.getInt(13));
            item.setOriginSupply(cursor.getLong(14));
            item.setTargetSellprice(cursor.getInt(15));
            item.setTargetDemand(cursor.getLong(16));
            item.setOriginDfs(cursor.getInt(17));
            item.setTargetDfs(cursor.getInt(18));
            item.setDistance(cursor.getDouble(19));
            item.setProfit(cursor.getInt(20));
            // Log
            Log.d("getItem(" + id + ")", item.toString());
            // 4. Force close the cursor to garbage collection
            db.close();
            cursor.close();
        }
        return item;
    }

    // Update single item in Routes Table
    void updateItemRoutes(DBItemsRoutes item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_DATECREATED, item.getDatecreated());
        values.put(KEY_DATEMODIFIED, item.getDatemodified());
        values.put(KEY_ROUTETYPE, item.getRouteType());
        values.put(KEY_ROUTEGROUPID, item.getRouteGroupid());
        values.put(KEY_ROUTEID, item.getRouteid());
        values.put(KEY_COMMODITYNAME, item.getCommodityName());
        values.put(KEY_ORIGINSYSTEM, item.getOriginSystem());
        values.put(KEY_ORIGINSTATION, item.getOriginStation());
        values.put(KEY_TARGETSYSTEM, item.getTargetSystem());
        values.put(KEY_TARGETSTATION, item.getTargetStation());
        values.put(KEY_ORIGINECONOMY, item.getOriginEconomy());
        values.put(KEY_TARGETECONOMY, item.getTargetEconomy());
        values.put(KEY_ORIGINBUYPRICE, item.getOriginBuyprice());
        values.put(KEY_ORIGINSUPPLY, item.getOriginSupply());
        values.put(KEY_TARGETSELLPRICE, item.getTargetSellprice());
        values.put(KEY_TARGETDEMAND, item.getTargetDemand());
        values.put(KEY_ORIGINDFS, item.getOriginDfs());
        values.put(KEY_TARGETDFS, item.getTargetDfs());
        values.put(KEY_DISTANCE, item.getDistance());
        values.put(KEY_PROFIT, item.getProfit());

        // The row is matched by id, and every column is overwritten with the item's values,
        // including the created date.
        db.update(
                TABLE_ROUTES,
                values,
                KEY_ID + " = ?",
                new String[]{String.valueOf(item.getId())});
        Log.d("updateItem()", item.toString());
        // While autoUpdating is set, the database stays open, so later calls reuse the open handle
        // that getWritableDatabase hands back instead of reopening the file.
        if (!autoUpdating) {
            db.close();
        }
    }

    // Delete single Item in Routes Table
    void deleteItemRoutes(DBItemsRoutes item) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Only the item's id selects the row to delete.
        db.delete(
                TABLE_ROUTES,
                KEY_ID + " = ?",
                new String[]{String.valueOf(item.getId())});
        db.close();
        Log.d("deleteItem", item.toString());
    }

    void deleteItemRoutesInRouteGroupId(int routeGroupId) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // routeGroupId is an int, so concatenating it needs no quoting. Every leg in the group
            // is deleted at once.
            db.delete(
                    TABLE_ROUTES,
                    KEY_ROUTEGROUPID + " = " + routeGroupId,
                    null);
            db.close();
            Log.d("deleteItemInRouteGroup", routeGroupId + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    int getMaxRouteGroupId() {
        int routeId = 0;
        // This is the highest group id across the whole table; for groups 1, 2 and 5 it is 5. An
        // empty table gives a NULL result, which reads as 0.
        String query = "SELECT MAX(" + KEY_ROUTEGROUPID + ") FROM " + TABLE_ROUTES;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        // Read errors are printed and leave the result at 0. The database and cursor are closed in
        // finally either way.
        try {
            cursor.moveToFirst();
            routeId = cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
            cursor.close();
        }
        Log.d("routeId", routeId + "");
        return routeId;
    }

    public int getMaxRouteId() {
        int routeId = 0;
        // The maximum is taken over every route, not within one group; with route ids 1, 2 in
        // group 1 and 7 in group 2 the result is 7. An empty table gives 0.
        String query = "SELECT MAX(" + KEY_ROUTEID + ") FROM " + TABLE_ROUTES;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        // As in getMaxRouteGroupId, any failure is printed and leaves 0, and finally closes both
        // handles.
        try {
            cursor.moveToFirst();
            routeId = cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
            cursor.close();
        }
        Log.d("routeId", "" + routeId);
        return routeId;
    }

    List<DBItemsRoutes> getItemsInRouteGroupId(int routeGroupId) {
        List<DBItemsRoutes> items = new LinkedList<>();
        // 1. build the query
        String query = "SELECT * FROM " + TABLE_ROUTES + " WHERE " + KEY_ROUTEGROUPID + " = " + routeGroupId +
                " ORDER BY " + KEY_ROUTEID;
        // 2. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        DBItemsRoutes item;
        // 3. go over each row, build item and add it to list
        if (cursor != null && cursor.moveToFirst()) {
            do {
                item = new DBItemsRoutes();
                // Same positional mapping as getAllItemsRoutes, matching the column order of
                // CREATE_TABLE_ROUTES.
                item.setId(cursor.getInt(0));
                item.setDatecreated(cursor.getLong(1));
                item.setDatemodified(cursor.getLong(2));

                item.setRouteType(cursor.getString(3));
                item.setRouteGroupid(cursor.getInt(4));
                item.setRouteid(cursor.getInt(5));

                item.setCommodityName(cursor.getString(6));
                item.setOriginSystem(cursor.getString(7));
                item.setOriginStation(cursor.getString(8));
                item.setTargetSystem(cursor.getString(9));
                item.setTargetStation(cursor.getString(10));
                item.setOriginEconomy(cursor.getString(11));
                item.setTargetEconomy(cursor.getString(12));
                item.setOriginBuyprice(cursor.getInt(13));
                item.setOriginSupply(cursor.getLong(14));
                item.setTargetSellprice(cursor.getInt(15));
                item.setTargetDemand(cursor.getLong(16));
                item.setOriginDfs(cursor.getInt(17));
                item.setTargetDfs(cursor.getInt(18));
                item.setDistance(cursor.getDouble(19));
                item.setProfit(cursor.getInt(20));

                items.add(item);
            } while (cursor.moveToNext());
        }
        // Log
        Log.d("getItemInRouteGroup(" + routeGroupId + ")", items.toString());
        // 4. Force close the cursor to garbage collection
        db.close();
        if (cursor != null) {
            cursor.close();
        }
        // 5. Return list
        return items;
    }

    /**
     * This is a one-way switch: autoUpdating is private and nothing in this class resets it, so it
     * stays set for the life of this helper instance.
     */
    void setAutoUpdating() {
        autoUpdating = true;
    }

}
