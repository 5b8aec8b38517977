/*
 * Stores scanned token records in a local SQLite database with a Tokens table and an Admin table,
 * and inserts, reads, updates and deletes Tokens rows keyed by idnumber. Each method gets the
 * database from SQLiteOpenHelper, does one operation and closes it, so no open handle is shared
 * between calls. Rows move in and out as TokenSQLList objects whose fields match the column names.
 * Reads by position depend on the column order fixed in onCreate and in COLUMNS.
 */
package com.rallalix.tom.tokenvalidator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class TokenSQLHelper extends SQLiteOpenHelper {
	/**
	 * Raising this number makes onUpgrade drop both tables and recreate them empty on the next
	 * open, so all stored rows are lost.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "TokenAdminDB";
	private static final String TABLE_TOKENS = "Tokens";
	private static final String TABLE_ADMIN = "Admin";

	private static final String KEY_idnumber = "idnumber";
	private static final String KEY_tokenname = "tokenname";
	private static final String KEY_tokennumber = "tokennumber";
	private static final String KEY_serialnumber = "serialnumber";
	private static final String KEY_scandate = "scandate";
	private static final String KEY_tokencount = "tokencount";
    private static final String KEY_validation = "validation";
    private static final String KEY_admincounts = "admincounts";
    private static final String KEY_approveddate = "approveddate";
    private static final String KEY_usagedates = "usagedates";
    private static final String KEY_dateusage = "dateusage";
    private static final String KEY_firstdateused = "firstdateused";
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
 

    /**
     * The order fixes the indices GetTokenEntry reads: 17 names, with idnumber at 0 through misc10
     * at 16. scandate is left out, so a stored scan date is never loaded back into an entry.
     */
    private static final String[] COLUMNS = {KEY_idnumber,KEY_tokenname,KEY_tokennumber, KEY_serialnumber, KEY_tokencount, KEY_validation, KEY_usagedates, KEY_misc01, KEY_misc02, KEY_misc03, KEY_misc04, KEY_misc05, KEY_misc06, KEY_misc07, KEY_misc08, KEY_misc09, KEY_misc10};
 
    public TokenSQLHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet. idnumber is INTEGER PRIMARY KEY, so it
     * is the unique row key, and every other column is TEXT. In Tokens, scandate sits between
     * tokencount and validation, and that is the order SELECT * returns to getAllTokenIDs and
     * getAllSerialNumbers.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQL statement to create Tokens table
        String CREATE_TOKEN_TABLE = "CREATE TABLE Tokens (idnumber INTEGER PRIMARY KEY, " +
                "tokenname TEXT, " +
                "tokennumber TEXT, " +
                "serialnumber TEXT, " +
                "tokencount TEXT, " +
                "scandate TEXT, " +
                "validation TEXT, " +
                "usagedates TEXT, " +
                "misc01 TEXT, " +
                "misc02 TEXT, " +
                "misc03 TEXT, " +
                "misc04 TEXT, " +
                "misc05 TEXT, " +
                "misc06 TEXT, " +
                "misc07 TEXT, " +
                "misc08 TEXT, " +
                "misc09 TEXT, " +
                "misc10 TEXT)";
        // create Token table
 
        db.execSQL(CREATE_TOKEN_TABLE);

        // SQL statement to create Admin table
        String CREATE_ADMIN_TABLE = "CREATE TABLE Admin (idnumber INTEGER PRIMARY KEY, " +
                "tokenname TEXT, " +
                "tokennumber TEXT, " +
                "serialnumber TEXT, " +
                "admincounts TEXT, " +
                "approveddate TEXT, " +
                "firstdateused TEXT, " +
                "dateusage TEXT, " +
                "tokensprocessed TEXT, " +                
                "misc01 TEXT, " +
                "misc02 TEXT, " +
                "misc03 TEXT, " +
                "misc04 TEXT, " +
                "misc05 TEXT, " +
                "misc06 TEXT, " +
                "misc07 TEXT, " +
                "misc08 TEXT, " +
                "misc09 TEXT, " +
                "misc10 TEXT)";
        // create Admin table
 
        db.execSQL(CREATE_ADMIN_TABLE);
            
    }
 
    /**
     * A version change discards both tables and their data instead of migrating them, then
     * rebuilds the schema through onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older tables if existed
        db.execSQL("DROP TABLE IF EXISTS Tokens");
        db.execSQL("DROP TABLE IF EXISTS Admin");
 
        // create fresh tables
        this.onCreate(db);
    }
 
	/**
	 * Writes every field of entry, scandate included, as a new row keyed by the caller's idnumber.
	 */
	public	void	addTokenEntry(TokenSQLList	entry){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("idnumber", entry.idnumber);
		values.put("tokenname", entry.tokenname);
		values.put("tokennumber", entry.tokennumber);
		values.put("serialnumber", entry.serialnumber);
		values.put("tokencount", entry.tokencount);
		values.put("scandate", entry.scandate);
		values.put("validation", entry.validation);
		values.put("usagedates", entry.usagedates);
		values.put("misc01", entry.misc01);
		values.put("misc02", entry.misc02);
		values.put("misc03", entry.misc03);
		values.put("misc04", entry.misc04);
		values.put("misc05", entry.misc05);
		values.put("misc06", entry.misc06);
		values.put("misc07", entry.misc07);
		values.put("misc08", entry.misc08);
		values.put("misc09", entry.misc09);
		values.put("misc10", entry.misc10);
		
        // If idnumber is already in the table, the primary key rejects the row.
        // SQLiteDatabase.insert reports this by returning -1 instead of throwing, and that result
        // is not checked, so the existing row stays unchanged.
        db.insert(TABLE_TOKENS, // table
                null, //nullColumnHack
                values);
        db.close(); // Closing database connection
	}

	/**
	 * Finds the row whose idnumber equals entry.idnumber, copies its columns into that same object
	 * and returns it. When no row matches, the fields keep their prior values. scandate is never
	 * overwritten, because COLUMNS omits it.
	 */
	public	TokenSQLList	GetTokenEntry(TokenSQLList	entry){
		SQLiteDatabase db = this.getReadableDatabase();
		// Build query
        Cursor cursor = db.query(TABLE_TOKENS, // a. table
        COLUMNS, // b. column names
        "idnumber = ?", // c. selections 
        new String[] { String.valueOf(entry.idnumber) }, // d. selections args
        null, // e. group by
        null, // f. having
        null, // g. order by
        null); // h. limit
        if (cursor != null) {
        	if (cursor.getCount()>0)
        		if  (cursor.moveToFirst())
        			if (cursor.getColumnCount()>15) {
            			// Only 17 COLUMNS are requested, so the column count check passes and
            			// indices 0 to 16 are valid.
            			entry.idnumber = cursor.getInt(0);
            			entry.tokenname 	= cursor.getString(1);
            			entry.tokennumber 	= cursor.getString(2); 
            			entry.serialnumber 	= cursor.getString(3);
            			entry.tokencount 	= cursor.getString(4);
            			entry.validation 	= cursor.getString(5);
            			entry.usagedates 	= cursor.getString(6);
            			entry.misc01 		= cursor.getString(7);
            			entry.misc02 		= cursor.getString(8);
            			entry.misc03 		= cursor.getString(9);
            			entry.misc04 		= cursor.getString(10);
            			entry.misc05 		= cursor.getString(11);
            			entry.misc06 		= cursor.getString(12);
            			entry.misc07 		= cursor.getString(13);
            			entry.misc08 		= cursor.getString(14);
            			entry.misc09 		= cursor.getString(15);
            			entry.misc10 		= cursor.getString(16);
        			}
        	cursor.close();
        }
		db.close();
 
		return entry;
	}

	/**
	 * Returns ids of rows that have a tokenname. Rows whose tokenname is null are deleted once
	 * the cursor has walked the table.
	 */
	public	ArrayList<Integer>	getAllTokenIDs()
	{
		ArrayList<Integer>	rlist = new ArrayList<Integer>();
		ArrayList<Integer>	namelesslist = new ArrayList<Integer>();
		SQLiteDatabase db = this.getWritableDatabase();
		
        // SELECT * returns columns in table order, so index 0 is idnumber and index 1 is
        // tokenname.
        String query = "SELECT  * FROM " + TABLE_TOKENS;
        Cursor cursor = db.rawQuery(query, null);
        if  (cursor.moveToFirst())
        {
        	do {
        		String tname = cursor.getString(1);
        		if (tname == null) {
        			// delete entries with no name
        			namelesslist.add(cursor.getInt(0));
        		} else rlist.add(cursor.getInt(0));
        	} while (cursor.moveToNext());
        }
        
        cursor.close();
		db.close();
		// Deletion waits until the cursor and handle are closed, because deleteTokens opens and
		// closes the database itself for each id. For example, rows 3 (named), 7 (null name) and 9
		// (named) return [3, 9], and row 7 is deleted here.
		for (int idnumber : namelesslist) deleteTokens(idnumber);
		
		return rlist;
	}

	/**
	 * Returns the serialnumber of every Tokens row in query order, with no ORDER BY. Duplicates
	 * are kept, and rows with no serial give null. An empty table gives an empty list, since
	 * moveToFirst fails and the loop never runs.
	 */
	public	ArrayList<String>	getAllSerialNumbers()
	{
		ArrayList<String>	rlist = new ArrayList<String>();
		SQLiteDatabase db = this.getWritableDatabase();		
        String query = "SELECT  * FROM " + TABLE_TOKENS;
        Cursor cursor = db.rawQuery(query, null);
        if  (cursor.moveToFirst())
        {
        	do {
        		rlist.add(cursor.getString(3));
        	} while (cursor.moveToNext());
        }        
        cursor.close();
		db.close();		
		return rlist;
	}
    
	/**
	 * Overwrites every column of the row matching entry.idnumber except scandate, which keeps its
	 * stored value because it is not put into values. Null fields in entry are written as NULL.
	 */
	public	int	updateToken(TokenSQLList entry){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("idnumber", entry.idnumber);
		values.put("tokenname", entry.tokenname); 
		values.put("tokennumber", entry.tokennumber); 
		values.put("serialnumber", entry.serialnumber); 
		values.put("tokencount", entry.tokencount);
		values.put("validation", entry.validation); 
		values.put("usagedates", entry.usagedates); 
		values.put("misc01", entry.misc01); 
		values.put("misc02", entry.misc02); 
		values.put("misc03", entry.misc03); 
		values.put("misc04", entry.misc04); 
		values.put("misc05", entry.misc05); 
		values.put("misc06", entry.misc06); 
		values.put("misc07", entry.misc07); 
		values.put("misc08", entry.misc08); 
		values.put("misc09", entry.misc09); 
		values.put("misc10", entry.misc10);
        
		// 3. updating row
        int i = db.update(TABLE_TOKENS, //table
                values, // column/value
                KEY_idnumber+" = ?", // selections
                new String[] { String.valueOf(entry.idnumber) }); //selection arg
 
        // 4. close
        db.close();
 
        // Because idnumber is unique, i is 1 when the row exists and 0 when it does not.
        return i;
	}
 
	/**
	 * An id that has no row deletes nothing and raises no error.
	 */
	public	void	deleteTokens(int	table_idnumber){
		SQLiteDatabase db = this.getWritableDatabase();
		
        db.delete(TABLE_TOKENS, //table name
        KEY_idnumber + " = ?",  // selections
        new String[] { String.valueOf(table_idnumber) }); //selections args
        
        // 3. close
        db.close();
	}
}
