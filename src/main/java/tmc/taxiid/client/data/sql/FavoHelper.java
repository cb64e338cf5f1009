/*
 * Keeps a local SQLite table of favourite pickup places, filled from stored rides and from postal
 * addresses in the device contacts. Each row comes from one source: rows built from a Ride set
 * ride_id and leave contact_id NULL. deleteAllHistory and deleteAllContacts can therefore clear
 * one source without touching the other. getContentValues maps a Ride to columns. addRide and
 * updateFavo write single rides. updateHistory rebuilds every ride-derived row, inside one
 * transaction, from the ended rides that RidesOpenHelper.getRides returns.
 */
package tmc.taxiid.client.data.sql;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import tmc.taxiid.client.data.Ride;

public class FavoHelper extends SQLiteOpenHelper {

	public static final int DB_VERSION = 1;
    public static final String DB_NAME = "tidclient_favo.db";

    private static final String TAG = "FavosOpenHelper";
    public static final String TABLE_NAME = "favo";
	// Column names
	public static final String FAVO_LATITUDE = "favo_latitude";
	public static final String FAVO_LONGITUDE = "favo_longitude";
	public static final String FAVO_STREET = "favo_street";
	public static final String FAVO_HOUSENUMBER = "favo_housenumber";
	public static final String FAVO_CITY = "favo_city";
	public static final String FAVO_COUNTRY = "favo_country";
	public static final String FAVO_LAST_UPDATED = "favo_last_updated";
	/**
	 * Epoch milliseconds taken from the ride's datum, else its pickup time, or -1 when neither is
	 * set.
	 */
	public static final String DATE = "date";
	/**
	 * getContentValues never sets this column, so rows written from rides keep it NULL and survive
	 * deleteAllContacts.
	 */
	public static final String CONTACT_ID = "contact_id";
	public static final String RIDE_ID = "ride_id";
	public static final String CALCULATED_DISTANCE = "calculated_distance";

    public static final String DB_FAVOS_TABLE_CREATE = "CREATE TABLE "+TABLE_NAME+"(_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
            						FAVO_LATITUDE +" REAL, "+
                                	FAVO_LONGITUDE +" REAL, "+
                                	FAVO_STREET +" TEXT, "+
                                	FAVO_HOUSENUMBER +" TEXT,"+
                                	FAVO_CITY +" TEXT, "+
                                	FAVO_COUNTRY +" TEXT,"+
            						FAVO_LAST_UPDATED +" INTEGER, "+
            						CONTACT_ID +" INTEGER, "+
            						RIDE_ID +" INTEGER, "+
									DATE +" INTEGER )";

    /**
     * Static, so each new FavoHelper replaces the context that every instance uses in
     * updateContacts.
     */
    private static Context mContext;
    private RidesOpenHelper ridesHelper;
	
