/*
 * Drives MainActivity's patient list against patients inserted straight into the database: row
 * order and contents, opening a profile, the call icon's permission request and its outcomes, the
 * add button, and the Backup and Exit menu items. The permission flow is played by hand: the test
 * reads the request Robolectric recorded, grants or denies it, then calls
 * onRequestPermissionsResult itself.
 */
package com.quaralor.opticalspatientmanager;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static com.quaralor.opticalspatientmanager.Helpers.nextStarted;
import static com.quaralor.opticalspatientmanager.Helpers.row;
import static com.quaralor.opticalspatientmanager.Helpers.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PatientListTest {

    @Test
    public void listsPatientsByNameIgnoringCaseAndOpensTheTappedOne() {
        // Inserted out of order, so the expected Anu, anu2, bob order must come from the list's
        // own sorting.
        Helpers.addPatient("bob", "111", "");
        int anu = Helpers.addPatient("Anu", "222", "");
        Helpers.addPatient("anu2", "333", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Anu", text(row(list, 0), R.id.idPatientName));
        assertEquals("anu2", text(row(list, 1), R.id.idPatientName));
        assertEquals("bob", text(row(list, 2), R.id.idPatientName));
        assertEquals("222", text(row(list, 0), R.id.idPatientMobile));
        // With rows present the empty-list message is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.id_patientlist_empty).getVisibility());

        row(list, 0).performClick();
        Intent profile = nextStarted();
        assertEquals(PatientProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The started intent carries the tapped row's patient id under "id".
        assertEquals(anu, profile.getIntExtra("id", 0));
    }

    @Test
    public void callIconAsksForThePermissionThenCalls() {
        Helpers.addPatient("bob", "98765", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        row((RecyclerView) main.findViewById(R.id.recycler_view), 0).findViewById(R.id.callPatient).performClick();

        // The recorded request code 1 is the same code passed back to onRequestPermissionsResult
        // below.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        // The request shows up as a started intent with ACTION_REQUEST_PERMISSIONS and nothing
        // follows it, so no call starts before permission is granted.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted().getAction());
        assertNull(nextStarted());

        // Granting on the application makes permission checks pass from now on; the result
        // callback is then invoked directly because the test, not the system, delivers it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        main.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The tel: URI is built from the row's stored mobile, 98765.
        assertEquals("tel:98765", call.getDataString());

        // once granted, the icon calls straight away
        row((RecyclerView) main.findViewById(R.id.recycler_view), 0).findViewById(R.id.callPatient).performClick();
        // A second tap after the grant produces the call intent as the very next start, with no
        // new request before it.
        assertEquals("tel:98765", nextStarted().getDataString());
    }

    @Test
    public void deniedCallPermissionSaysWhyAndCallsNobody() {
        // No patients are added; only the denied result is exercised.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please ALLOW Opticals Manager to make phone calls", text(dialog.getWindow().getDecorView(), android.R.id.message));
        // A denial starts nothing, so no call is placed.
        assertNull(nextStarted());
    }

    @Test
    public void addButtonOpensAnEmptyPatientForm() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no patients the empty-list message is visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.id_patientlist_empty).getVisibility());
        // Called directly with a null view argument.
        main.addPatient(null);
        Intent add = nextStarted();
        assertEquals(EditPatient.class.getName(), add.getComponent().getClassName());
        // No "id" extra means the form opens for a new patient.
        assertFalse(add.hasExtra("id"));
    }

    @Test
    public void menuOpensBackupAndExitLeavesTheTask() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.idBackup);
        assertEquals(Backup.class.getName(), nextStarted().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.idExit);
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }
}
