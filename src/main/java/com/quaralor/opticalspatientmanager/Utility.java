/*
 * Static helpers for the patient manager. The prescription-count pair opens its own database
 * adapter, reads the patient's stored count through a cursor, writes back the value plus or minus
 * one, and closes the adapter. The same helpers hold every step of that read and write inside one
 * call. The rest are stateless: external storage checks, fixed lookup tables that turn a lens
 * power or an acuity index into its display text, and an age that is moved forward by the whole
 * years elapsed since a stored timestamp in epoch seconds.
 */
package com.quaralor.opticalspatientmanager;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

/**
 * Holds no state; every method is static, and each database helper creates, opens and closes its
 * own adapter rather than sharing one.
 */
public class Utility {
	/**
	 * Adds one to the patient's stored prescription count by reading the current value and writing
	 * it back increased; for example, a stored count of 3 becomes 4.
	 */
	public static void incrementPrescriptionCount(int patientId, Context context) {
		DBAdapter db = new DBAdapter(context);
        try {
        	db.open();
        } catch (Exception e) {
        	Log.d("OSS", "Unable to open the database");
        }
		// The count must be read before the write below, because the new value is computed from
		// it.
		int pCount = getPrescriptionCount(patientId, db);
		
        // Logs the value before the change, at error level under a different tag from the
        // open-failure message.
        Log.e("OPM", "Prescription count is " + pCount);
		
		setPrescriptionCount(patientId, pCount + 1, db);
		
		// Closed only after the write, since the read and the write both go through this adapter.
		db.close();		
	}
	
	/**
	 * Mirrors the increment but writes the count minus one; there is no lower bound, so a stored
	 * count of 0 is written back as -1.
	 */
	public static void decrementPrescriptionCount(int patientId, Context context) {
        DBAdapter db = new DBAdapter(context);
        try {
        	db.open();
        } catch (Exception e) {
        	// As in the increment, a failed open is only logged and the read and write still run.
        	Log.d("OSS", "Unable to open the database");
        }
        
		int pCount = getPrescriptionCount(patientId, db);
		
        Log.e("OPM", "Prescription count is " + pCount);
        
		setPrescriptionCount(patientId, pCount - 1, db);
		
		// Closed after the write so that the adapter opened at the top is released by the same
		// method.
		db.close();
	}
	
	/**
	 * Takes the first row of the cursor returned for the patient. The result of moveToFirst is not
	 * checked, so the query is expected to return at least one row for that patient id.
	 */
	private static int getPrescriptionCount(int patientId, DBAdapter db) {
		Cursor c = db.getPatientPrescriptionCount(patientId);
		c.moveToFirst();
		// The value is read by column name, so the query must return a column called "p_count";
		// getColumnIndex gives -1 when the column is absent.
		int pCount = c.getInt(c.getColumnIndex("p_count"));
		// The cursor is closed here, before returning, so callers receive a plain int and never
		// hold the cursor.
		c.close();
		return pCount;
	}
	
	/**
	 * Passes the new absolute value straight through to the adapter; the caller has already done
	 * the arithmetic.
	 */
	private static void setPrescriptionCount(int patientId, int pCount, DBAdapter db) {
		db.setPatientPrescriptionCount(patientId, pCount);
	}

