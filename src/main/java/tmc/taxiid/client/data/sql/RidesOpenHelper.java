/*
 * Persists rides in their own SQLite database, keyed by ride id. Each row holds the
 * Java-serialized Ride as a blob, an MD5 hash of selected fields, and copies of the status, pickup
 * date and departure place. The copies allow rows to be filtered and sorted without deserializing
 * them. needsUpdate compares a ride's fresh hash with the stored one to decide between add, update
 * or no action. getRides and getRide rebuild Ride objects from the blob. When the class no longer
 * matches, getRides falls back to the copied columns. onUpgrade either keeps the rows by
 * re-serializing them or drops them, depending on the version pair.
 */
package tmc.taxiid.client.data.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.acra.ErrorReporter;

import tmc.taxiid.client.data.Ride;

/**
 * 
 * General info:
 * The rides in the rides table are stored as blobs (serialized from Ride objects).
 * For fast retrieval of certain results, a few of the Ride members will be stored
 * separately.
 * 
 *
 */
public class RidesOpenHelper extends SQLiteOpenHelper {
	
    public static final int DB_VERSION = 5;
    public static final String DB_NAME = "tidclient_rides.db";
    
    //////////rides table
    private static final String TAG = "RidesOpenHelper";
    
    public static final String DB_RIDES_TABLE_NAME = "rides";
	//some columns for quick reference
    public static final String RIDE_ID = "_id"; //long
    /**
     * Written from a byte array, so SQLite keeps it as a blob despite the TEXT declaration, and
     * needsUpdate reads it back with getBlob.
     */
    public static final String RIDE_HASH = "ride_hash"; //MD5 hash of the Ride object
    public static final String RIDE_OBJ = "ride_pojo"; //blob of the serialized Ride object
    public static final String RIDE_PICKUPTIME = "ride_pickuptime"; //long - pickup time in milliseconds
    public static final String RIDE_STATUS = "ride_status"; //String - status of the Ride object
    public static final String RIDE_DEP_LATITUDE = "ride_dep_latitude";   // double - latitude of the departure coordinates
    public static final String RIDE_DEP_LONGITUDE = "ride_dep_longitude"; // double - longitude of the departure coordinates
    public static final String RIDE_DEP_STREET = "ride_dep_street"; //String - departure street
    public static final String RIDE_DEP_CITY = "ride_dep_city";   // String - departure city
    

	public static final String CALCULATED_DISTANCE = "calculated_distance";
	
	/**
	 * Return codes of needsUpdate: no row, differing hash, more than one row, or matching hash.
	 */
	public static final int NEEDS_NOTHING = 0;
	public static final int NEEDS_ADD = 1;
	public static final int NEEDS_UPDATE = 2;
	public static final int NEEDS_FIX = 3;
    
    /**
     * Create this table with:
     *              ride_hash              (HASH)
     *                         ride_pojo
     *                                    ride_dep_latitude
     *                                                      ride_dep_longitude
     *                         ride_dep_street
     *                                         ride_dep_city
     *                         ride_pickuptime
     */
    public static final String DB_RIDES_TABLE_CREATE = "CREATE TABLE "+DB_RIDES_TABLE_NAME+"("+
            RIDE_ID+" INTEGER PRIMARY KEY, "+
            RIDE_HASH+" TEXT,"+
            RIDE_OBJ+" BLOB,"+
            RIDE_PICKUPTIME+" INTEGER,"+
            RIDE_STATUS+" TEXT,"+
            RIDE_DEP_LATITUDE+" REAL,"+
            RIDE_DEP_LONGITUDE+" REAL,"+
            RIDE_DEP_STREET+" TEXT,"+
            RIDE_DEP_CITY+" TEXT"+
    		")";
    
	/**
	 * Created once by the constructor and reused by every hashRide call.
	 */
	private MessageDigest digest;
    
