/*
 * Checks the Contact Us, Patient list and Exit menu items across the app's screens by clicking
 * them through Robolectric shadows and asserting which activity started, whether a screen is
 * finishing or whether the task moved to the back. openPrescription seeds a patient with one
 * prescription and fills the profile and view fields, so those fields are only valid after it has
 * run and are replaced on each call.
 */
package com.quaralor.opticalspatientmanager;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static com.quaralor.opticalspatientmanager.Helpers.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contact Us, Patient list and Exit, from the menus of every screen that offers them. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {

    /**
     * Set by openPrescription; a later call overwrites both with screens for a new patient.
     */
    private PatientProfileActivity profile;
    private ViewPrescription view;

    /** A patient with one prescription, its profile and the prescription's view open. */
    private Intent[] openPrescription() {
        int id = Helpers.addPatient("Anu", "1", "");
        Helpers.addPrescription(id, "+1.00", "0.00", "--", "");
        profile = Robolectric.buildActivity(PatientProfileActivity.class, new Intent().putExtra("id", id)).setup().get();
        DBAdapter db = Helpers.openDb();
        // The patient has exactly one prescription here, so the first row's _id is the one just
        // added.
        Cursor c = db.getPrescriptionByPatientId(id);
        c.moveToFirst();
        int prescriptionId = c.getInt(c.getColumnIndex("_id"));
        c.close();
        db.close();
        // The view intent uses "prescriptionID" and "patientID" while the edit intent below uses
        // "prescriptionId" and "patientId"; keep each spelling as it is.
        view = Robolectric.buildActivity(ViewPrescription.class,
                new Intent().putExtra("prescriptionID", prescriptionId).putExtra("patientID", id)).setup().get();
        Intent edit = new Intent().putExtra("prescriptionId", prescriptionId).putExtra("patientId", id);
        // Index 0 holds the AddPrescription extras (the patient id), index 1 the EditPrescription
        // extras.
        return new Intent[]{new Intent().putExtra("id", id), edit};
    }

    @Test
    public void contactUsOpensFromEveryMenuAndUpGoesBack() {
        Intent[] extras = openPrescription();
        // EditPatient is built with no id extra, as the new-patient form.
        Activity[] screens = {
                Robolectric.buildActivity(MainActivity.class).setup().get(), profile, view,
                Robolectric.buildActivity(AddPrescription.class, extras[0]).setup().get(),
                Robolectric.buildActivity(EditPrescription.class, extras[1]).setup().get(),
                Robolectric.buildActivity(EditPatient.class).setup().get()};
        for (Activity screen : screens) {
            shadowOf(screen).clickMenuItem(R.id.idContactUs);
            // nextStarted consumes the intent, so each iteration checks only the start caused by
            // that screen's click; the screen's toString names a failing screen.
            assertEquals(screen.toString(), ContactUsActivity.class.getName(), nextStarted().getComponent().getClassName());
        }
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        ArrayList<View> found = new ArrayList<>();
        contact.getWindow().getDecorView().findViewsWithText(found, "contact the app publisher", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        // android.R.id.home is the Up button; it must finish Contact Us.
        shadowOf(contact).clickMenuItem(android.R.id.home);
        assertTrue(contact.isFinishing());
    }

    @Test
    public void patientListClosesTheScreensAboveTheList() {
        Intent[] extras = openPrescription();
        EditPrescription edit = Robolectric.buildActivity(EditPrescription.class, extras[1]).setup().get();
        shadowOf(edit).clickMenuItem(R.id.idPatientList);
        // One click on the edit screen must leave the edit, view and profile activities all
        // finishing, not just the one clicked.
        assertTrue(edit.isFinishing() && view.isFinishing() && profile.isFinishing());

        // The first profile and view are already finishing, so a fresh pair for a new patient is
        // opened before testing from the view screen.
        openPrescription();
        shadowOf(view).clickMenuItem(R.id.idPatientList);
        assertTrue(view.isFinishing() && profile.isFinishing());

        // Reuses the first patient's extras; that patient is still in the database.
        AddPrescription add = Robolectric.buildActivity(AddPrescription.class, extras[0]).setup().get();
        shadowOf(add).clickMenuItem(R.id.idPatientList);
        assertTrue(add.isFinishing());
        // Besides finishing, this screen leaves MainActivity as the next recorded start.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        EditPatient newPatient = Robolectric.buildActivity(EditPatient.class).setup().get();
        shadowOf(newPatient).clickMenuItem(R.id.idPatientList);
        assertTrue(newPatient.isFinishing());
    }

    @Test
    public void exitLeavesTheAppFromEveryMenu() {
        Intent[] extras = openPrescription();
        Activity[] toBack = {view, Robolectric.buildActivity(AddPrescription.class, extras[0]).setup().get(),
                Robolectric.buildActivity(EditPrescription.class, extras[1]).setup().get(),
                Robolectric.buildActivity(EditPatient.class).setup().get()};
        // These four screens answer Exit by moving the task to the back, while Backup and Contact
        // Us below answer it by finishing.
        for (Activity screen : toBack) {
            shadowOf(screen).clickMenuItem(R.id.idExit);
            assertTrue(screen.toString(), shadowOf(screen).isTaskMovedToBack());
        }
        Activity[] finished = {Robolectric.buildActivity(Backup.class).setup().get(),
                Robolectric.buildActivity(ContactUsActivity.class).setup().get()};
        for (Activity screen : finished) {
            shadowOf(screen).clickMenuItem(R.id.idExit);
            assertTrue(screen.toString(), screen.isFinishing());
        }
    }
}
