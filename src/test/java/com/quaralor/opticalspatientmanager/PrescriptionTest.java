/*
 * Tests a prescription's life across AddPrescription, the profile's prescriptions tab,
 * ViewPrescription and EditPrescription: defaults and reset, semicolon refusal, newest-first
 * listing, shown and sent values, editing under a German locale, and deleting with confirmation.
 * The count helper asserts the stored p_count equals the number of prescription rows, so each
 * count check also proves that counter kept pace with adds, edits and deletes. viewFirst takes the
 * next started intent, so it must run when no other start is still queued.
 */
package com.quaralor.opticalspatientmanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.quaralor.opticalspatientmanager.Helpers.nextStarted;
import static com.quaralor.opticalspatientmanager.Helpers.select;
import static com.quaralor.opticalspatientmanager.Helpers.selected;
import static com.quaralor.opticalspatientmanager.Helpers.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrescriptionTest {

    /**
     * Returns the stored p_count after checking it against the real row count; before any add both
     * are zero and the check passes.
     */
    private static int count(int patientId) {
        DBAdapter db = Helpers.openDb();
        Cursor c = db.getPatientPrescriptionCount(patientId);
        c.moveToFirst();
        int stored = c.getInt(c.getColumnIndex("p_count"));
        c.close();
        c = db.getPrescriptionByPatientId(patientId);
        assertEquals("p_count follows the rows", c.getCount(), stored);
        c.close();
        db.close();
        return stored;
    }

    /** The prescriptions tab of the patient's profile, with its rows laid out. */
    private static RecyclerView prescriptionsTab(int patientId) {
        PatientProfileActivity profile = Robolectric.buildActivity(PatientProfileActivity.class,
                new Intent().putExtra("id", patientId)).setup().get();
        ((TabLayout) profile.findViewById(R.id.tabLayout)).getTabAt(1).select();
        return (RecyclerView) profile.findViewById(R.id.recycler_view);
    }

    private static ActivityController<ViewPrescription> viewFirst(int patientId) {
        // Clicking row 0 records a start for ViewPrescription, and building from that exact intent
        // gives the view the extras the list chose; the controller is returned so tests can pause
        // and resume it.
        Helpers.row(prescriptionsTab(patientId), 0).performClick();
        return Robolectric.buildActivity(ViewPrescription.class, nextStarted()).setup();
    }

    @Test
    public void addResetsRefusesSemicolonsThenSavesAndCounts() {
        int id = Helpers.addPatient("Anu", "1", "");
        AddPrescription form = Robolectric.buildActivity(AddPrescription.class, new Intent().putExtra("id", id)).setup().get();
        // A fresh form shows 0.00 on the power spinners and "--" on the IPD spinners.
        assertEquals("0.00", selected(form, R.id.id_dv_od_sph));
        assertEquals("0.00", selected(form, R.id.id_nv_os_cyl));
        assertEquals("--", selected(form, R.id.id_right_ipd));
        select(form, R.id.id_dv_od_sph, "-2.75");
        select(form, R.id.id_left_ipd, "31");
        ((TextView) form.findViewById(R.id.idRemarks)).setText("tinted");
        // Reset returns every changed spinner to its default and empties the remarks.
        shadowOf(form).clickMenuItem(R.id.idReset);
        assertEquals("0.00", selected(form, R.id.id_dv_od_sph));
        assertEquals("--", selected(form, R.id.id_left_ipd));
        // findViewById on a view returns the view itself when the id matches, so this reads the
        // remarks field directly.
        assertEquals("", text(form.findViewById(R.id.idRemarks), R.id.idRemarks));

        ((TextView) form.findViewById(R.id.idRemarks)).setText("a;b");
        // A semicolon in the remarks blocks the save: the error shows on the suggestion wrapper,
        // the form stays open and nothing is stored.
        shadowOf(form).clickMenuItem(R.id.idAdd);
        assertEquals("Semicolon (;) not allowed in any fields !!!",
                ((TextInputLayout) form.findViewById(R.id.suggestionWrapper)).getError());
        assertFalse(form.isFinishing());
        assertEquals(0, count(id));

        ((TextView) form.findViewById(R.id.idRemarks)).setText("ab");
        // The same form without the semicolon saves, finishes and raises the success toast.
        shadowOf(form).clickMenuItem(R.id.idAdd);
        assertTrue(form.isFinishing());
        assertEquals("Prescription successfully Added", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(id));
    }

    @Test
    public void listsThePatientsPrescriptionsNewestFirst() throws InterruptedException {
        int id = Helpers.addPatient("Anu", "1", "");
        Helpers.addPrescription(id, "+1.00", "0.00", "--", "first");
        // Keeps the two saves from sharing the same time, so newest-first order has something to
        // decide on.
        Thread.sleep(5);
        Helpers.addPrescription(id, "+2.00", "0.00", "--", "second");
        // Another patient's prescription must not appear in Anu's list, hence two rows, not three.
        Helpers.addPrescription(Helpers.addPatient("bob", "2", ""), "+3.00", "0.00", "--", "other");

        RecyclerView list = prescriptionsTab(id);
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(text(Helpers.row(list, 1), R.id.idPrescriptionDateTime).startsWith(" Examined on "));
        String[] shown = new String[2];
        for (int i = 0; i < 2; i++) {
            // Each row is opened in turn and its remarks read, mapping list position to the saved
            // prescription.
            Helpers.row(list, i).performClick();
            ViewPrescription view = Robolectric.buildActivity(ViewPrescription.class, nextStarted()).setup().get();
            shown[i] = text(view.getWindow().getDecorView(), R.id.id_remarks_value);
        }
        // Newest first: "second" at position 0, "first" at position 1.
        assertArrayEquals(new String[]{"second", "first"}, shown);
    }

    @Test
    public void viewShowsTheStoredValuesAndSendsThemBySmsAndMail() {
        int id = Helpers.addPatient("Anu", "98765", "");
        AddPrescription form = Robolectric.buildActivity(AddPrescription.class, new Intent().putExtra("id", id)).setup().get();
        select(form, R.id.id_dv_od_sph, "+1.25");
        select(form, R.id.id_dv_os_cyl, "-0.50");
        select(form, R.id.id_dv_os_cyl_axis, "90");
        select(form, R.id.id_dv_od_va, "6/12");
        select(form, R.id.id_nv_os_va, "N10");
        select(form, R.id.id_right_ipd, "32");
        select(form, R.id.id_left_ipd, "31");
        shadowOf(form).clickMenuItem(R.id.idAdd);

        ViewPrescription view = viewFirst(id).get();
        View screen = view.getWindow().getDecorView();
        // Set values show with a leading space, as " +1.25".
        assertEquals(" +1.25", text(screen, R.id.idDvOdSph));
        // Unset fields show placeholders: "   --  " for cylinder, "-" for axis and "  ---" for
        // checkup.
        assertEquals("   --  ", text(screen, R.id.idDvOdCyl));
        assertEquals(" -0.50", text(screen, R.id.idDvOsCyl));
        assertEquals("90", text(screen, R.id.idDvOsAxis));
        assertEquals("-", text(screen, R.id.idDvOdAxis));
        assertEquals("6/12", text(screen, R.id.idDvOdVa));
        assertEquals("N10", text(screen, R.id.idNvOsVa));
        assertEquals("32 mm", text(screen, R.id.id_right_pd_value));
        assertEquals("31 mm", text(screen, R.id.idLeftIpd));
        // Total PD is the sum of both sides: 32 + 31 = 63 mm.
        assertEquals("63 mm", text(screen, R.id.id_total_pd_value));
        assertEquals("  ---", text(screen, R.id.id_checkup_value));

        // Called directly with a null view; the SMS goes to the patient's stored mobile.
        view.smsPrescription(null);
        Intent sms = nextStarted();
        assertEquals("98765", sms.getStringExtra("address"));
        String body = sms.getStringExtra("sms_body");
        // The name line reflects addPatient's age 30 and male gender.
        assertTrue(body, body.startsWith("EyeGlass Prescription\nName: Anu, 30(M)\n"));
        // In the SMS the unset right axis reads 0, where the screen shows "-".
        assertTrue(body, body.contains("DV    +1.25         --        0      6/12\n"));
        assertTrue(body, body.contains("Right PD: 32mm, Left PD: 31mm, Total PD: 63mm\n"));

        // With no email yet there is only a toast and no started intent.
        view.mailPrescription(null);
        assertEquals("Email Address Not yet Added to send mail", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        DBAdapter db = Helpers.openDb();
        // The email is set while the same view stays open, and the next mail call picks it up, so
        // the address is read when sending.
        db.updateCustomer(id, "Anu", "98765", "Anu", 30, 0, "98765", "", "anu@x.org", "", "", "", 0);
        db.close();
        view.mailPrescription(null);
        // The mail intent is unwrapped from the chooser's EXTRA_INTENT.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:anu@x.org", mail.getDataString());
        assertEquals("EyeGlass Prescription for Anu", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("6/12"));

        view.moveBackToListPrescription(null);
        assertTrue(view.isFinishing());
    }

    /** Under a locale that writes "-1,25", a stored -1.25 still finds the spinners' "-1.25". */
    @Test
    @Config(qualifiers = "de-rDE")
    public void editOpensOnTheStoredValuesAndSavesThem() {
        int id = Helpers.addPatient("Anu", "1", "");
        // IPD "31" goes to the left side only; the right stays "--".
        Helpers.addPrescription(id, "-1.25", "+0.75", "31", "tinted");
        ActivityController<ViewPrescription> view = viewFirst(id);
        shadowOf(view.get()).clickMenuItem(R.id.idEdit);
        EditPrescription edit = Robolectric.buildActivity(EditPrescription.class, nextStarted()).setup().get();
        // Stored values are preselected by their spinner text; fields never set show defaults
        // 0.00, 0, 6/6 and "--".
        assertEquals("-1.25", selected(edit, R.id.id_dv_od_sph));
        assertEquals("+0.75", selected(edit, R.id.id_dv_os_cyl));
        assertEquals("0.00", selected(edit, R.id.id_nv_od_sph));
        assertEquals("0", selected(edit, R.id.id_dv_od_cyl_axis));
        assertEquals("6/6", selected(edit, R.id.id_dv_od_va));
        assertEquals("31", selected(edit, R.id.id_left_ipd));
        assertEquals("--", selected(edit, R.id.id_right_ipd));
        assertEquals("tinted", text(edit.getWindow().getDecorView(), R.id.idRemarks));

        select(edit, R.id.id_dv_od_sph, "+2.50");
        select(edit, R.id.id_nv_os_va, "N36");
        // Saving finishes the edit; the view, paused and resumed, then shows the changed values.
        shadowOf(edit).clickMenuItem(R.id.idSave);
        assertTrue(edit.isFinishing());
        view.pause().resume();
        assertEquals(" +2.50", text(view.get().getWindow().getDecorView(), R.id.idDvOdSph));
        assertEquals("N36", text(view.get().getWindow().getDecorView(), R.id.idNvOsVa));
        // On the view the unset right IPD reads "--".
        assertEquals("--", text(view.get().getWindow().getDecorView(), R.id.idRightIpd));
        // After the edit the count is still one, so saving updated the row rather than adding
        // another.
        assertEquals(1, count(id));
    }

    @Test
    public void deleteAsksThenRemovesItAndTheCountFalls() {
        int id = Helpers.addPatient("Anu", "1", "");
        Helpers.addPrescription(id, "-1.25", "0.00", "--", "");
        Helpers.addPrescription(id, "-1.50", "0.00", "--", "");
        assertEquals(2, count(id));
        ActivityController<ViewPrescription> view = viewFirst(id);
        shadowOf(view.get()).clickMenuItem(R.id.idEdit);
        EditPrescription edit = Robolectric.buildActivity(EditPrescription.class, nextStarted()).setup().get();
        // Delete only opens a confirmation; the count stays at two until it is accepted.
        shadowOf(edit).clickMenuItem(R.id.idDelete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, count(id));

        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper's pending work after the button click so the deletion's effects are
        // in place before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Prescription Deleted Successfully!!!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(id));
        assertTrue(edit.isFinishing());
        // Deletion closes both the edit screen and the view it was opened from.
        assertTrue(view.get().isFinishing());
    }
}