    public RidesOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        
        // Called here so that digest is set before hashRide, which reads the field directly.
        getDigest();    
    }
    
    /**
     * Lazily creates the MD5 digest. If the algorithm is unavailable, the failure is reported and
     * the field stays null.
     */
    private MessageDigest getDigest(){
        if (digest == null){
            try {
                digest = MessageDigest.getInstance("md5");
            } catch (NoSuchAlgorithmException e) {
            	ErrorReporter.getInstance().handleException(e);
            }
        }
        return digest;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	db.execSQL(DB_RIDES_TABLE_CREATE);
    }

    /**
     * Only exact version pairs are matched. 1 to 2 re-serializes and keeps the rows. 2 to 3
     * deletes the rows but keeps the schema. 1 to 3, and any other upward step such as 4 to 5 or 1
     * to 5, drops and recreates the table with no rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1 && newVersion == 2) {

            // we need to fix the pojo blob
            Cursor cursor = db.query(DB_RIDES_TABLE_NAME, null, null, null, null, null, null);
            // Rides are collected in memory because the table is dropped before they can be
            // written back.
            ArrayList<Ride> rides = new ArrayList<Ride>(cursor.getCount());
            int colIndex = cursor.getColumnIndex(RIDE_OBJ);
            // moveToFirst followed by do/while would read a missing row on an empty table, hence
            // the count check.
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                do {
                    byte[] buf = cursor.getBlob(colIndex);
                    ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                    try {
                        ObjectInputStream in = new ObjectInputStream(bais);
                        // A blob that fails to deserialize is reported and skipped, so that row is
                        // lost once the table is recreated.
                        Ride ride = (Ride) in.readObject();
                        rides.add(ride);
                        in.close();
                    } catch (StreamCorruptedException e) {
                    	ErrorReporter.getInstance().handleException(e);
                    } catch (IOException e) {
                    	ErrorReporter.getInstance().handleException(e);
                    } catch (ClassNotFoundException e) {
                    	ErrorReporter.getInstance().handleException(e);
                    }
                } while (cursor.moveToNext());
            }
            // remove the old table and
            // create it again:
            db.execSQL(String.format("DELETE FROM `%s`", DB_RIDES_TABLE_NAME));
            db.execSQL(String.format("DROP TABLE `%s`", DB_RIDES_TABLE_NAME));
            db.execSQL(DB_RIDES_TABLE_CREATE);
            for (Ride ride : rides) {
                try {
                	// getContentValues re-serializes each ride and recomputes its hash.
                	ContentValues contentValues = getContentValues(ride);
                	db.insert(DB_RIDES_TABLE_NAME, RIDE_HASH, contentValues);
                } catch (IOException e) {
                	ErrorReporter.getInstance().handleException(e);
                }
            }
            // Closed only after the drop and reinsert, because the rides were already read into
            // the list.
            cursor.close();

        } else if (oldVersion == 2 && newVersion == 3) {
        	// remove all rows
        	db.execSQL(String.format("DELETE FROM `%s`", DB_RIDES_TABLE_NAME));
        } else if (oldVersion == 1 && newVersion == 3) {
        	// remove the old table and
        	// create it again:
        	db.execSQL(String.format("DELETE FROM `%s`", DB_RIDES_TABLE_NAME));
        	db.execSQL(String.format("DROP TABLE `%s`", DB_RIDES_TABLE_NAME));
        	db.execSQL(DB_RIDES_TABLE_CREATE);
        } else if (oldVersion < newVersion) {
        	// remove the old table and
        	// create it again:
        	db.execSQL(String.format("DELETE FROM `%s`", DB_RIDES_TABLE_NAME));
        	db.execSQL(String.format("DROP TABLE `%s`", DB_RIDES_TABLE_NAME));
        	db.execSQL(DB_RIDES_TABLE_CREATE);
        }
    }
    
    /**
     * Changes the ride in place, replacing null gpsId, status and clientPickup with "" and a null
     * pickupTime with Date(0). Callers therefore see normalized values afterwards.
     */
    protected byte[] hashRide(Ride r){
    	//check for nulls
    	if (r.gpsId == null) r.gpsId = "";
    	if (r.status == null) r.status = "";
    	if (r.clientPickup == null) r.clientPickup = "";
    	if (r.pickupTime == null) r.pickupTime = new Date(0L);
    	
    	// The fields are concatenated with no separators. For example, id 42, empty gpsId, status
    	// "completed", persons 2, empty clientPickup and no car give "42completed2" followed by
    	// the pickup time's GMT text.
    	String hash = new StringBuilder()
    			.append(r.id).append(r.gpsId).append(r.status)
    			.append(r.persons).append(r.clientPickup)
    			.append(r.pickupTime.toGMTString())
    			.append((r.car != null)? r.car.companyName : "").toString();
    			
        return digest.digest(hash.getBytes());
    }
    
    /**
     * Returns one of the NEEDS_* codes by looking up the stored hash for r.id. Computing the fresh
     * hash also normalizes r's null fields.
     */
    protected int needsUpdate(Ride r){
    	Cursor cursor = getReadableDatabase().query(DB_RIDES_TABLE_NAME, new String[] {RIDE_HASH}, RIDE_ID+"= ?", new String[]{Long.toString(r.id)}, null, null, null);
    	int colIndex = cursor.getColumnIndex(RIDE_HASH);
		boolean needsUpdate;
    	if ( cursor.getCount() == 0 ){
    		cursor.close();
    		return NEEDS_ADD;
    	} else if (cursor.getCount() > 1) {
    		//FIXME How is this possible?
    		cursor.close();
    		return NEEDS_FIX;
    	} else {
    		cursor.moveToFirst();
    		byte[] newHash = hashRide(r);
    		// Compared byte for byte with the new hash, so any change in the hashed fields gives
    		// NEEDS_UPDATE. Changes in other fields give NEEDS_NOTHING.
    		byte[] oldHash = cursor.getBlob(colIndex);
    		needsUpdate = !Arrays.equals(newHash, oldHash);
    		cursor.close();
    		if (needsUpdate) return NEEDS_UPDATE;
    		else return NEEDS_NOTHING;
    	}
    }
    
    /**
     * Equality covers only the hashed fields, and both rides are normalized as a side effect.
     */
    public boolean areRidesEqual(Ride rideA, Ride rideB){
    	byte[] a = hashRide(rideA);
    	byte[] b = hashRide(rideB);
    	return Arrays.equals(a, b);
    }
    
    /**
     * Adds a ride to the db
     * @param ride a Ride object to add
     * @throws IOException 
     */
    public void addRide(Ride ride) throws IOException {
    	// objectify the ride
        ContentValues contentValues = getContentValues(ride);

    	// add or update?
        Cursor c = getWritableDatabase().query(DB_RIDES_TABLE_NAME, new String[] {RIDE_ID}, RIDE_ID+" = ?", new String[]{Long.toString(ride.id)}, null, null, null);
        // RIDE_HASH is passed as the null-column hack, although the values here always include
        // that column.
        if (c.getCount() <= 0) getWritableDatabase().insert(DB_RIDES_TABLE_NAME, RIDE_HASH, contentValues);
        else updateRide(ride, contentValues);
        
        c.close();
	}

	/**
	 * Builds the full row: serialized blob, hash, date, departure coordinates, street, city and
	 * status.
	 */
	private ContentValues getContentValues(Ride ride) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
        ObjectOutputStream out = new ObjectOutputStream(baos);
        // Serialized before hashRide runs below. The blob therefore keeps the original nulls,
        // while the hash and the ride object afterwards hold the normalized values.
        out.writeObject(ride);
		Date dt;
		if (ride.datum != null) dt = ride.datum;
		else dt = ride.pickupTime;
		Long date;
		if (dt == null)
	    	date = (long) -1;
	    else
	    	date = dt.getTime();
	    
		// Same date rule as FavoHelper. For example, datum = null and pickupTime = 1000 ms gives
		// 1000, and both null gives -1, which sorts last in getRides.
		if (date < 0 && ride.pickupTime != null) {
			date = ride.pickupTime.getTime();
		}
        Log.d("LCO", "RidesOpenHelper->getContentvalues date "+date);
        ContentValues contentValues = new ContentValues();
        contentValues.put(RIDE_ID, ride.id);
        // hashRide runs before status is put, so a null status is stored as "" in the column while
        // the blob keeps null.
        contentValues.put(RIDE_HASH, hashRide(ride));
        contentValues.put(RIDE_OBJ, baos.toByteArray());
        contentValues.put(RIDE_PICKUPTIME, date);
        contentValues.put(RIDE_DEP_LATITUDE, ride.latitude);
        contentValues.put(RIDE_DEP_LONGITUDE, ride.longitude);
        contentValues.put(RIDE_DEP_STREET, ride.embark.address);
        contentValues.put(RIDE_DEP_CITY, ride.embark.city);
        contentValues.put(RIDE_STATUS, ride.status);
        return contentValues;
	}
	
	/**
	 * Replaces the row with matching _id and logs the count, which is 0 when the ride was never
	 * stored.
	 */
	public void updateRide(Ride ride, ContentValues values) throws IOException {
        int nrOfRowEffected = getWritableDatabase().update(DB_RIDES_TABLE_NAME, values, RIDE_ID+" = ?", new String[]{Long.toString(ride.id)});
        Log.d(TAG, "nr of row effected: " + String.valueOf(nrOfRowEffected));
	}
	public void updateRide(Ride ride) throws IOException {
    	ContentValues values = getContentValues(ride);
    	updateRide(ride, values);
	}

	/**
	 * Queries the db and returns the refused, completed and cancelled rides
	 * @return a List of {@link Ride} objects, newest pickup time first
	 */
    public ArrayList<Ride> getRides() {
    	// Both spellings of cancelled are matched. Rides whose datum was stored as the date sort
    	// by it, newest first, not by the actual pickup time.
    	Cursor cursor = getReadableDatabase().query(DB_RIDES_TABLE_NAME, null, RIDE_STATUS+" = ? OR "+ RIDE_STATUS+" = ? OR "+ RIDE_STATUS+" = ? OR "+ RIDE_STATUS+" = ?", new String[]{"refused","completed","canceled","cancelled"}, null, null, RIDE_PICKUPTIME+" DESC");
    	ArrayList<Ride> rides = new ArrayList<Ride>(cursor.getCount());
    	int colIndex = cursor.getColumnIndex(RIDE_OBJ);
    	if ( colIndex == -1 ){
    		Log.e(TAG, "colIndex == -1... why??");
    		cursor.close();
    	} else if (cursor.getCount() == 0) {
    		cursor.close();
    	} else {
    		cursor.moveToFirst();
    		do {
    			// Looks the column up again on each row, giving the same index as colIndex.
    			byte[] buf = cursor.getBlob(cursor.getColumnIndex(RIDE_OBJ));
    			ByteArrayInputStream bais = new ByteArrayInputStream(buf);
    			try {
    				try {
    					ObjectInputStream in = new ObjectInputStream(bais);
    					Ride ride = (Ride) in.readObject();    					
    					rides.add(ride);
    					in.close();
    				} catch (InvalidClassException e){
    					//Check if we have enough info in the DB and parse it to a ride
    					//only then this process has a chance to succeed
    					Ride ride = new Ride();
    					// Thrown when the blob was written by an incompatible Ride class. The ride
    					// is rebuilt from the copied columns, and the pickup time comes from the
    					// stored date column.
    					ride.id = cursor.getLong(cursor.getColumnIndex(RIDE_ID));
    					ride.pickupTime = new Date(cursor.getLong(cursor.getColumnIndex(RIDE_PICKUPTIME)));
    					ride.embark.city = cursor.getString(cursor.getColumnIndex(RIDE_DEP_CITY));
    					ride.embark.address = cursor.getString(cursor.getColumnIndex(RIDE_DEP_STREET));
    					ride.embark.latitude = cursor.getDouble(cursor.getColumnIndex(RIDE_DEP_LATITUDE));
    					ride.embark.longitude = cursor.getDouble(cursor.getColumnIndex(RIDE_DEP_LONGITUDE));
    					ride.status = cursor.getString(cursor.getColumnIndex(RIDE_STATUS));
    					// Set only on rides rebuilt from columns, which lets them be told apart
    					// from deserialized ones.
    					ride.persons = -999;
    					//TODO Maybe add more info
    					rides.add(ride);
    				} catch (StreamCorruptedException e) {
    					// Other read failures are reported and the row is left out of the result.
    					ErrorReporter.getInstance().handleException(e);
    				} catch (IOException e) {
    	    			ErrorReporter.getInstance().handleException(e);
    				} catch (ClassNotFoundException e) {
    	    			ErrorReporter.getInstance().handleException(e);
    				}
    			} finally{
    				try {
    					// Runs for every row, whichever path was taken above.
    					bais.close();
    				} catch (IOException e) {
    				}
    			}
    		} while (cursor.moveToNext());
    		cursor.close();
    	}
    	return rides;
    }
    
    /**
     * Returns null when no row exists, the blob column is missing, or deserialization fails.
     */
    public Ride getRide(long id) {
    	String[] columns = {RIDE_ID, RIDE_HASH, RIDE_OBJ, RIDE_PICKUPTIME, RIDE_STATUS};
    	Ride ride = null;
    	Cursor cursor = getReadableDatabase().query(DB_RIDES_TABLE_NAME, columns, RIDE_ID+" = ?", new String[]{Long.toString(id)}, null, null, null);
    	if ( cursor.getCount() == 0 ) {
    		cursor.close();
    		return null;
    	}
    	cursor.moveToFirst();
    	int colIndex = cursor.getColumnIndex(RIDE_OBJ);
    	if ( colIndex == -1){
    		Log.e(TAG, "colIndex == -1... why??");
    		cursor.close();
    		return null;
    	}
		byte[] buf = cursor.getBlob(colIndex);
		ByteArrayInputStream bais = new ByteArrayInputStream(buf);
		try {
			ObjectInputStream in = new ObjectInputStream(bais);
			ride = (Ride) in.readObject();
		} catch (StreamCorruptedException e) {
			ErrorReporter.getInstance().handleException(e);
		} catch (IOException e) {
			ErrorReporter.getInstance().handleException(e);
		} catch (ClassNotFoundException e) {
			ErrorReporter.getInstance().handleException(e);
		}
		// Status is taken from the column rather than the blob. For a ride saved with a null
		// status, this returns "".
		if (ride != null) ride.status = cursor.getString(cursor.getColumnIndex(RIDE_STATUS));
		cursor.close();
    	return ride;
    }

    /**
     * Prints every row of the table through DatabaseUtils.dumpCursor.
     */
    public void dump() {
    	Cursor cursor = getReadableDatabase().query(DB_RIDES_TABLE_NAME, null, null, null, null, null, null);
    	DatabaseUtils.dumpCursor(cursor);
    	cursor.close();
    }

    /**
     * Deletes by the ride's id. A null ride is ignored.
     */
    public void deleteRide(Ride r) {
    	if ( r != null )
    		getWritableDatabase().delete(DB_RIDES_TABLE_NAME, RIDE_ID+" = ?", new String[] {Long.toString(r.id)});
    }

    /**
     * Removes all rows but keeps the table.
     */
    public void clear() {
        getWritableDatabase().delete(DB_RIDES_TABLE_NAME, null, null);
    }


}
