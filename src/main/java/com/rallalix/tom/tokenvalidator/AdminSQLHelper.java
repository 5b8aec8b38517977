package com.rallalix.tom.tokenvalidator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Owns the "TokenAdminDB" SQLite file with two tables, Tokens and Admin. Each public method opens
 * its own database handle and closes it again before returning.
 */
public class AdminSQLHelper extends SQLiteOpenHelper {

    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 2;
    /**
     * This is the file name on the device. Changing it makes the app open a new empty database
     * instead of the existing one.
     */
    private static final String DATABASE_NAME = "TokenAdminDB";
    // Database table name
    private static final String TABLE_TOKENS = "Tokens";
    /**
     * Admin rows hold per-token usage fields (admincounts, approveddate, firstdateused, dateusage,
     * tokensprocessed). Tokens rows use a different set in that same position.
     */
    private static final String TABLE_ADMIN = "Admin";

    // Column names
    private static final String KEY_idnumber = "idnumber";
    private static final String KEY_tokenname = "tokenname";
    private static final String KEY_tokennumber = "tokennumber";
    private static final String KEY_serialnumber = "serialnumber";
    private static final String KEY_admincounts = "admincounts";
    private static final String KEY_approveddate = "approveddate";
    private static final String KEY_firstdateused = "firstdateused";
    private static final String KEY_dateusage = "dateusage";
    private static final String KEY_tokensprocessed = "tokensprocessed";
    private static final String KEY_misc01 = "misc01";
    private static final String KEY_misc02 = "misc02";
    private static final String KEY_misc03 = "misc03";
    private static final String KEY_misc04 = "misc04";
    private static final String KEY_misc05 = "misc05";
    private static final String KEY_misc06 = "misc06";
    private static final String KEY_misc07 = "misc07";
    private static final String KEY_misc08 = "misc08";
    private static final String KEY_misc09 = "misc09";
    private static final String KEY_misc10 = "misc10";

    // Other column names
    private static final String KEY_tokencount = "tokencount";
    /**
     * These four columns exist only in the Tokens table. They are not in COLUMNS and are never
     * written by the insert or update in this class.
     */
    private static final String KEY_scandate = "scandate";
    private static final String KEY_validation = "validation";
    private static final String KEY_usagedates = "usagedates";

    /**
     * This is the projection for Admin queries, in the Admin table's column order. GetAdminEntry
     * reads the cursor by position, so reordering this array changes which field each index
     * returns.
     */
    private static final String[] COLUMNS = {KEY_idnumber,
            KEY_tokenname,
            KEY_tokennumber,
            KEY_serialnumber,
            KEY_admincounts,
            KEY_approveddate,
            KEY_firstdateused,
            KEY_dateusage,
            KEY_tokensprocessed,
            KEY_misc01,
            KEY_misc02,
            KEY_misc03,
            KEY_misc04,
            KEY_misc05,
            KEY_misc06,
            KEY_misc07,
            KEY_misc08,
            KEY_misc09,
            KEY_misc10};

    /**
     * No CursorFactory is passed, so the default cursor is used. DATABASE_VERSION decides whether
     * onCreate or onUpgrade runs when the file is opened.
     */
    public AdminSQLHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet. idnumber is INTEGER PRIMARY KEY, so
     * SQLite uses it as the rowid and it must be unique. Every other column is TEXT, so counts and
     * dates are stored as strings.
     */
    public void onCreate(SQLiteDatabase db) {
        // SQL statements to create the token and admin tables
        String CREATE_TOKEN_TABLE = "CREATE TABLE " + TABLE_TOKENS + " ( " + KEY_idnumber +
                " INTEGER PRIMARY KEY, " + KEY_tokenname +
                " TEXT, " + KEY_tokennumber +
                " TEXT, " + KEY_serialnumber +
                " TEXT, " + KEY_tokencount +
                " TEXT, " + KEY_scandate +
                " TEXT, " + KEY_validation +
                " TEXT, " + KEY_usagedates +
                " TEXT, " + KEY_misc01 +
                " TEXT, " + KEY_misc02 +
                " TEXT, " + KEY_misc03 +
                " TEXT, " + KEY_misc04 +
                " TEXT, " + KEY_misc05 +
                " TEXT, " + KEY_misc06 +
                " TEXT, " + KEY_misc07 +
                " TEXT, " + KEY_misc08 +
                " TEXT, " + KEY_misc09 +
                " TEXT, " + KEY_misc10 + " TEXT )";

        // Same shape as the token table, except for the five usage columns after serialnumber.
        String CREATE_ADMIN_TABLE = "CREATE TABLE " + TABLE_ADMIN + " ( " + KEY_idnumber +
                " INTEGER PRIMARY KEY, " + KEY_tokenname +
                " TEXT, " + KEY_tokennumber +
                " TEXT, " + KEY_serialnumber +
                " TEXT, " + KEY_admincounts +
                " TEXT, " + KEY_approveddate +
                " TEXT, " + KEY_firstdateused +
                " TEXT, " + KEY_dateusage +
                " TEXT, " + KEY_tokensprocessed +
                " TEXT, " + KEY_misc01 +
                " TEXT, " + KEY_misc02 +
                " TEXT, " + KEY_misc03 +
                " TEXT, " + KEY_misc04 +
                " TEXT, " + KEY_misc05 +
                " TEXT, " + KEY_misc06 +
                " TEXT, " + KEY_misc07 +
                " TEXT, " + KEY_misc08 +
                " TEXT, " + KEY_misc09 +
                " TEXT, " + KEY_misc10 + " TEXT )";

        // create token table
        db.execSQL(CREATE_TOKEN_TABLE);
        // create admin table
        db.execSQL(CREATE_ADMIN_TABLE);
    }