	/**
	 * Environment.MEDIA_MOUNTED means read and write access. A read-only mount reports
	 * MEDIA_MOUNTED_READ_ONLY and returns false here.
	 */
	public static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Returns the absolute path of the external storage directory.
	 */
	public static String getSDCardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	/**
	 * Gets the formatted display string for a lens power in 0.25 steps.
	 */
	public static String getFormattedPower(float f) {
		// Maps a power from -25.00 to +25.00 in 0.25 steps to fixed-width text. Values below -9.75
		// or above +9.75 are six characters wide, such as "-10.00" or "+25.00". Values in between
		// get a leading space, so -9.5 becomes " -9.50" and 0.25 becomes " +0.25". Positive values
		// carry an explicit plus sign. Zero becomes the placeholder "   --  " rather than a
		// number.
		String fPower = null; 
		// Exact equality works here because every multiple of 0.25 in this range is exactly
		// representable as a float, and widening it to double for the comparison keeps it exact. A
		// value off the grid, such as 1.3, matches no branch.
		if (f == -25.0) 
			fPower = new String("-25.00");
		else if (f == -24.75) 
			fPower = new String("-24.75");
		else if (f == -24.5) 
			fPower = new String("-24.50");
		else if (f == -24.25) 
			fPower = new String("-24.25");
		else if (f == -24.0F) 
			fPower = new String("-24.00");
		else if (f == -23.75) 
			fPower = new String("-23.75");
		else if (f == -23.5) 
			fPower = new String("-23.50");
		else if (f == -23.25) 
			fPower = new String("-23.25");
		else if (f == -23.0F) 
			fPower = new String("-23.00");
		else if (f == -22.75) 
			fPower = new String("-22.75");
		else if (f == -22.5) 
			fPower = new String("-22.50");
		else if (f == -22.25) 
			fPower = new String("-22.25");
		else if (f == -22.0F) 
			fPower = new String("-22.00");
		else if (f == -21.75) 
			fPower = new String("-21.75");
		else if (f == -21.5) 
			fPower = new String("-21.50");
		else if (f == -21.25) 
			fPower = new String("-21.25");
		else if (f == -21.0F) 
			fPower = new String("-21.00");
		else if (f == -20.75) 
			fPower = new String("-20.75");
		else if (f == -20.5) 
			fPower = new String("-20.50");
		else if (f == -20.25) 
			fPower = new String("-20.25");
		else if (f == -20.0F) 
			fPower = new String("-20.00");
		else if (f == -19.75) 
			fPower = new String("-19.75");
		else if (f == -19.5) 
			fPower = new String("-19.50");
		else if (f == -19.25) 
			fPower = new String("-19.25");
		else if (f == -19.0F) 
			fPower = new String("-19.00");
		else if (f == -18.75) 
			fPower = new String("-18.75");
		else if (f == -18.5) 
			fPower = new String("-18.50");
		else if (f == -18.25) 
			fPower = new String("-18.25");
		else if (f == -18.0F) 
			fPower = new String("-18.00");
		else if (f == -17.75) 
			fPower = new String("-17.75");
		else if (f == -17.5) 
			fPower = new String("-17.50");
		else if (f == -17.25) 
			fPower = new String("-17.25");
		else if (f == -17.0F) 
			fPower = new String("-17.00");
		else if (f == -16.75) 
			fPower = new String("-16.75");
		else if (f == -16.5) 
			fPower = new String("-16.50");
		else if (f == -16.25) 
			fPower = new String("-16.25");
		else if (f == -16.0F) 
			fPower = new String("-16.00");
		else if (f == -15.75) 
			fPower = new String("-15.75");
		else if (f == -15.5) 
			fPower = new String("-15.50");
		else if (f == -15.25) 
			fPower = new String("-15.25");
		else if (f == -15.0F) 
			fPower = new String("-15.00");
		else if (f == -14.75) 
			fPower = new String("-14.75");
		else if (f == -14.5) 
			fPower = new String("-14.50");
		else if (f == -14.25) 
			fPower = new String("-14.25");
		else if (f == -14.0F) 
			fPower = new String("-14.00");
		else if (f == -13.75) 
			fPower = new String("-13.75");
		else if (f == -13.5) 
			fPower = new String("-13.50");
		else if (f == -13.25) 
			fPower = new String("-13.25");
		else if (f == -13.0F) 
			fPower = new String("-13.00");
		else if (f == -12.75) 
			fPower = new String("-12.75");
		else if (f == -12.5) 
			fPower = new String("-12.50");
		else if (f == -12.25) 
			fPower = new String("-12.25");
		else if (f == -12.0F) 
			fPower = new String("-12.00");
		else if (f == -11.75) 
			fPower = new String("-11.75");
		else if (f == -11.5) 
			fPower = new String("-11.50");
		else if (f == -11.25) 
			fPower = new String("-11.25");
		else if (f == -11.0F) 
			fPower = new String("-11.00");
		else if (f == -10.75) 
			fPower = new String("-10.75");
		else if (f == -10.5) 
			fPower = new String("-10.50");
		else if (f == -10.25) 
			fPower = new String("-10.25");
		else if (f == -10.0F) 
			fPower = new String("-10.00");
		else if (f == -9.75) 
			fPower = new String(" -9.75");
		else if (f == -9.5) 
			fPower = new String(" -9.50");
		else if (f == -9.25) 
			fPower = new String(" -9.25");
		else if (f == -9.0F) 
			fPower = new String(" -9.00");
		else if (f == -8.75) 
			fPower = new String(" -8.75");
		else if (f == -8.5) 
			fPower = new String(" -8.50");
		else if (f == -8.25) 
			fPower = new String(" -8.25");
		else if (f == -8.0F) 
			fPower = new String(" -8.00");
		else if (f == -7.75) 
			fPower = new String(" -7.75");
		else if (f == -7.5) 
			fPower = new String(" -7.50");
		else if (f == -7.25) 
			fPower = new String(" -7.25");
		else if (f == -7.0F) 
			fPower = new String(" -7.00");
		else if (f == -6.75) 
			fPower = new String(" -6.75");
		else if (f == -6.5) 
			fPower = new String(" -6.50");
		else if (f == -6.25) 
			fPower = new String(" -6.25");
		else if (f == -6.0F) 
			fPower = new String(" -6.00");
		else if (f == -5.75) 
			fPower = new String(" -5.75");
		else if (f == -5.5) 
			fPower = new String(" -5.50");
		else if (f == -5.25) 
			fPower = new String(" -5.25");
		else if (f == -5.0F) 
			fPower = new String(" -5.00");
		else if (f == -4.75) 
			fPower = new String(" -4.75");
		else if (f == -4.5) 
			fPower = new String(" -4.50");
		else if (f == -4.25) 
			fPower = new String(" -4.25");
		else if (f == -4.0F) 
			fPower = new String(" -4.00");
		else if (f == -3.75) 
			fPower = new String(" -3.75");
		else if (f == -3.5) 
			fPower = new String(" -3.50");
		else if (f == -3.25) 
			fPower = new String(" -3.25");
		else if (f == -3.0F) 
			fPower = new String(" -3.00");
		else if (f == -2.75) 
			fPower = new String(" -2.75");
		else if (f == -2.5) 
			fPower = new String(" -2.50");
		else if (f == -2.25) 
			fPower = new String(" -2.25");
		else if (f == -2.0F) 
			fPower = new String(" -2.00");
		else if (f == -1.75) 
			fPower = new String(" -1.75");
		else if (f == -1.5) 
			fPower = new String(" -1.50");
		else if (f == -1.25) 
			fPower = new String(" -1.25");
		else if (f == -1.0F) 
			fPower = new String(" -1.00");
		else if (f == -0.75) 
			fPower = new String(" -0.75");
		else if (f == -0.5) 
			fPower = new String(" -0.50");
		else if (f == -0.25) 
			fPower = new String(" -0.25");
		else if (f == 0.0F) 
			fPower = new String("   --  ");
		else if (f == 0.25) 
			fPower = new String(" +0.25");
		else if (f == 0.5) 
			fPower = new String(" +0.50");
		else if (f == 0.75) 
			fPower = new String(" +0.75");
		else if (f == 1.0F) 
			fPower = new String(" +1.00");
		else if (f == 1.25) 
			fPower = new String(" +1.25");
		else if (f == 1.5) 
			fPower = new String(" +1.50");
		else if (f == 1.75) 
			fPower = new String(" +1.75");
		else if (f == 2.0F) 
			fPower = new String(" +2.00");
		else if (f == 2.25) 
			fPower = new String(" +2.25");
		else if (f == 2.5) 
			fPower = new String(" +2.50");
		else if (f == 2.75) 
			fPower = new String(" +2.75");
		else if (f == 3.0F) 
			fPower = new String(" +3.00");
		else if (f == 3.25) 
			fPower = new String(" +3.25");
		else if (f == 3.5) 
			fPower = new String(" +3.50");
		else if (f == 3.75) 
			fPower = new String(" +3.75");
		else if (f == 4.0F) 
			fPower = new String(" +4.00");
		else if (f == 4.25) 
			fPower = new String(" +4.25");
		else if (f == 4.5) 
			fPower = new String(" +4.50");
		else if (f == 4.75) 
			fPower = new String(" +4.75");
		else if (f == 5.0F) 
			fPower = new String(" +5.00");
		else if (f == 5.25) 
			fPower = new String(" +5.25");
		else if (f == 5.5) 
			fPower = new String(" +5.50");
		else if (f == 5.75) 
			fPower = new String(" +5.75");
		else if (f == 6.0F) 
			fPower = new String(" +6.00");
		else if (f == 6.25) 
			fPower = new String(" +6.25");
		else if (f == 6.5) 
			fPower = new String(" +6.50");
		else if (f == 6.75) 
			fPower = new String(" +6.75");
		else if (f == 7.0F) 
			fPower = new String(" +7.00");
		else if (f == 7.25) 
			fPower = new String(" +7.25");
		else if (f == 7.5) 
			fPower = new String(" +7.50");
		else if (f == 7.75) 
			fPower = new String(" +7.75");
		else if (f == 8.0F) 
			fPower = new String(" +8.00");
		else if (f == 8.25) 
			fPower = new String(" +8.25");
		else if (f == 8.5) 
			fPower = new String(" +8.50");
		else if (f == 8.75) 
			fPower = new String(" +8.75");
		else if (f == 9.0F) 
			fPower = new String(" +9.00");
		else if (f == 9.25) 
			fPower = new String(" +9.25");
		else if (f == 9.5) 
			fPower = new String(" +9.50");
		else if (f == 9.75) 
			fPower = new String(" +9.75");
		else if (f == 10.0F) 
			fPower = new String("+10.00");
		else if (f == 10.25) 
			fPower = new String("+10.25");
		else if (f == 10.5) 
			fPower = new String("+10.50");
		else if (f == 10.75) 
			fPower = new String("+10.75");
		else if (f == 11.0F) 
			fPower = new String("+11.00");
		else if (f == 11.25) 
			fPower = new String("+11.25");
		else if (f == 11.5) 
			fPower = new String("+11.50");
		else if (f == 11.75) 
			fPower = new String("+11.75");
		else if (f == 12.0F) 
			fPower = new String("+12.00");
		else if (f == 12.25) 
			fPower = new String("+12.25");
		else if (f == 12.5) 
			fPower = new String("+12.50");
		else if (f == 12.75) 
			fPower = new String("+12.75");
		else if (f == 13.0F) 
			fPower = new String("+13.00");
		else if (f == 13.25) 
			fPower = new String("+13.25");
		else if (f == 13.5) 
			fPower = new String("+13.50");
		else if (f == 13.75) 
			fPower = new String("+13.75");
		else if (f == 14.0F) 
			fPower = new String("+14.00");
		else if (f == 14.25) 
			fPower = new String("+14.25");
		else if (f == 14.5) 
			fPower = new String("+14.50");
		else if (f == 14.75) 
			fPower = new String("+14.75");
		else if (f == 15.0F) 
			fPower = new String("+15.00");
		else if (f == 15.25) 
			fPower = new String("+15.25");
		else if (f == 15.5) 
			fPower = new String("+15.50");
		else if (f == 15.75) 
			fPower = new String("+15.75");
		else if (f == 16.0F) 
			fPower = new String("+16.00");
		else if (f == 16.25) 
			fPower = new String("+16.25");
		else if (f == 16.5) 
			fPower = new String("+16.50");
		else if (f == 16.75) 
			fPower = new String("+16.75");
		else if (f == 17.0F) 
			fPower = new String("+17.00");
		else if (f == 17.25) 
			fPower = new String("+17.25");
		else if (f == 17.5) 
			fPower = new String("+17.50");
		else if (f == 17.75) 
			fPower = new String("+17.75");
		else if (f == 18.0F) 
			fPower = new String("+18.00");
		else if (f == 18.25) 
			fPower = new String("+18.25");
		else if (f == 18.5) 
			fPower = new String("+18.50");
		else if (f == 18.75) 
			fPower = new String("+18.75");
		else if (f == 19.0F) 
			fPower = new String("+19.00");
		else if (f == 19.25) 
			fPower = new String("+19.25");
		else if (f == 19.5) 
			fPower = new String("+19.50");
		else if (f == 19.75) 
			fPower = new String("+19.75");
		else if (f == 20.0F) 
			fPower = new String("+20.00");
		else if (f == 20.25) 
			fPower = new String("+20.25");
		else if (f == 20.5) 
			fPower = new String("+20.50");
		else if (f == 20.75) 
			fPower = new String("+20.75");
		else if (f == 21.0F) 
			fPower = new String("+21.00");
		else if (f == 21.25) 
			fPower = new String("+21.25");
		else if (f == 21.5) 
			fPower = new String("+21.50");
		else if (f == 21.75) 
			fPower = new String("+21.75");
		else if (f == 22.0F) 
			fPower = new String("+22.00");
		else if (f == 22.25) 
			fPower = new String("+22.25");
		else if (f == 22.5) 
			fPower = new String("+22.50");
		else if (f == 22.75) 
			fPower = new String("+22.75");
		else if (f == 23.0F) 
			fPower = new String("+23.00");
		else if (f == 23.25) 
			fPower = new String("+23.25");
		else if (f == 23.5) 
			fPower = new String("+23.50");
		else if (f == 23.75) 
			fPower = new String("+23.75");
		else if (f == 24.0F) 
			fPower = new String("+24.00");
		else if (f == 24.25) 
			fPower = new String("+24.25");
		else if (f == 24.5) 
			fPower = new String("+24.50");
		else if (f == 24.75) 
			fPower = new String("+24.75");
		else if (f == 25.0F) 
			fPower = new String("+25.00");	
		// null when the power is not one of the listed steps
		return fPower;
	}

