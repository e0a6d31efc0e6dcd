/*
 * Stores patients and their eye prescriptions in an SQLite database with two tables, patients and
 * prescriptions, joined only by the prescriptions.patient_id value. The nested DBHelper creates or
 * upgrades the schema. DBAdapter calls it from open() and keeps the resulting writable database in
 * the shared field db. Every data method uses that field, so open() must run before any of them,
 * or db is null and the call throws a NullPointerException. Read methods return Cursors over the
 * query results, and inserts, updates and deletes return SQLite's row ids or counts unchanged.
 */
package com.quaralor.opticalspatientmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBAdapter {
	
	DBHelper helper;
	SQLiteDatabase db;
	/**
	 * Projections passed to db.query; patientBrief and prescriptionCount include _id so each
	 * returned row keeps its key.
	 */
	String [] patientBrief = {"_id","patient_name","patient_mobile"} ;// containing partial column 
	String [] columnList   = {"patient_name","patient_mobile"};
	String [] prescriptionCount = {"_id","p_count"};
	String [] allColumn    = {"_id","patient_name","patient_gender","patient_age","patient_mobile","patient_mobile_alt","patient_email","patient_notes","patient_address","patient_city","p_count","patient_age_reference"};
	String [] onlyCreatedTime  = {"created_at"} ;
	String [] pCountColumn = {"p_count"};
	String [] allPrescriptionColumn = {"_id","created_at","suggestions","checkedby"};
	
	private Context context;
	
	public DBAdapter(Context ctx)
	{
		this.context = ctx;
		helper  = new DBHelper(context);
	}
	
	/**
	 * getWritableDatabase runs DBHelper.onCreate or onUpgrade on first use when the file is
	 * missing or older, then the database is cached in db; returning this lets callers chain a
	 * query onto open().
	 */
	public DBAdapter open() throws Exception
	{
		db = helper.getWritableDatabase(); // acquiring a reference to our database
		return this;
	}
	
	
	/**
	 * Closing the helper closes the database, but db still holds that closed object, so open() has
	 * to be called again before any further query.
	 */
	public void close()// Close the database
	{
		helper.close();
	}
	
	
	/**
	 * Returns the number of rows removed, 0 or 1 since _id is the primary key; prescriptions
	 * carrying this patient_id are left in place.
	 */
	public int deletePatientById(int patientId){ 
		return	db.delete("patients", "_id="+patientId, null);
	}
	
	/**
	 * Empties prescriptions before patients, but only the count of deleted patients is returned.
	 */
	public int deleteOticalsDb(){ 
		db.delete("prescriptions" , null, null);
		return	db.delete("patients",null, null);
	}
	
	public Cursor  getAllPatientName(){
		// COLLATE NOCASE sorts without regard to case, so "alice" comes before "Bob".
		return db.query("patients", patientBrief , null, null, null, null, "patient_name COLLATE NOCASE ASC");
	}
	
	public Cursor  getAllPatientNameFullInfo(){
		return db.query("patients", allColumn , null, null, null, null, null);
	}
	
	public Cursor getPatientPrescriptionCount(int patientId){
		// Yields at most one row with _id and p_count; an unknown id gives an empty cursor.
		return  db.query("patients", prescriptionCount , "_id = "+patientId, null, null, null, null);
	}

	/**
	 * Overwrites p_count with the given value; returns 0 when no patient has this id.
	 */
	public int  setPatientPrescriptionCount(int patientId ,int prescriptionCount ){
		ContentValues values = new ContentValues() ;
		values.put("p_count", prescriptionCount );
		return db.update("patients", values, "_id = "+patientId, null);
	}
	

	public Cursor getPatientFullInfo(int patientId){
		return  db.query("patients", allColumn , "_id = "+patientId, null, null, null, null);
	}

	/**
	 * Returns the new row id, or -1 from SQLiteDatabase.insert if the row is rejected, for example
	 * when name, gender, age or mobile is null, since those columns are NOT NULL.
	 */
	public long insertPatient(String patientName ,Integer patientGender,Integer patientAge,
			String patientMobile,String patientMobileAlt, String patientEmail,String patientAddress ,
            String patientCity, String patientNotes, long dtAgeRef){
		ContentValues values = new ContentValues() ;
		values.put("patient_name", patientName);
		values.put("patient_gender", patientGender);
		values.put("patient_age", patientAge);
		values.put("patient_mobile", patientMobile);
		values.put("patient_mobile_alt", patientMobileAlt);
		values.put("patient_email", patientEmail);
		values.put("patient_address",patientAddress);
        values.put("patient_city", patientCity);
        values.put("patient_notes", patientNotes);
        // The age reference is kept in seconds, so 12345678 ms becomes 12345; a nonzero dtAgeRef
        // is stored as given and should already be in seconds.
        if(dtAgeRef == 0){
            // 0 means no reference date was given, so the current time (in seconds) is used
            values.put("patient_age_reference", System.currentTimeMillis() / 1000L);
        }else{
            values.put("patient_age_reference", dtAgeRef);
        }
		
		// A new patient starts with p_count 0; inserting prescriptions does not change it.
		values.put("p_count", 0 );
		// Insert a new patient record
		return db.insert("patients",null,values);
	}

	/**
	 * Rewrites every editable patient column for the given id and returns the number of rows
	 * updated; p_count is left as it was.
	 */
	public long updateCustomer(int patientId ,String orginalName ,String originalMobile ,String name ,Integer age ,Integer gender ,
			String mobileno ,String mobileAlt, String email ,String address ,String city , String notes, long dt ){
		ContentValues values = new ContentValues() ;
		values.put("patient_name", name);
		values.put("patient_gender", gender);
		values.put("patient_age", age);
		values.put("patient_mobile", mobileno);
		values.put("patient_mobile_alt", mobileAlt);
		values.put("patient_email", email);
		values.put("patient_address",address);
        values.put("patient_city", city);
        values.put("patient_notes", notes);
        // An update with dt 0 resets the stored age reference to the current time in seconds
        // instead of keeping the old value.
        if(dt == 0){
            // 0 means no reference date was given, so the current time (in seconds) is used
            values.put("patient_age_reference", System.currentTimeMillis() / 1000L);
        }else{
            values.put("patient_age_reference", dt);
        }
		
		return db.update("patients", values , "_id = "+patientId, null);
	}
    /**
     * Replaces all measurement columns, the notes and patient_id of one prescription; returns the
     * number of rows updated, 0 for an unknown id.
     */
    public long updatePrescription(int prescriptionId,float dv_os_sph, float dv_os_cyl, int dv_os_axis, int dv_os_va, 
            float dv_od_sph, float dv_od_cyl, int dv_od_axis, int dv_od_va,
            float nv_os_sph, float nv_os_cyl, int nv_os_axis, int nv_os_va,
            float nv_od_sph, float nv_od_cyl, int nv_od_axis, int nv_od_va,
            int left_ipd, int right_ipd, String suggestions, String checkedby,int patient_id, long createdDate ){

        ContentValues values = new ContentValues() ;
        values.put("dv_os_sph", dv_os_sph);
        values.put("dv_os_cyl",dv_os_cyl);
        values.put("dv_os_axis",dv_os_axis);
        values.put("dv_os_va", dv_os_va);
        values.put("dv_od_sph", dv_od_sph);
        values.put("dv_od_cyl",dv_od_cyl);
        values.put("dv_od_axis",dv_od_axis);
        values.put("dv_od_va", dv_od_va);
        values.put("nv_os_sph", nv_os_sph);
        values.put("nv_os_cyl",nv_os_cyl);
        values.put("nv_os_axis",nv_os_axis);
        values.put("nv_os_va", nv_os_va);
        values.put("nv_od_sph", nv_od_sph);
        values.put("nv_od_cyl",nv_od_cyl);
        values.put("nv_od_axis",nv_od_axis);
        values.put("nv_od_va",nv_od_va );

        values.put("left_ipd", left_ipd);
        values.put("right_ipd", right_ipd);
        values.put("suggestions", suggestions);
        values.put("checkedby", checkedby);

        // created_at is stored in milliseconds, unlike patient_age_reference, which is in seconds.
        if(createdDate == 0){
            // 0 means no creation date was given, so the current time is used
            values.put("created_at", System.currentTimeMillis());
        }else{
            values.put("created_at", createdDate);
        }

        values.put("patient_id", patient_id); 
        return db.update("prescriptions", values , "_id = "+prescriptionId, null);
            
    }    
    /**
     * Returns the new prescription id or -1 on failure; the patient's p_count changes only through
     * setPatientPrescriptionCount.
     */
    public long insertPrescription(float dv_os_sph, float dv_os_cyl, int dv_os_axis, int dv_os_va, 
            float dv_od_sph, float dv_od_cyl, int dv_od_axis, int dv_od_va,
            float nv_os_sph, float nv_os_cyl, int nv_os_axis, int nv_os_va,
            float nv_od_sph, float nv_od_cyl, int nv_od_axis, int nv_od_va,
            int left_ipd, int right_ipd, String suggestions, String checkedby,int patient_id, long createdDate ){
            
        ContentValues values = new ContentValues() ;
        values.put("dv_os_sph", dv_os_sph);
        values.put("dv_os_cyl",dv_os_cyl);
        values.put("dv_os_axis",dv_os_axis);
        values.put("dv_os_va", dv_os_va);
        values.put("dv_od_sph", dv_od_sph);
        values.put("dv_od_cyl",dv_od_cyl);
        values.put("dv_od_axis",dv_od_axis);
        values.put("dv_od_va", dv_od_va);
        values.put("nv_os_sph", nv_os_sph);
        values.put("nv_os_cyl",nv_os_cyl);
        values.put("nv_os_axis",nv_os_axis);
        values.put("nv_os_va", nv_os_va);
        values.put("nv_od_sph", nv_od_sph);
        values.put("nv_od_cyl",nv_od_cyl);
        values.put("nv_od_axis",nv_od_axis);
        values.put("nv_od_va",nv_od_va );

        values.put("left_ipd", left_ipd);
        values.put("right_ipd", right_ipd);
        values.put("suggestions", suggestions);
        values.put("checkedby", checkedby);

        // Same rule as in updatePrescription: 0 stamps the current time in milliseconds.
        if(createdDate == 0){
            // 0 means no creation date was given, so the current time is used
            values.put("created_at", System.currentTimeMillis());
        }else{
            values.put("created_at", createdDate);
        }

        values.put("patient_id", patient_id); 
        return db.insert("prescriptions", null, values);
            
    }
    
    public Cursor getPrescriptionById(int prescriptionId){
        // A null projection returns every column of the prescription.
        return db.query("prescriptions",null,"_id = "+prescriptionId,null,null,null,null);
    }
	
	public Cursor getPrescriptionByIdOrderByTime(int id){
		// Returns only created_at for one patient's prescriptions, largest millisecond value
		// first, so the newest is on the first row.
		return db.query("prescriptions",onlyCreatedTime,"patient_id = "+id, null, null, null, " created_at DESC");
	}

	public int deletePrescriptionById( int prescriptionId) {
		return db.delete("prescriptions", "_id = "+prescriptionId, null);

	}
	
	public Cursor getPrescriptionByPatientId(int patientId){
		// All columns for one patient's prescriptions, newest first.
		return db.query("prescriptions", null, "patient_id = "+patientId, null, null, null,"created_at DESC");
	}
	public void deleteAllData(){
		// Clears both tables with raw SQL and reports no counts, unlike deleteOticalsDb.
		db.execSQL("delete from patients");
		db.execSQL("delete from prescriptions");
	}

	/**
	 * The highest _id in the table, 0 when it has no rows. AUTOINCREMENT gives every later row a
	 * higher one.
	 */
	public long getLastId(String table){
		// The table name is concatenated into the SQL, so only a known table name may be passed;
		// IFNULL turns the NULL that MAX gives on an empty table into 0.
		return DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(_id), 0) FROM " + table, null);
	}

	/**
	 * Deletes the patients and prescriptions whose _id is above the given ones (newer) or up to them.
	 */
	public void deleteRowsByLastId(long lastPatientId, long lastPrescriptionId, boolean newer){
		// Pairs with getLastId: with last ids of 5 and newer true, rows 6 and up are removed and 1
		// to 5 are kept; with newer false, rows 1 to 5 are removed.
		String where = newer ? "_id > ?" : "_id <= ?";
		// The ids are bound as arguments rather than concatenated; each table uses its own last
		// id.
		db.delete("patients", where, new String[]{Long.toString(lastPatientId)});
		db.delete("prescriptions", where, new String[]{Long.toString(lastPrescriptionId)});
	}
	
	/**
	 * SQLiteOpenHelper calls onCreate when the database file has no tables yet and onUpgrade when
	 * its stored version is below DB_VERSION.
	 */
	public static class DBHelper extends SQLiteOpenHelper{
		Context c;
		  public DBHelper(Context ctx) {
			
			// DB_NAME and DB_VERSION are compile-time constants, so they can be used here before
			// their declarations.
			super(ctx, DB_NAME, null, DB_VERSION);
			c = ctx;
		}

		private static final String DB_NAME = "opticals.db" ;
		private static final int DB_VERSION = 4 ;
		
		  @Override
			public void onCreate(SQLiteDatabase db) {
				// A failure here is logged and thrown on, so the helper does not record this version
				// and onCreate runs again at the next open.
				try{
					// AUTOINCREMENT stops deleted _id values from being reused, which keeps the
					// ids recorded through getLastId meaningful for deleteRowsByLastId.
					db.execSQL("CREATE TABLE patients (_id INTEGER PRIMARY KEY AUTOINCREMENT,patient_name VARCHAR(63) NOT NULL,patient_gender BOOLEAN NOT NULL,patient_age SMALLINT NOT NULL,patient_mobile VARCHAR(31) NOT NULL,patient_mobile_alt VARCHAR(31),patient_email VARCHAR(255),patient_address VARCHAR(255),patient_city VARCHAR(63), patient_notes VARCHAR(127), patient_age_reference NUMERIC, p_count SMALLINT);");
					// patient_id has no foreign key, so deleting a patient does not cascade to
					// their prescriptions.
					db.execSQL("CREATE TABLE prescriptions (_id INTEGER PRIMARY KEY AUTOINCREMENT, patient_id INTEGER,dv_os_sph REAL, dv_os_cyl REAL, dv_os_axis INTEGER , dv_os_va INTEGER , dv_od_sph REAL, dv_od_cyl REAL, dv_od_axis INTEGER, dv_od_va INTEGER, nv_os_sph REAL , nv_os_cyl REAL , nv_os_axis INTEGER ,nv_os_va INTEGER  , nv_od_sph REAL , nv_od_cyl REAL , nv_od_axis INTEGER ,nv_od_va INTEGER , left_ipd INTEGER , right_ipd INTEGER , suggestions VARCHAR(127), checkedby VARCHAR(63), created_at NUMERIC ); ");
				}catch(SQLException e){
					Log.d("OSS" , "Failed to create tables patients and prescriptions");	
					throw e;
				}
				Log.d("OSS" ," onCreate of Database") ;
			}
		  
		  @Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			  // Going from version 3 to 4 needs no schema change.
			  if (newVersion == 4 && oldVersion == 3){
				  // nothing to migrate from version 3 to 4
			  }
			  else if (newVersion > oldVersion) {
			        db.execSQL("ALTER TABLE patients ADD COLUMN  patient_mobile_alt VARCHAR(31)");
			        db.execSQL("ALTER TABLE patients ADD COLUMN  patient_notes VARCHAR(127)");
                    db.execSQL("ALTER TABLE patients ADD COLUMN  patient_age_reference NUMERIC");
			  }
		  }
		
	}	
}
