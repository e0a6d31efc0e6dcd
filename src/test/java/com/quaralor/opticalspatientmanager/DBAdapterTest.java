/*
 * Checks DBAdapter directly against the database Robolectric provides: storing, updating and
 * deleting patients and prescriptions, refusing patients without a name or mobile, both wipe
 * methods, and what a failed table creation leaves behind. prescribe fills a prescription with
 * zeros except one float, two fixed numbers, two fixed texts, the patient id and the creation
 * time.
 */
package com.quaralor.opticalspatientmanager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

    private static long prescribe(DBAdapter db, int patientId, float dvOsSph, long createdAt) {
        // Only the first value, the patient id and the time vary between calls; 31, 32 and both
        // texts are fixed.
        return db.insertPrescription(dvOsSph, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 31, 32,
                "rest", "Dr A", patientId, createdAt);
    }

    @Test
    public void patientsAndPrescriptionsAreStoredUpdatedAndDeleted() {
        DBAdapter db = Helpers.openDb();
        int id = (int) db.insertPatient("Anu", 1, 40, "111", "", "", "", "", "", 1000L);
        // The count set here must survive the updateCustomer below.
        db.setPatientPrescriptionCount(id, 2);
        // updateCustomer returns 1 changed row and replaces the age reference with the 2000 passed
        // in.
        assertEquals(1, db.updateCustomer(id, "Anu", "111", "Anita", 41, 1, "999", "", "", "", "", "", 2000L));
        Cursor c = db.getPatientFullInfo(id);
        c.moveToFirst();
        assertEquals("Anita", c.getString(c.getColumnIndex("patient_name")));
        assertEquals(2000L, c.getLong(c.getColumnIndex("patient_age_reference")));
        assertEquals("p_count stays", 2, c.getInt(c.getColumnIndex("p_count")));
        c.close();

        int older = (int) prescribe(db, id, -1.5f, 5000L);
        int newer = (int) prescribe(db, id, 2f, 9000L);
        // This query returns a single column, the time, newest first, so 9000 comes before 5000.
        c = db.getPrescriptionByIdOrderByTime(id);
        assertEquals(1, c.getColumnCount());
        c.moveToFirst();
        assertEquals(9000L, c.getLong(0));
        c.close();

        // Updating with time 0 re-dates the older prescription to now, which puts it after 9000
        // and at the front below.
        assertEquals(1, db.updatePrescription(older, 0.25f, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, "", "", id, 0));
        c = db.getPrescriptionByPatientId(id);
        c.moveToFirst();
        assertEquals("an update with date 0 dates it now", older, c.getInt(c.getColumnIndex("_id")));
        assertEquals(0.25f, c.getFloat(c.getColumnIndex("dv_os_sph")), 0);
        assertTrue(c.getLong(c.getColumnIndex("created_at")) > 9000L);
        c.close();

        // After deleting newer by id and then the patient, only older remains under this patient
        // id.
        assertEquals(1, db.deletePrescriptionById(newer));
        assertEquals(1, db.deletePatientById(id));
        c = db.getPrescriptionByPatientId(id);
        assertEquals("only the patients row goes", 1, c.getCount());
        c.close();
        db.close();
    }

    @Test
    public void aPatientWithoutTheRequiredFieldsIsRefused() {
        DBAdapter db = Helpers.openDb();
        // -1 is the insert result when either name or mobile is null.
        assertEquals(-1, db.insertPatient(null, 0, 30, "111", "", "", "", "", "", 0));
        assertEquals(-1, db.insertPatient("Anu", 0, 30, null, "", "", "", "", "", 0));
        db.close();
    }

    @Test
    public void bothWipesEmptyBothTables() {
        DBAdapter db = Helpers.openDb();
        for (int round = 0; round < 2; round++) {
            int a = (int) db.insertPatient("Anu", 0, 30, "111", "", "", "", "", "", 0);
            db.insertPatient("bob", 0, 30, "222", "", "", "", "", "", 0);
            prescribe(db, a, 1f, 0);
            if (round == 0) {
                // deleteOticalsDb returns 2 for this data; the result of deleteAllData is not
                // checked.
                assertEquals(2, db.deleteOticalsDb());
            } else {
                db.deleteAllData();
            }
            Cursor c = db.getAllPatientNameFullInfo();
            assertEquals(0, c.getCount());
            c.close();
            c = db.getPrescriptionByPatientId(a);
            assertEquals(0, c.getCount());
            c.close();
        }
        db.close();
    }

    @Test
    public void aFailedTableCreationIsNotRecordedAsDone() {
        Context app = RuntimeEnvironment.getApplication();
        SQLiteDatabase file = app.openOrCreateDatabase("opticals.db", Context.MODE_PRIVATE, null);
        // A file at version 0 makes the helper run its table creation on open, and this existing
        // patients table makes that creation fail.
        file.execSQL("CREATE TABLE patients (_id INTEGER PRIMARY KEY)");
        file.close();
        try {
            new DBAdapter(app).open();
            fail("opened without its tables");
        } catch (Exception expected) {
            // CREATE TABLE patients failed
        }
        file = app.openOrCreateDatabase("opticals.db", Context.MODE_PRIVATE, null);
        assertEquals("onCreate runs again at the next open", 0, file.getVersion());
        file.close();
    }
}