	/**
	 * Maps an index from 0 to 11 to a distance-vision fraction with numerator 6 or lower, in the
	 * order the cases list them; for example, 3 gives "6/18" and 9 gives "3/60".
	 */
	public static String getDvVa(int i) {
		String va;
		switch (i) {
		case 0:
			va = new String("6/6");
			break;

		case 1:
			va = new String("6/9");
			break;

		case 2:
			va = new String("6/12");
			break;

		case 3:
			va = new String("6/18");
			break;

		case 4:
			va = new String("6/24");
			break;

		case 5:
			va = new String("6/36");
			break;

		case 6:
			va = new String("6/60");
			break;

		case 7:
			va = new String("5/60");
			break;

		case 8:
			va = new String("4/60");
			break;

		case 9:
			va = new String("3/60");
			break;

		case 10:
			va = new String("2/60");
			break;

		case 11:
			va = new String("1/60");
			break;

		// Any index outside 0 to 11, including negatives, falls back to "6/6", the same text as
		// index 0, so the caller cannot tell an invalid index from a real 0.
		default:
			va = new String("6/6");
		}
		return va;
	}

	/**
	 * Maps an index from 0 to 5 to a near-vision size label, from "N6" at 0 to "N36" at 5; for
	 * example, 4 gives "N24". Each call also logs the index it received.
	 */
	public static String getNvVa(int i) {
		Log.d("OSS", "getNvVa is " + Integer.toString(i));
		String va;
		switch (i) {
		case 0:
			va = new String("N6");
			break;

		case 1:
			va = new String("N8");
			break;

		case 2:
			va = new String("N10");
			break;

		case 3:
			va = new String("N12");
			break;

		case 4:
			va = new String("N24");
			break;

		case 5:
			va = new String("N36");
			break;

		// Indexes outside 0 to 5 fall back to "N6", the same result as index 0.
		default:
			va = new String("N6");
		}
		return va;
	}

	/**
	 * Moves a stored age forward by the whole years elapsed since lastVisitDate. That value is
	 * compared with the current time divided by 1000, so it is taken as seconds since the Unix
	 * epoch.
	 */
	public static final short calculateAge(short patientAge, long lastVisitDate) {
		// A zero timestamp means no date is recorded, and the stored age is returned unchanged.
		if (lastVisitDate != 0) {
			// seconds elapsed since the reference date, counted in 365-day years
			long delta = (System.currentTimeMillis() / 1000) - lastVisitDate;
			// A year here is a fixed 31,536,000 seconds with no leap days, and integer division
			// drops the remainder. For example, age 30 with a date 78,840,000 seconds ago gives
			// 78,840,000 / 31,536,000 = 2, so the result is 32. For a timestamp in the future,
			// delta is negative and division truncates toward zero, so less than a year ahead adds
			// nothing.
			return (short) (patientAge + (delta / (365 * 24 * 60 * 60)));
		} else {
			return patientAge;
		}
	}
}
