/*
 * Exercises PatientProfileActivity for a patient inserted directly into the database: the Details
 * tab's fields, hidden rows and prescription count, switching to the Prescriptions tab, starting
 * AddPrescription, contacting the patient by call, SMS and mail, and the menu items. The profile
 * helper returns the activity controller so a test can pause and resume the screen to make it show
 * data added in the meantime.
 */
package com.quaralor.opticalspatientmanager;

import android.Manifest;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.quaralor.opticalspatientmanager.Helpers.nextStarted;
import static com.quaralor.opticalspatientmanager.Helpers.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PatientProfileTest {

    private static ActivityController<PatientProfileActivity> profile(int id) {
        return Robolectric.buildActivity(PatientProfileActivity.class, new Intent().putExtra("id", id)).setup();
    }

    @Test
    public void detailsTabShowsThePatientThenTheirPrescriptionCount() {
        DBAdapter db = Helpers.openDb();
        // Gender 1 with age 41 is shown as "Anu (41F)" below; the empty email and address make
        // their rows hidden.
        int id = (int) db.insertPatient("Anu", 1, 41, "111", "222", "", "", "Pune", "notes", 0);
        db.close();
        ActivityController<PatientProfileActivity> profile = profile(id);
        View details = profile.get().getWindow().getDecorView();
        assertEquals("Anu (41F)", text(details, R.id.idViewPatientName));
        assertEquals("111", text(details, R.id.idViewPatientMobile1));
        assertEquals("222", text(details, R.id.idViewPatientMobile2));
        assertEquals(View.GONE, details.findViewById(R.id.ll_email).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.ll_address).getVisibility());
        assertEquals("Pune", text(details, R.id.idViewPatientCity));
        assertEquals("notes", text(details, R.id.idViewPatientNote));
        // With no prescriptions the count reads "No Prescription yet" and the last-date row is
        // hidden.
        assertEquals("No Prescription yet", text(details, R.id.idPrescriptionCount));
        assertEquals(View.GONE, details.findViewById(R.id.ll_prescription_date).getVisibility());

        TabLayout tabs = (TabLayout) profile.get().findViewById(R.id.tabLayout);
        assertEquals("Details", tabs.getTabAt(0).getText());
        assertEquals("Prescriptions", tabs.getTabAt(1).getText());
        tabs.getTabAt(1).select();
        // Selecting tab index 1 moves the pager to page 1.
        assertEquals(1, ((ViewPager) profile.get().findViewById(R.id.pager)).getCurrentItem());

        profile.get().addPrescription(null);
        Intent add = nextStarted();
        assertEquals(AddPrescription.class.getName(), add.getComponent().getClassName());
        assertEquals(id, add.getIntExtra("id", 0));
        // The prescription is saved by a separate form while the profile stays open; pause and
        // resume are what make the profile show it.
        Helpers.addPrescription(id, "+1.25", "0.00", "--", "");
        profile.pause().resume();
        // The details view captured before resuming is read again, so the tab must refresh its
        // existing views.
        assertEquals("Prescription count :    1", text(details, R.id.idPrescriptionCount));
        assertTrue(text(details, R.id.idPrescriptionDate).startsWith("Last Prescription @ "));
    }

    @Test
    public void detailsTabCallsTextsAndMailsThePatient() {
        DBAdapter db = Helpers.openDb();
        int id = (int) db.insertPatient("Anu", 1, 41, "111", "222", "anu@x.org", "", "", "", 0);
        db.close();
        View details = profile(id).get().getWindow().getDecorView();
        // Granting before the click makes the call icon start the call directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);

        // The second mobile, 222, is dialled.
        details.findViewById(R.id.idMobile2).performClick();
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:222", call.getDataString());

        // The SMS goes to the first mobile, 111, through the mms-sms type.
        details.findViewById(R.id.idSmsPatient1).performClick();
        Intent sms = nextStarted();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("111", sms.getStringExtra("address"));

        details.findViewById(R.id.ll_email).performClick();
        // The started intent wraps the SENDTO intent under EXTRA_INTENT, as a chooser does, so the
        // mail intent is unwrapped before checking.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:anu@x.org", mail.getDataString());
    }

    @Test
    public void menuLeavesForTheListBackupOrOutOfTheTask() {
        PatientProfileActivity profile = profile(Helpers.addPatient("bob", "1", "")).get();
        shadowOf(profile).clickMenuItem(R.id.idBackup);
        assertEquals(Backup.class.getName(), nextStarted().getComponent().getClassName());
        shadowOf(profile).clickMenuItem(R.id.idExit);
        assertTrue(shadowOf(profile).isTaskMovedToBack());
        shadowOf(profile).clickMenuItem(R.id.idPatientList);
        assertTrue(profile.isFinishing());
    }
}
