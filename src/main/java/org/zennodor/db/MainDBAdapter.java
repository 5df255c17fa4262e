/*
 * Wraps one SQLite database, shared through a lazily created singleton bound to the application
 * context. Reference tables (config, three reason tables, attributes) are filled one row per call
 * and read back whole, and reason titles are chosen by the driver's language. News rows carry a
 * 1/0 unread flag. The locations table queues GPS points with a snapshot of their order's fare
 * values, and getLocations drains it inside one transaction. Each method gets its database handle
 * from getWritableDatabase or getReadableDatabase on every call.
 */
package org.zennodor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zennodor.android.StaticVariables;
import org.zennodor.android.holder.AttributeHolder;
import org.zennodor.android.holder.LocationHolder;
import org.zennodor.android.holder.NewsHolder;
import org.zennodor.android.holder.ReasonHolder;
import org.zennodor.android.holder.order.OrderHolder;

/**
 * The app's database: server reference data (config, reasons, attributes), news, and the GPS
 * points of running fares waiting to be resent.
 */
public class MainDBAdapter extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "zennodor.db";
    /**
     * Raising this number makes onUpgrade drop and recreate every table on the next open.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Used by onCreate so the three reason tables get identical columns.
     */
    private static final String[] REASON_TABLES = {"cancel_reason", "encourage_reason", "code_failure_reason"};

    private static MainDBAdapter instance;

    /**
     * Synchronized so two threads cannot each build a helper. Using the application context keeps
     * the static field from holding an activity.
     */
    public static synchronized MainDBAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new MainDBAdapter(context.getApplicationContext());
        }
        return instance;
    }

    private MainDBAdapter(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // name is the primary key, so storing an existing name with CONFLICT_REPLACE swaps its
        // value.
        db.execSQL("CREATE TABLE config (name TEXT PRIMARY KEY, value TEXT)");
        for (String table : REASON_TABLES) {
            // Reason tables have no key, so the same id can be stored twice. Rows come back in
            // insertion order through the implicit rowid.
            db.execSQL("CREATE TABLE " + table + " (id INTEGER, type TEXT, titleLT TEXT, titleEN TEXT, titleRU TEXT)");
        }
        db.execSQL("CREATE TABLE attributes (type INTEGER PRIMARY KEY, titleLT TEXT, titleEN TEXT, titleRU TEXT)");
        // new holds 1 for unread and 0 for read.
        db.execSQL("CREATE TABLE news (id INTEGER PRIMARY KEY, title TEXT, text TEXT, date INTEGER, new INTEGER)");
        // AUTOINCREMENT ids only grow, so ordering by _id gives the order in which points were
        // stored.
        db.execSQL("CREATE TABLE locations (_id INTEGER PRIMARY KEY AUTOINCREMENT, lat REAL, lng REAL, accuracy REAL,"
                + " speed REAL, time INTEGER, gps_fix INTEGER, satellites INTEGER, current_city INTEGER, order_id TEXT,"
                + " price REAL, driving_distance REAL, driving_still_time REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Everything here is fetched again from the server, so an upgrade starts over.
        for (String table : new String[]{"config", "cancel_reason", "encourage_reason", "code_failure_reason", "attributes", "news", "locations"}) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        // Rebuilds the empty schema after the drops; the IF EXISTS guard lets the drops run even
        // if a table is absent.
        onCreate(db);
    }

    /**
     * Empties one of the tables above.
     */
    public void deleteRecords(String table) {
        // A null where clause deletes every row. The name must be an existing table, or SQLite
        // throws.
        getWritableDatabase().delete(table, null, null);
    }

    public void createRecordConfig(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        getWritableDatabase().insertWithOnConflict("config", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public Map<String, String> getConfigs() {
        Map<String, String> configs = new HashMap<>();
        try (Cursor cursor = getReadableDatabase().query("config", new String[]{"name", "value"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                // The primary key keeps names unique, so no map entry is overwritten.
                configs.put(cursor.getString(0), cursor.getString(1));
            }
        }
        return configs;
    }

    public void createRecordCancelReason(int id, String type, String titleLT, String titleEN, String titleRU) {
        createRecordReason("cancel_reason", id, type, titleLT, titleEN, titleRU);
    }

    public void createRecordEncourageReason(int id, String type, String titleLT, String titleEN, String titleRU) {
        createRecordReason("encourage_reason", id, type, titleLT, titleEN, titleRU);
    }

    public void createRecordCodeFailureReason(int id, String type, String titleLT, String titleEN, String titleRU) {
        createRecordReason("code_failure_reason", id, type, titleLT, titleEN, titleRU);
    }

    public List<ReasonHolder> getCancelReasons() {
        return getReasons("cancel_reason");
    }

    public List<ReasonHolder> getEncourageReasons() {
        return getReasons("encourage_reason");
    }

    public List<ReasonHolder> getCodeFailureReasons() {
        return getReasons("code_failure_reason");
    }

    private void createRecordReason(String table, int id, String type, String titleLT, String titleEN, String titleRU) {
        ContentValues values = getTitles(titleLT, titleEN, titleRU);
        values.put("id", id);
        values.put("type", type);
        // Plain insert with no conflict rule: storing a list again without deleteRecords first
        // doubles its rows.
        getWritableDatabase().insert(table, null, values);
    }

    /**
     * The reasons in table order, titled in the driver's language.
     */
    private List<ReasonHolder> getReasons(String table) {
        List<ReasonHolder> reasons = new ArrayList<>();
        // The language must not be null, since getTitleColumn switches on it and a switch on a
        // null String throws NullPointerException.
        String title = getTitleColumn(StaticVariables.getDriver().getLanguage());
        try (Cursor cursor = getReadableDatabase().query(table, new String[]{"id", "type", title}, null, null, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                reasons.add(new ReasonHolder(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
            }
        }
        return reasons;
    }

    public void createRecordAttribute(int type, String titleLT, String titleEN, String titleRU) {
        ContentValues values = getTitles(titleLT, titleEN, titleRU);
        values.put("type", type);
        // Replaces on the type key, so re-sending an attribute updates its titles instead of
        // failing.
        getWritableDatabase().insertWithOnConflict("attributes", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Attributes by their bit.
     */
    public SparseArray<AttributeHolder> getAttributes() {
        SparseArray<AttributeHolder> attributes = new SparseArray<>();
        try (Cursor cursor = getReadableDatabase().query("attributes", new String[]{"type", "titleLT", "titleEN", "titleRU"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                // The type column serves both as the SparseArray key and as the holder's first
                // value.
                attributes.put(cursor.getInt(0), new AttributeHolder(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
            }
        }
        return attributes;
    }

    /**
     * Stores a news item as unread. An id already stored is left as it is; returns -1 then, else
     * the row id.
     */
    public long createRecordNews(long id, String title, String text, long date) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("title", title);
        values.put("text", text);
        values.put("date", date);
        values.put("new", 1);
        // Ignoring the conflict means a re-sent item keeps its read flag instead of being marked
        // unread again.
        return getWritableDatabase().insertWithOnConflict("news", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * All news, newest first.
     */
    public List<NewsHolder> getNews() {
        List<NewsHolder> news = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("news", new String[]{"id", "title", "text", "date", "new"}, null, null, null, null, "date DESC")) {
            while (cursor.moveToNext()) {
                news.add(new NewsHolder(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3), cursor.getInt(4) == 1));
            }
        }
        return news;
    }

    /**
     * The number of unread news.
     */
    public long getNewsCount() {
        // Counts rows whose new column is 1; the result is 0 when the table is empty.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "news", "new = ?", new String[]{"1"});
    }

    /**
     * Marks a news item read.
     */
    public void updateNewsStatus(long id) {
        ContentValues values = new ContentValues();
        values.put("new", 0);
        // An id that is not stored updates no row, which is not an error.
        getWritableDatabase().update("news", values, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Stores a GPS point and its order's fare values; returns the row id.
     */
    public long createRecordLocation(LocationHolder location) {
        // The point must carry an order, because order.getId() below is called without a null
        // check.
        OrderHolder order = location.getOrder();
        ContentValues values = new ContentValues();
        values.put("lat", location.getLatitude());
        values.put("lng", location.getLongitude());
        values.put("accuracy", location.getAccuracy());
        values.put("speed", location.getSpeed());
        // This is the holder's send time. It starts as the fix time but may have been changed with
        // setTime.
        values.put("time", location.getTime());
        values.put("gps_fix", location.isGPSFix() ? 1 : 0);
        values.put("satellites", location.getGpsSatellites());
        values.put("current_city", location.isCurrentCity() ? 1 : 0);
        values.put("order_id", order.getId());
        values.put("price", order.getPrice());
        values.put("driving_distance", order.getDrivingDistance());
        values.put("driving_still_time", order.getDrivingStillTime());
        // SQLiteDatabase.insert returns -1 if the row could not be written.
        return getWritableDatabase().insert("locations", null, values);
    }

    /**
     * Takes the stored GPS points out of the database, oldest first: they are removed as they are
     * read, and each comes back with its row id and order.
     */
    public List<LocationHolder> getLocations() {
        List<LocationHolder> locations = new ArrayList<>();
        // Writable because reading and deleting share one transaction. beginTransaction is
        // exclusive, so an insert from another thread waits until this drain ends and is not
        // deleted unread.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try (Cursor cursor = db.query("locations", new String[]{"_id", "lat", "lng", "accuracy", "speed", "time", "gps_fix",
                "satellites", "current_city", "order_id", "price", "driving_distance", "driving_still_time"}, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                // The provider name only labels the rebuilt fix.
                Location fix = new Location("db");
                fix.setLatitude(cursor.getDouble(1));
                fix.setLongitude(cursor.getDouble(2));
                fix.setAccuracy(cursor.getFloat(3));
                fix.setSpeed(cursor.getFloat(4));
                // The LocationHolder constructor copies this time into its own time field, so the
                // stored send time comes back as the holder's time.
                fix.setTime(cursor.getLong(5));

                // lastLocation is null, so getDistanceTo() on restored points returns 0. The
                // arguments run current city, GPS fix, satellites (columns 8, 6, 7), not in column
                // order.
                LocationHolder location = new LocationHolder(fix, null, cursor.getInt(8) == 1, cursor.getInt(6) == 1, cursor.getInt(7));
                // A bare OrderHolder with only the four stored values; its status and other fields
                // keep their defaults, and it is a different object from the one in OrdersHolder.
                OrderHolder order = new OrderHolder();
                order.setId(cursor.getString(9));
                order.setPrice(cursor.getDouble(10));
                order.setDrivingDistance(cursor.getDouble(11));
                order.setDrivingStillTime(cursor.getDouble(12));
                location.setOrder(order);
                location.setId(cursor.getInt(0));
                locations.add(location);
            }
            // Clears the whole table rather than just the ids read; the exclusive transaction
            // means no row was added after the query.
            db.delete("locations", null, null);
            // Marked successful only after the delete. If reading or deleting throws,
            // endTransaction rolls back and the points stay queued for the next call.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Empty when nothing was queued.
        return locations;
    }

    /**
     * Shared by reasons and attributes so both use the same three title columns.
     */
    private static ContentValues getTitles(String titleLT, String titleEN, String titleRU) {
        ContentValues values = new ContentValues();
        values.put("titleLT", titleLT);
        values.put("titleEN", titleEN);
        values.put("titleRU", titleRU);
        return values;
    }

    /**
     * Title column for a language (lt, ru; any other gives English).
     */
    private static String getTitleColumn(String language) {
        // "lt" and "ru" pick their own columns; "en" and any other code, such as "de", fall back
        // to titleEN.
        switch (language) {
            case "lt":
                return "titleLT";
            case "ru":
                return "titleRU";
            default:
                return "titleEN";
        }
    }
}