    /**
     * Called when DATABASE_VERSION is raised. Both tables are dropped and recreated, so every
     * stored admin and token row is lost; no data is carried over.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Neither table references the other, so the drop order does not matter.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ADMIN);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TOKENS);

        // create fresh tables
        onCreate(db);
    }

    /**
     * Inserts one Admin row using the caller's idnumber rather than an auto-assigned one.
     * SQLiteDatabase.insert returns -1 on a duplicate idnumber instead of throwing, and that
     * result is not checked here, so the existing row stays as it was. getNextID gives an id not
     * yet in the list.
     */
    public void addAdminEntry(AdminSQLList adminentry){
        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();
        // A null String field is stored as SQL NULL.
        values.put(KEY_idnumber,adminentry.idnumber); // get id number
        values.put(KEY_tokenname, adminentry.tokenname); // get tokenname
        values.put(KEY_tokennumber, adminentry.tokennumber); // get tokennumber
        values.put(KEY_serialnumber, adminentry.serialnumber); // get serial number
        values.put(KEY_admincounts,adminentry.admincounts);     // counter information
        values.put(KEY_approveddate, adminentry.approveddate); // approved date
        values.put(KEY_firstdateused, adminentry.firstdateused); // date when the token was first used
        values.put(KEY_dateusage, adminentry.dateusage); // date/time last used
        values.put(KEY_tokensprocessed, adminentry.tokensprocessed); // tokens processed
        values.put(KEY_misc01, adminentry.misc01);
        values.put(KEY_misc02, adminentry.misc02);
        values.put(KEY_misc03, adminentry.misc03);
        values.put(KEY_misc04, adminentry.misc04);
        values.put(KEY_misc05, adminentry.misc05);
        values.put(KEY_misc06, adminentry.misc06);
        values.put(KEY_misc07, adminentry.misc07);
        values.put(KEY_misc08, adminentry.misc08);
        values.put(KEY_misc09, adminentry.misc09);
        values.put(KEY_misc10, adminentry.misc10);

        // 3. insert
        db.insert(TABLE_ADMIN, // table
                null, //nullColumnHack
                values); // key/value -> keys = column names/ values = column values

        // 4. close
        db.close();
    }

    /**
     * Fills in and returns the same object that was passed in. Only idnumber is read on entry. If
     * no row matches, the object comes back unchanged.
     */
    public AdminSQLList GetAdminEntry(AdminSQLList retentry) {

        // 1. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();

        // 2. build query
        Cursor cursor =
                db.query(TABLE_ADMIN, // a. table
                        COLUMNS, // b. column names
                        " idnumber = ?", // c. selections
                        new String[]{String.valueOf(retentry.idnumber)}, // d. selections args
                        null, // e. group by
                        null, // f. having
                        null, // g. order by
                        null); // h. limit

        // 3. if we got results get the first one
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst() && cursor.getColumnCount() > 16) {
            retentry.idnumber = cursor.getInt(0); // id number
            retentry.tokenname = cursor.getString(1); // token name
            retentry.tokennumber = cursor.getString(2); // token number
            retentry.serialnumber = cursor.getString(3); // serial numebr
            retentry.admincounts = cursor.getString(4);  // admin counts
            retentry.approveddate = cursor.getString(5); // approved date
            retentry.firstdateused = cursor.getString(6); // date when the token was first used
            retentry.dateusage = cursor.getString(7); // date/time last used
            retentry.tokensprocessed = cursor.getString(8); // tokens processed
            retentry.misc01 = cursor.getString(9);
            retentry.misc02 = cursor.getString(10);
            retentry.misc03 = cursor.getString(11);
            retentry.misc04 = cursor.getString(12);
            retentry.misc05 = cursor.getString(13);
            retentry.misc06 = cursor.getString(14);
            retentry.misc07 = cursor.getString(15);
            retentry.misc08 = cursor.getString(16);
            retentry.misc09 = cursor.getString(17);
            retentry.misc10 = cursor.getString(18);
        }
        if (cursor != null) {
            cursor.close();
        }

