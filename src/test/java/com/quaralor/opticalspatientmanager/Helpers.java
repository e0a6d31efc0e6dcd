/*
 * Shared test helpers that open the app's database, insert a patient directly and a prescription
 * through the real AddPrescription form, pick and read spinner values by their displayed text, lay
 * out RecyclerView rows so they can be read and clicked, and pull the next intent Robolectric
 * recorded as started. addPatient closes the adapter it opens, while callers of openDb must close
 * theirs.
 */
package com.quaralor.opticalspatientmanager;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Data and screen helpers that the tests share. */
final class Helpers {

    /**
     * Any failure to open is rethrown as an AssertionError, so a broken database fails the calling
     * test and no caller has to declare checked exceptions.
     */
    static DBAdapter openDb() {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
        try {
            db.open();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return db;
    }

    /** A patient as the restore path adds one: age 30 now, male. */
    static int addPatient(String name, String mobile, String email) {
        DBAdapter db = openDb();
        long id = db.insertPatient(name, 0, 30, mobile, "", email, "", "", "", 0);
        db.close();
        // The row id comes back as a long and is narrowed to int because the screens are given
        // patient ids as int extras under "id".
        return (int) id;
    }

    /** Fills the prescription form of AddPrescription for the patient, by spinner text, and adds it. */
    static void addPrescription(int patientId, String dvOdSph, String dvOsCyl, String leftIpd, String suggestions) {
        AddPrescription form = Robolectric.buildActivity(AddPrescription.class,
                new Intent().putExtra("id", patientId)).setup().get();
        select(form, R.id.id_dv_od_sph, dvOdSph);
        select(form, R.id.id_dv_os_cyl, dvOsCyl);
        select(form, R.id.id_left_ipd, leftIpd);
        ((TextView) form.findViewById(R.id.idRemarks)).setText(suggestions);
        // Saving goes through the activity's own Add menu handler, so its validation applies; the
        // helper does not check that the save succeeded.
        shadowOf(form).clickMenuItem(R.id.idAdd);
    }

    static void select(Activity a, int spinnerId, String text) {
        Spinner s = (Spinner) a.findViewById(spinnerId);
        for (int i = 0; i < s.getCount(); i++) {
            // Matches by equals on the adapter item, so the text must be written exactly as the
            // spinner lists it, e.g. "+1.00".
            if (s.getItemAtPosition(i).equals(text)) {
                s.setSelection(i);
                return;
            }
        }
        // A value the spinner does not offer fails the test instead of leaving the default
        // selected.
        throw new AssertionError("no " + text);
    }

    static String selected(Activity a, int spinnerId) {
        return (String) ((Spinner) a.findViewById(spinnerId)).getSelectedItem();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static View row(RecyclerView list, int position) {
        // View holders exist only after measure and layout, and the fixed 480 by 2000 area bounds
        // how many rows get bound; a position outside it gives a null holder here.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static Intent nextStarted() {
        // Each recorded start is handed out once, so successive calls walk the queue and return
        // null when it is empty, which tests use to prove nothing else started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
