/*
 * Drives EditPatient through its menu under Robolectric: adding with validation, editing a patient
 * opened from its profile, and deleting after confirmation. Small helpers type into a field, read
 * a field's error and count patients through DBAdapter. profileOfAgedPatient stores a patient
 * whose age was recorded two years back, so the shown age has moved on. editFromProfile clicks the
 * profile's Edit item and returns the intent that builds the form.
 */
package com.quaralor.opticalspatientmanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.quaralor.opticalspatientmanager.Helpers.nextStarted;
import static com.quaralor.opticalspatientmanager.Helpers.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditPatientTest {

    private static void type(EditPatient form, int wrapperId, String value) {
        ((TextInputLayout) form.findViewById(wrapperId)).getEditText().setText(value);
    }

    private static CharSequence error(EditPatient form, int wrapperId) {
        return ((TextInputLayout) form.findViewById(wrapperId)).getError();
    }

    /**
     * One getAllPatientName row per patient.
     */
    private static int patientCount() {
        DBAdapter db = Helpers.openDb();
        Cursor c = db.getAllPatientName();
        int n = c.getCount();
        c.close();
        db.close();
        return n;
    }

    @Test
    public void addingChecksTheFieldsThenSavesANewPatient() {
        EditPatient form = Robolectric.buildActivity(EditPatient.class).setup().get();
        // A new form has no patient to delete, so Delete must be hidden.
        assertFalse(((Toolbar) form.findViewById(R.id.toolbar)).getMenu().findItem(R.id.idDelete).isVisible());

        type(form, R.id.ageWrapper, "40");
        type(form, R.id.mobileWrapper, "12345");
        // Name is still empty, so the save stops at "Required" and writes nothing.
        shadowOf(form).clickMenuItem(R.id.idSave);
        assertEquals("Required", error(form, R.id.nameWrapper));
        assertEquals(0, patientCount());

        type(form, R.id.nameWrapper, "Anu");
        type(form, R.id.cityWrapper, "Pune;");
        // Name now passes and its old error is cleared; the ';' in city is the next fault, and the
        // form stays open.
        shadowOf(form).clickMenuItem(R.id.idSave);
        assertNull(error(form, R.id.nameWrapper));
        assertEquals("Semicolon (;) not allowed in any fields !!!", error(form, R.id.cityWrapper));
        assertEquals(0, patientCount());
        assertFalse(form.isFinishing());

        type(form, R.id.cityWrapper, "Pune");
        form.findViewById(R.id.idFemale).performClick();
        shadowOf(form).clickMenuItem(R.id.idSave);
        // A valid save finishes the form.
        assertTrue(form.isFinishing());

        // A freshly set-up MainActivity loads the list in onResume and shows the new name in row
        // 0.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        assertEquals("Anu", text(Helpers.row(list, 0), R.id.idPatientName));
        DBAdapter db = Helpers.openDb();
        Cursor c = db.getAllPatientNameFullInfo();
        c.moveToFirst();
        assertEquals(1, c.getInt(c.getColumnIndex("patient_gender")));
        assertEquals(40, c.getInt(c.getColumnIndex("patient_age")));
        assertEquals("Pune", c.getString(c.getColumnIndex("patient_city")));
        // A new patient starts with a prescription count of 0.
        assertEquals(0, c.getInt(c.getColumnIndex("p_count")));
        // Saving stores the current time in seconds as the age reference, within two seconds.
        assertEquals(System.currentTimeMillis() / 1000L, c.getLong(c.getColumnIndex("patient_age_reference")), 2);
        c.close();
        db.close();
    }

    /** Opens the profile of a patient of 30 whose age was taken two years ago, then Edit from its menu. */
    private static Intent editFromProfile(ActivityController<PatientProfileActivity> profile) {
        shadowOf(profile.get()).clickMenuItem(R.id.idEdit);
        Intent edit = nextStarted();
        assertEquals(EditPatient.class.getName(), edit.getComponent().getClassName());
        return edit;
    }

    private static ActivityController<PatientProfileActivity> profileOfAgedPatient() {
        DBAdapter db = Helpers.openDb();
        // Two 365-day years plus 100 seconds, in seconds, so the profile shows 30 + 2 = 32.
        long twoYearsAgo = System.currentTimeMillis() / 1000L - 2L * 365 * 24 * 60 * 60 - 100;
        int id = (int) db.insertPatient("bob", 0, 30, "111", "", "b@x.org", "", "", "", twoYearsAgo);
        db.close();
        return Robolectric.buildActivity(PatientProfileActivity.class, new Intent().putExtra("id", id)).setup();
    }

    @Test
    public void editOpensOnTheShownValuesAndSavesWhatWasTyped() {
        ActivityController<PatientProfileActivity> profile = profileOfAgedPatient();
        // Name, age and a gender letter are shown together, with M for gender 0.
        assertEquals("bob (32M)", text(profile.get().getWindow().getDecorView(), R.id.idViewPatientName));

        Intent edit = editFromProfile(profile);
        EditPatient form = Robolectric.buildActivity(EditPatient.class, edit).setup().get();
        // The form starts from the computed age, 32, not the stored 30.
        assertEquals("32", ((TextInputLayout) form.findViewById(R.id.ageWrapper)).getEditText().getText().toString());
        assertEquals("b@x.org", ((TextInputLayout) form.findViewById(R.id.emailWrapper)).getEditText().getText().toString());
        // Saving unchanged makes 32 the age as of now, so the profile still shows 32 after
        // resuming.
        shadowOf(form).clickMenuItem(R.id.idSave);
        assertTrue(form.isFinishing());
        // Pausing and resuming the profile makes it show the saved values.
        profile.pause().resume();
        assertEquals("bob (32M)", text(profile.get().getWindow().getDecorView(), R.id.idViewPatientName));

        form = Robolectric.buildActivity(EditPatient.class, editFromProfile(profile)).setup().get();
        type(form, R.id.nameWrapper, "Bobby");
        type(form, R.id.ageWrapper, "45");
        type(form, R.id.cityWrapper, "Goa");
        // Ticking Female changes the letter to F.
        form.findViewById(R.id.idFemale).performClick();
        shadowOf(form).clickMenuItem(R.id.idSave);
        profile.pause().resume();
        assertEquals("Bobby (45F)", text(profile.get().getWindow().getDecorView(), R.id.idViewPatientName));
        assertEquals("Goa", text(profile.get().getWindow().getDecorView(), R.id.idViewPatientCity));
    }

    @Test
    public void deleteAsksThenRemovesThePatientAndClosesTheProfile() {
        ActivityController<PatientProfileActivity> profile = profileOfAgedPatient();
        EditPatient form = Robolectric.buildActivity(EditPatient.class, editFromProfile(profile)).setup().get();
        shadowOf(form).clickMenuItem(R.id.idDelete);
        // The dialog is up, but nothing is deleted until Yes is pressed.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, patientCount());

        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the confirm click posted to the main looper before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, patientCount());
        assertTrue(form.isFinishing());
        // Deleting from an edit opened on a profile also closes that profile through its static
        // reference.
        assertTrue(profile.get().isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list built afterwards must be empty.
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }
}