	public FavoHelper(Context context) {		
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
        // A second helper on the rides database, used only by updateHistory as the source of
        // rides.
        ridesHelper = new RidesOpenHelper(context);
	}

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL( DB_FAVOS_TABLE_CREATE);
    }

    /**
     * Does nothing, so raising DB_VERSION would leave the existing table and its rows unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Looks up rows by ride_id rather than _id: no match inserts a new row, and one or more
     * matches are all overwritten through updateFavo. The cursor is only used for its count and is
     * closed afterwards.
     */
    public void addRide(Ride ride) throws IOException {
    	// objectify the ride
        ContentValues contentValues = getContentValues(ride);

    	// add or update?
        Cursor c = getWritableDatabase().query(TABLE_NAME, new String[] {"_id"}, RIDE_ID+" = ?", new String[]{Long.toString(ride.id)}, null, null, null);
        if (c.getCount() <= 0) getWritableDatabase().insert(TABLE_NAME, null, contentValues);
        else updateFavo(ride, contentValues);
        
        c.close();
	}

	/**
	 * The house number, country and contact id are not filled here and stay NULL in new rows.
	 */
	private ContentValues getContentValues(Ride ride) throws IOException {
		Date dt;
		if (ride.datum != null) dt = ride.datum;
		else dt = ride.pickupTime;
		Long date;
		
		if (dt == null)
	    	date = (long) -1;
	    else
	    	date = dt.getTime();
	    
		// Catches a datum before the epoch. For example, datum = -5000 ms with pickupTime = 1000
		// ms gives -5000, which is below zero, so 1000 is stored instead.
		if (date < 0 && ride.pickupTime != null) {
			date = ride.pickupTime.getTime();
		}
		
        ContentValues contentValues = new ContentValues();
        contentValues.put(FAVO_LATITUDE, ride.latitude);
        contentValues.put(FAVO_LONGITUDE, ride.longitude);
        contentValues.put(FAVO_STREET, ride.embark.address);
        contentValues.put(FAVO_CITY, ride.embark.city);
        // Refreshed on every insert or update, even when the ride itself is unchanged.
        contentValues.put(FAVO_LAST_UPDATED, System.currentTimeMillis());
        contentValues.put(DATE, date);
        contentValues.put(RIDE_ID, ride.id);
        return contentValues;
	}
	
	/**
	 * Rides are read before the transaction opens. The delete and all inserts then commit
	 * together, or are rolled back together if any ride fails to convert.
	 */
	public void updateHistory() {
		SQLiteDatabase db = getWritableDatabase();
		ArrayList<Ride> rides = ridesHelper.getRides();
		try {
		    db.beginTransaction();
		    // getWritableDatabase returns the same cached database object, so this delete runs
		    // inside the transaction opened above.
		    deleteAllHistory();
		    for (Ride ride : rides) {
		    	ContentValues values = getContentValues(ride);
		    	db.insert(TABLE_NAME, null, values);
		    }
		    db.setTransactionSuccessful();
		} catch (Exception e) {
		}finally {
		    db.endTransaction();
		}
	}
	
	/**
	 * Clears the contact rows inside a transaction, then reads every structured postal address row
	 * from the contacts provider, logging each row and filling values with placeholder fields.
	 */
	public void updateContacts() {
		ContentResolver cr = mContext.getContentResolver();
		SQLiteDatabase db = getWritableDatabase();
		Cursor c = getContacts(cr);
		try {
		    db.beginTransaction();
		    deleteAllContacts();
		    
		    ContentValues values = new ContentValues(c.getColumnCount());
		    
		    while (c.moveToNext()) {
		    	
		    	DatabaseUtils.dumpCurrentRow(c);
		    	
		    	values.clear();
		        values.put(FAVO_LATITUDE, 0.0);
		        values.put(FAVO_LONGITUDE, 0.0);
		        values.put(FAVO_STREET, "");
		        values.put(FAVO_CITY, "");
		        values.put(FAVO_LAST_UPDATED, System.currentTimeMillis());
		        values.put(CONTACT_ID, 0l);
	
		    }
		    db.setTransactionSuccessful();
		} catch (Exception e) {
		}finally {
		    db.endTransaction();
		    // The cursor is closed only after endTransaction, whether or not the loop threw.
		    if (c != null) c.close();
		}
	}

	/**
	 * Matches on ride_id, so every row copied from that ride is rewritten with the same values.
	 */
	public void updateFavo(Ride ride, ContentValues values) throws IOException {
        int nrOfRowEffected = getWritableDatabase().update(TABLE_NAME, values, RIDE_ID+" = ?", new String[]{Long.toString(ride.id)});
        Log.d(TAG, "nr of row effected: " + String.valueOf(nrOfRowEffected));
	}
	public void updateFavo(Ride ride) throws IOException {
    	ContentValues values = getContentValues(ride);
    	updateFavo(ride, values);
	}

    public void dump() {
    	Cursor cursor = getReadableDatabase().query(TABLE_NAME, null, null, null, null, null, null);
    	DatabaseUtils.dumpCursor(cursor);
    	cursor.close();
    }

    /**
     * Takes the table's own _id row key, not a ride id.
     */
    public void deleteFavo(long id) {
        getWritableDatabase().delete(TABLE_NAME, "_id = ?", new String[] {Long.toString(id)});
    }

    public void deleteAll() {
        getWritableDatabase().delete(TABLE_NAME, null, null);
    }
    
    public void deleteAllHistory() {
        getWritableDatabase().delete(TABLE_NAME, RIDE_ID+" IS NOT NULL", null);
    }
    
    public void deleteAllContacts() {
    	getWritableDatabase().delete(TABLE_NAME, CONTACT_ID+" IS NOT NULL", null);
    }
    
    /**
     * Queries all columns of every postal address row, with no filter or sort order. The caller
     * owns and must close the cursor.
     */
    public Cursor getContacts(ContentResolver cr) {
    return cr.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null, null, null, null);
    }
}
