/*
 * Opens the app's SQLite database. On first use it creates the waypoint, bearing, config, manual
 * and trip tables, one default config row, the manual pages, and a trigger that removes a
 * waypoint's bearings along with it. The framework calls onCreate for a new database and onUpgrade
 * when the stored version is below 66. Both paths fill the manual through manual(), which picks
 * its pages from Utils.appl_type, and both share createTableTrip. The constructor stores itself in
 * a static field so other code can reach the helper through getInstance.
 */
package com.ixvibex.gps_compass.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvibex.gps_compass.utils.Utils;
import com.ixvibex.gps_compass_basic.R;

/**
 * SQLiteOpenHelper defers opening the file, so onCreate and onUpgrade run on the first
 * getWritableDatabase or getReadableDatabase call, not in the constructor.
 */
public class DBData extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "navig.db";
    /**
     * Raising this number makes the framework call onUpgrade on existing installs, and that always
     * rebuilds the manual table; onUpgrade's schema steps test oldVersion against 64 and 66, so a
     * new schema change needs its own oldVersion test there.
     */
    private static final int DATABASE_VERSION = 66;

    private final Context context;

    /**
     * Holds the most recently constructed helper; it is null until a DBData is built, and each
     * later construction replaces it.
     */
    public static DBData instance;

    /**
     * Returns the static field without creating a helper, so the caller gets null if no DBData has
     * been constructed yet.
     */
    public static DBData getInstance(){
        return instance;
    }

    public DBData(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        context = ctx;
        instance = this;
    }

    /**
     * Fills the manual table, which must already exist, with one row per help page, numbered from
     * 1 in display order. The branch depends on Utils.appl_type: any value other than
     * REGATTA_BASIC or REGATTA_PRO yields 15 bearing compass pages, and those two regatta values
     * yield 28 pages. One ContentValues is reused without clearing, so each put overwrites the
     * previous page's value for that key, and a key not put again keeps its last value.
     */
    void manual(SQLiteDatabase db){
        int page = 1;
        ContentValues cv = new ContentValues();

        // bearing compass manual; the regatta versions get the other one
        if (Utils.appl_type != DBConstants.REGATTA_BASIC && Utils.appl_type != DBConstants.REGATTA_PRO)
        {
            // Every page in this branch puts MANUAL_VERSION 4 explicitly.
            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.gps_compass);
            cv.put(DBConstants.MANUAL_TEXT, R.string.man_bc_intro);
            cv.put(DBConstants.MANUAL_VERSION, 4);
            // insertOrThrow raises SQLException if the insert fails, and the exception propagates
            // out of onCreate or onUpgrade instead of leaving a gap in the page sequence.
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            // page is advanced after each insert, so the first row gets page 1 and the next gets
            // page 2.
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.compass);
            cv.put(DBConstants.MANUAL_TEXT, R.string.man_bc_intro_0);
            cv.put(DBConstants.MANUAL_VERSION, 4);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.bearing_compass);
            cv.put(DBConstants.MANUAL_TEXT, R.string.man_bc_intro_1);
            cv.put(DBConstants.MANUAL_VERSION, 4);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.map_bearing);
            cv.put(DBConstants.MANUAL_TEXT, R.string.man_bc_intro_2);
            cv.put(DBConstants.MANUAL_VERSION, 4);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.compass_bearing);
            cv.put(DBConstants.MANUAL_TEXT, R.string.man_bc_by_compass);
            cv.put(DBConstants.MANUAL_VERSION, 4);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.arrow);
            cv.put(DBConstants.MANUAL_TEXT, R.string.man_bc_compass_accuracy);
            cv.put(DBConstants.MANUAL_VERSION, 4);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.bearing_reference);
            cv.put(DBConstants.MANUAL_TEXT, R.string.man_bc_by_gps_1);
            cv.put(DBConstants.MANUAL_VERSION, 4);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.gps_bearing);
            cv.put(DBConstants.MANUAL_TEXT, R.string.man_bc_by_gps_2);
            cv.put(DBConstants.MANUAL_VERSION, 4);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.waypoints);
            cv.put(DBConstants.MANUAL_TEXT, R.string.man_waypoints);
            cv.put(DBConstants.MANUAL_VERSION, 4);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.waypoints_menu);
            cv.put(DBConstants.MANUAL_TEXT, R.string.waypoints_menu);
            cv.put(DBConstants.MANUAL_VERSION,  4);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.waypoint_manual);
            cv.put(DBConstants.MANUAL_TEXT, R.string.man_bc_waypoint_manual);
            cv.put(DBConstants.MANUAL_VERSION, 4);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.map_bearing);
            cv.put(DBConstants.MANUAL_TEXT, R.string.map_bearing);
            cv.put(DBConstants.MANUAL_VERSION, 4);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.map_menu);
            cv.put(DBConstants.MANUAL_TEXT, R.string.map_menu);
            cv.put(DBConstants.MANUAL_VERSION,  4);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.waypoint_angle);
            cv.put(DBConstants.MANUAL_TEXT, R.string.man_bc_waypoint_angle);
            cv.put(DBConstants.MANUAL_VERSION, 4);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);

            // The last page uses page+1 instead of advancing page first; page is 14 at this point,
            // so this row gets number 15.
            cv.put(DBConstants.MANUAL_PAGE, page+1);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.mixed_angle);
            cv.put(DBConstants.MANUAL_TEXT, R.string.mixed_angle);
            cv.put(DBConstants.MANUAL_VERSION, 4);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
        }
        else {
            // The first nine regatta pages put no MANUAL_VERSION, and the column has no default,
            // so on a fresh insert those rows store NULL there.
            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.compass);
            cv.put(DBConstants.MANUAL_TEXT, R.string.man_intro);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.route_angle);
            cv.put(DBConstants.MANUAL_TEXT, R.string.route_angle);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.bearing_angle);
            cv.put(DBConstants.MANUAL_TEXT, R.string.bearing_angle);
            db.insertOrThrow(DBConstants.TABLE_MANUAL,	null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.waypoint_angle_regatta);
            cv.put(DBConstants.MANUAL_TEXT, R.string.waypoint_angle);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.mixed_angle_regatta);
            cv.put(DBConstants.MANUAL_TEXT, R.string.mixed_angle);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.waypoints);
            cv.put(DBConstants.MANUAL_TEXT, R.string.man_waypoints);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.waypoints_menu);
            cv.put(DBConstants.MANUAL_TEXT, R.string.waypoints_menu);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.waypoint_manual);
            cv.put(DBConstants.MANUAL_TEXT, R.string.waypoint_manual);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.get_bearing);
            cv.put(DBConstants.MANUAL_TEXT, R.string.man_get_bearing);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.arrow);
            cv.put(DBConstants.MANUAL_TEXT, R.string.man_bc_compass_accuracy);
            // Page 10 is the first regatta page to put version 4; cv is never cleared, so each
            // later page also stores 4, giving version 4 to pages 10 through 28.
            cv.put(DBConstants.MANUAL_VERSION, 4);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.bearing_reference_regatta);
            cv.put(DBConstants.MANUAL_TEXT, R.string.man_bc_by_gps_1);
            cv.put(DBConstants.MANUAL_VERSION, 4);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.gps_bearing);
            cv.put(DBConstants.MANUAL_TEXT, R.string.man_bc_by_gps_2);
            cv.put(DBConstants.MANUAL_VERSION, 4);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.waypoint_scelta);
            cv.put(DBConstants.MANUAL_TEXT, R.string.waypoint_scelta);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.map_bearing);
            cv.put(DBConstants.MANUAL_TEXT, R.string.map_bearing);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.map_menu);
            cv.put(DBConstants.MANUAL_TEXT, R.string.map_menu);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.bolina_gps);
            cv.put(DBConstants.MANUAL_TEXT, R.string.best_route);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.poppa_gps);
            cv.put(DBConstants.MANUAL_TEXT, R.string.man_route1);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.bolina_gps);
            cv.put(DBConstants.MANUAL_TEXT, R.string.man_route2);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.bolina_gps);
            cv.put(DBConstants.MANUAL_TEXT, R.string.man_route3);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.wind_dir);
            cv.put(DBConstants.MANUAL_TEXT, R.string.wind);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.bolina);
            cv.put(DBConstants.MANUAL_TEXT, R.string.man_compass_disable);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.exclam_mark);
            cv.put(DBConstants.MANUAL_TEXT, R.string.version_limits);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.start1);
            cv.put(DBConstants.MANUAL_TEXT, R.string.man_start1);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.start2);
            cv.put(DBConstants.MANUAL_TEXT, R.string.man_start2);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.start3);
            cv.put(DBConstants.MANUAL_TEXT, R.string.man_start3);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.start4);
            cv.put(DBConstants.MANUAL_TEXT, R.string.man_start4);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.start5);
            cv.put(DBConstants.MANUAL_TEXT, R.string.man_start5);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;

            // Page 28, the last regatta page.
            cv.put(DBConstants.MANUAL_PAGE, page);
            cv.put(DBConstants.MANUAL_PICTURE, R.drawable.start_map);
            cv.put(DBConstants.MANUAL_TEXT, R.string.man_start6);
            db.insertOrThrow(DBConstants.TABLE_MANUAL, null, cv);
            page++;
        }
    }

    /**
     * The framework calls this only when the database has no schema yet. Order matters: the config
     * row is inserted just after its table is created, the manual table must exist before
     * manual(db) fills it, and the trigger is created last.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Waypoint rows hold REAL coordinates, the type and start-line codes from DBConstants, a
        // trip and a position within it, and a name; here WAYPOINT_START_LINE has no default,
        // unlike the column onUpgrade adds.
        String statment = "CREATE TABLE " + DBConstants.TABLE_WAYPOINT + " (" +
                DBConstants._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
                + DBConstants.WAYPOINT_LATITUDE + " REAL," + DBConstants.WAYPOINT_LONGITUDE
                + " REAL," + DBConstants.WAYPOINT_TYPE + " INTEGER,"
                + DBConstants.WAYPOINT_START_LINE + " INTEGER,"
                + DBConstants.WAYPOINT_TRIP + " INTEGER,"
                + DBConstants.WAYPOINT_TRIP_POSITION + " INTEGER," +
                DBConstants.WAYPOINT_NAME + " TEXT );";
        db.execSQL(statment);

        // define the bearing table
        statment = "CREATE TABLE " + DBConstants.TABLE_BEARING + " (" +
                DBConstants._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
                + DBConstants.BEARING_WAYPOINT + " INTEGER,"
                + DBConstants.BEARING_LATITUDE + " REAL,"
                + DBConstants.BEARING_LONGITUDE + " REAL,"
                + DBConstants.BEARING_BEARING + " REAL);";
        // Each bearing row holds a position and a bearing value tied to one waypoint through
        // BEARING_WAYPOINT.
        db.execSQL(statment);
        // define the config table
        statment = "CREATE TABLE " + DBConstants.TABLE_CONFIG + " (" +
                DBConstants._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
                + DBConstants.CONFIG_CURRENT_WAYPOINT + " INTEGER,"
                + DBConstants.CONFIG_MODE + " INTEGER,"
                + DBConstants.CONFIG_REF_BEARING_GPS + " INTEGER,"
                + DBConstants.CONFIG_REF_BEARING_COMPASS + " INTEGER,"
                + DBConstants.CONFIG_ASK_SHOW_MANUAL + " INTEGER,"
                + DBConstants.CONFIG_SEND_START + " INTEGER,"
                + DBConstants.CONFIG_WIND_DIR + " FLOAT,"
                + DBConstants.CONFIG_CURRENT_ROUTE + " INTEGER);";
        // The config table gets a single row a few lines below, holding the current selections and
        // flags.
        db.execSQL(statment);


        ContentValues cv = new ContentValues();
        // last_insert_rowid() reports the rowid of the latest insert on this connection; no config
        // or waypoint row has been inserted yet in this method, and whatever value it returns
        // becomes CONFIG_CURRENT_ROUTE.
        Cursor cur = db.rawQuery("select last_insert_rowid();", null);
        cur.getCount();
        // moveToFirst places the cursor on the query's one result row so getInt(0) can read it;
        // the cursor is closed before the next statement.
        cur.moveToFirst();
        int route_id = cur.getInt(0);
        cur.close();

        cv.clear();
        cv.put(DBConstants.CONFIG_CURRENT_ROUTE, route_id);
        cv.put(DBConstants.CONFIG_CURRENT_WAYPOINT, DBConstants.NEW_WAYPOINT);
        cv.put(DBConstants.CONFIG_REF_BEARING_GPS, 0);
        cv.put(DBConstants.CONFIG_REF_BEARING_COMPASS, 0);
        cv.put(DBConstants.CONFIG_WIND_DIR, 0);
        // The starting mode is the regatta status code STATUS_BASIC_ANGLES, 6, not one of the
        // COMPASS_MODE values.
        cv.put(DBConstants.CONFIG_MODE, DBConstants.STATUS_BASIC_ANGLES);
        cv.put(DBConstants.CONFIG_SEND_START,1);
        // SQLite has no boolean type, so both flags are stored as INTEGER and start at 1.
        cv.put(DBConstants.CONFIG_ASK_SHOW_MANUAL,1);
        // This is the only insert into the config table in this class, so a new database holds
        // exactly one config row.
        db.insertOrThrow(DBConstants.TABLE_CONFIG, null, cv);

        // Picture and text are stored as INTEGER values next to the page number and a version.
        statment = "CREATE TABLE " + DBConstants.TABLE_MANUAL +
                " (" + DBConstants._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
                + DBConstants.MANUAL_PICTURE + " INTEGER,"
                + DBConstants.MANUAL_PAGE + " INTEGER,"
                + DBConstants.MANUAL_VERSION + " INTEGER,"
                + DBConstants.MANUAL_TEXT + " INTEGER);";
        db.execSQL(statment);

        // Building the trip table through the shared helper gives fresh installs and upgrades from
        // below version 66 the same definition.
        createTableTrip(db);

        // This must come after the manual table is created, because manual() inserts into it with
        // insertOrThrow.
        manual(db);

        // Before a waypoint row is deleted, every bearing whose BEARING_WAYPOINT equals that row's
        // _ID is deleted; for example, deleting waypoint 7 removes every bearing with
        // bearing_waypoint 7.
        statment = "CREATE TRIGGER cascade_delete_bearing "
                + "BEFORE DELETE ON " + DBConstants.TABLE_WAYPOINT
                + " FOR EACH ROW "
                + "BEGIN "
                // remove bearing related to this waypoint
                + "DELETE from " + DBConstants.TABLE_BEARING
                + " WHERE " + DBConstants.BEARING_WAYPOINT + "= OLD." + DBConstants._ID
                + "; END;";
        db.execSQL(statment);
    }

    /**
     * A plain INTEGER PRIMARY KEY aliases the rowid without AUTOINCREMENT, so SQLite may reuse the
     * largest id after that row is deleted. The statement has no IF NOT EXISTS, so calling this
     * when the table exists throws; onUpgrade calls it only for databases older than version 66.
     */
    void createTableTrip(SQLiteDatabase db){
        String statment = "CREATE TABLE " + DBConstants.TABLE_TRIP + " (" +
                DBConstants._ID + " INTEGER PRIMARY KEY" + " , "
                + DBConstants.TRIP_CURRENT + " INTEGER , "
                + DBConstants.TRIP_NAME +  " TEXT);";
        db.execSQL(statment);
    }

    /**
     * Runs when the stored version is below 66, and its steps add up: a version 63 database gets
     * the start-line column, then the trip columns and trip table; a version 65 database gets only
     * the trip changes. Every upgrade, even from 65, empties and refills the manual. Nothing here
     * deletes config, bearing or waypoint rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if( oldVersion < 64 )
            db.execSQL("ALTER TABLE " + DBConstants.TABLE_WAYPOINT + " ADD COLUMN " + DBConstants.WAYPOINT_START_LINE + " INTEGER DEFAULT 0;");

        if( oldVersion < 66 ) {

            // These columns have no default, so waypoints stored before the upgrade hold NULL in
            // both.
            db.execSQL("ALTER TABLE " + DBConstants.TABLE_WAYPOINT + " ADD COLUMN " + DBConstants.WAYPOINT_TRIP + " INTEGER;");
            db.execSQL("ALTER TABLE " + DBConstants.TABLE_WAYPOINT + " ADD COLUMN " + DBConstants.WAYPOINT_TRIP_POSITION + " INTEGER;");
            createTableTrip(db);
        }

        // The manual is rebuilt, not patched, so any version bump applies new pages and the
        // current appl_type branch; the delete must run first because manual() numbers pages from
        // 1 again, and the old rows would otherwise remain beside the new ones with the same page
        // numbers.
        db.execSQL("DELETE FROM " + DBConstants.TABLE_MANUAL + ";");

        manual(db);
    }
}