        // 5. close
        db.close();

        return retentry;
    }

    /**
     * Returns idnumber (column 0 of SELECT *) for each row in the order the cursor returns them.
     * Rows whose tokenname (column 1) is null are left out of the list.
     */
    public ArrayList<Integer> getAllAdminIDs() {
        ArrayList<Integer> idnumberlist = new ArrayList<Integer>();
        ArrayList<Integer> namelesslist = new ArrayList<Integer>();
        String selectQuery = "SELECT  * FROM " + TABLE_ADMIN;

        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                if (cursor.getString(1) == null) {
                    namelesslist.add(cursor.getInt(0));
                } else {
                    idnumberlist.add(cursor.getInt(0));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        for (int idnumber : namelesslist) {
            this.deleteAdmin(idnumber);
        }

        return idnumberlist;
    }

    /**
     * Returns serialnumber (column 3) of every Admin row in cursor order. Rows with a null
     * tokenname or a null serial are included, so the size can differ from getAllAdminIDs.
     */
    public ArrayList<String> getAllSerialNumbers() {
        ArrayList<String> serialnumberlist = new ArrayList<String>();
        String selectQuery = "SELECT  * FROM " + TABLE_ADMIN;

        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                serialnumberlist.add(cursor.getString(3));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return serialnumberlist;
    }

    // return the number of entries found - should be a maximum of one
    public int updateAdmin(AdminSQLList unupentry) {

        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();
        // Every listed column is rewritten, so any field left null in unupentry becomes NULL in
        // the row. The row is matched on the same idnumber it is set to, so the key does not
        // change.
        values.put(KEY_idnumber,unupentry.idnumber); // get id number
        values.put(KEY_tokenname, unupentry.tokenname); // get tokenname
        values.put(KEY_tokennumber, unupentry.tokennumber); // get tokennumber
        values.put(KEY_serialnumber, unupentry.serialnumber); // get serial number
        values.put(KEY_admincounts, unupentry.admincounts);  // admin counts
        values.put(KEY_firstdateused,unupentry.firstdateused); // date when the token was first used
        values.put(KEY_dateusage, unupentry.dateusage); // date/time last used
        values.put(KEY_tokensprocessed, unupentry.tokensprocessed); // tokens processed
        values.put(KEY_misc01, unupentry.misc01);
        values.put(KEY_misc02, unupentry.misc02);
        values.put(KEY_misc03, unupentry.misc03);
        values.put(KEY_misc04, unupentry.misc04);
        values.put(KEY_misc05, unupentry.misc05);
        values.put(KEY_misc06, unupentry.misc06);
        values.put(KEY_misc07, unupentry.misc07);
        values.put(KEY_misc08, unupentry.misc08);
        values.put(KEY_misc09, unupentry.misc09);
        values.put(KEY_misc10, unupentry.misc10);

        // 3. updating row
        int i = db.update(TABLE_ADMIN, //table
                values, // column/value
                KEY_idnumber + " = ?", // selections
                new String[]{String.valueOf(unupentry.idnumber)}); //selection args

        // 4. close
        db.close();

        // Zero when no row has this idnumber.
        return i;

    }

    // Deleting single admin entry
    public void deleteAdmin(int unupentry) {
        // unupentry is an idnumber column value, not a list position. Deleting an id that is not
        // present changes nothing.
        int idnum = unupentry;
        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. delete
        db.delete(TABLE_ADMIN,
                KEY_idnumber + " = ?",
                new String[]{String.valueOf(idnum)});

        // 3. close
        db.close();
    }

}
