/*
 * Runs Backup end to end under Robolectric on mounted external storage, with both storage
 * permissions granted before each test. runBackup presses backup on a new screen. restore answers
 * the file picker with a chosen URI, sets the wipe box and presses restore. Both drain the main
 * looper so the work the screen starts has finished before the checks. allData snapshots every
 * patient with their prescriptions as strings, so a restore can be compared with the data that was
 * backed up. dialogMessage reads the latest dialog, which is how the failure and permission paths
 * are checked.
 */
package com.quaralor.opticalspatientmanager;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.quaralor.opticalspatientmanager.Helpers.nextStarted;
import static com.quaralor.opticalspatientmanager.Helpers.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * The file Backup writes sits at this fixed path under external storage, so the tests read it
     * directly.
     */
    private final File backupFile = new File(Environment.getExternalStorageDirectory(), "opticals_manager/opticals_manager.txt");

    @Before
    public void storageAndPermissions() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs inline on the calling thread; idling the main looper in the helpers
        // then delivers the results that were posted.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Both storage permissions start granted; the denial test revokes the write one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static Backup runBackup() throws IOException {
        Backup backup = Robolectric.buildActivity(Backup.class).setup().get();
        // Called as the layout's click handler would be, with null for the view.
        backup.checkPermission_runBackup(null);
        shadowOf(Looper.getMainLooper()).idle();
        return backup;
    }

    /** Browses to the file, ticks the wipe box or not, and restores. */
    private static Backup restore(Uri file, boolean wipe) throws IOException {
        Backup backup = Robolectric.buildActivity(Backup.class).setup().get();
        backup.browseBackupFile(null);
        // Restore must start a GET_CONTENT picker; its result is then fed back as though the user
        // had chosen file.
        ShadowActivity.IntentForResult browse = shadowOf(backup).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, browse.intent.getAction());
        shadowOf(backup).receiveResult(browse.intent, Activity.RESULT_OK, new Intent().setData(file));
        // After the pick, the screen shows the file's last path segment and reveals the upload
        // button.
        assertEquals(file.getLastPathSegment(), text(backup.getWindow().getDecorView(), R.id.id_backup_file));
        assertEquals(View.VISIBLE, backup.findViewById(R.id.idUploadButton).getVisibility());
        ((CheckBox) backup.findViewById(R.id.id_checkbox)).setChecked(wipe);
        backup.checkPermission_runRestore(null);
        shadowOf(Looper.getMainLooper()).idle();
        return backup;
    }

    private static Uri write(String name, String text) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
        return Uri.fromFile(file);
    }

    /** Every patient, by name, with their prescriptions: what a restore has to bring back. */
    private static List<String> allData() {
        List<String> rows = new ArrayList<>();
        DBAdapter db = Helpers.openDb();
        Cursor p = db.getAllPatientName();
        while (p.moveToNext()) {
            Cursor full = db.getPatientFullInfo(p.getInt(0));
            full.moveToFirst();
            StringBuilder row = new StringBuilder();
            // The first column of the patient row and the first two of each prescription row are
            // skipped, so data restored under new ids still compares equal to the original.
            for (int i = 1; i < full.getColumnCount(); i++) {
                row.append(full.getString(i)).append('|');
            }
            Cursor pr = db.getPrescriptionByPatientId(p.getInt(0));
            while (pr.moveToNext()) {
                row.append("\n  ");
                for (int i = 2; i < pr.getColumnCount(); i++) {
                    row.append(pr.getString(i)).append('|');
                }
            }
            rows.add(row.toString());
            full.close();
            pr.close();
        }
        p.close();
        db.close();
        return rows;
    }

    private static String dialogMessage() {
        // Reads the message of the last dialog and asserts that it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return text(dialog.getWindow().getDecorView(), android.R.id.message);
    }

    @Test
    public void backupWritesEveryPatientAndPrescriptionThenShowsTimeAndPath() throws IOException {
        int anu = Helpers.addPatient("Anu", "111", "anu@x.org");
        Helpers.addPrescription(anu, "+1.25", "-0.50", "31", "tinted");
        Helpers.addPrescription(anu, "0.00", "0.00", "--", "");
        Helpers.addPatient("bob", "222", "");
        Backup backup = runBackup();

        List<String> lines = Files.readAllLines(backupFile.toPath());
        // Two patients and two prescriptions give four record lines; the extra first line is not a
        // record, as the "header" line in the restore tests mirrors.
        assertEquals(5, lines.size());
        for (String line : lines) {
            // The split limit -1 keeps trailing empty fields, so every line, patient or
            // prescription, must carry all 34.
            assertEquals(line, 34, line.split(";", -1).length);
        }
        // Anu's line holds her id, name, 0, 30, mobile, an empty field and her email, then three
        // empty fields, 2, a number and only separators after it.
        assertTrue(lines.get(1), lines.get(1).matches("\\d+;Anu;0;30;111;;anu@x.org;;;;2;\\d+;+"));
        // Prescription lines leave the first 12 fields empty and may come in either order; numbers
        // are written as floats, so "+1.25" becomes 1.25 and "-0.50" becomes -0.5.
        assertTrue(lines.toString(), lines.subList(2, 4).stream().anyMatch(
                l -> l.matches(";{12}\\d+;0\\.0;-0\\.5;0;0;1\\.25;0\\.0;0;0;.*;31;;tinted;;\\d+")));

        View screen = backup.getWindow().getDecorView();
        assertNotEquals("---", text(screen, R.id.id_backup_time_value));
        assertEquals(backupFile.getPath(), text(screen, R.id.id_backup_path));
        // A successful backup hides the path_maker view, which the empty case leaves visible.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.id_backup_path_maker).getVisibility());

        // A newly built Backup screen shows the same time and path, so both outlast the activity
        // that wrote them.
        View reopened = Robolectric.buildActivity(Backup.class).setup().get().getWindow().getDecorView();
        assertEquals(text(screen, R.id.id_backup_time_value), text(reopened, R.id.id_backup_time_value));
        assertEquals(backupFile.getPath(), text(reopened, R.id.id_backup_path));
    }

    @Test
    public void backupWithNoPatientsSaysNoRecordsFound() throws IOException {
        View screen = runBackup().getWindow().getDecorView();
        // With no patients, backup only shows this dialog, and the time stays "---".
        assertEquals("No Patients added yet !!!\n Backup not required!!!", dialogMessage());
        assertEquals("No records found", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                android.support.v7.appcompat.R.id.alertTitle));
        assertEquals("---", text(screen, R.id.id_backup_time_value));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.id_backup_path_maker).getVisibility());
    }

    @Test
    public void backupWithoutStoragePermissionAsksAndExplainsADenial() throws IOException {
        // Without write permission, backup asks for it with request code 2 instead of writing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Helpers.addPatient("Anu", "111", "");
        Backup backup = runBackup();
        ShadowActivity.PermissionsRequest asked = shadowOf(backup).getLastRequestedPermission();
        assertEquals(2, asked.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);

        // The denial is delivered by hand; Backup must explain it in a dialog and leave no file
        // behind.
        backup.onRequestPermissionsResult(2, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Please ALLOW Opticals Manager to READ and WRITE TO External storage", dialogMessage());
        assertTrue(!backupFile.exists());
    }

    @Test
    public void restoreBringsTheSameDataBackWithOrWithoutTheWipe() throws IOException {
        int anu = Helpers.addPatient("Anu", "111", "anu@x.org");
        Helpers.addPrescription(anu, "+1.25", "-0.50", "31", "tinted\nanti-glare");
        Helpers.addPrescription(anu, "-3.00", "0.00", "--", "");
        DBAdapter db = Helpers.openDb();
        // bob is inserted directly so that his notes hold a line break, which must survive the
        // round trip like Anu's prescription text.
        db.insertPatient("bob", 0, 30, "222", "", "", "", "", "first line\nsecond line", 0);
        db.close();
        runBackup();
        List<String> before = allData();

        // Without the wipe, restore adds to what is there: each patient appears twice with
        // identical data, and MainActivity starts afterwards.
        restore(Uri.fromFile(backupFile), false);
        List<String> doubled = allData();
        assertEquals(4, doubled.size());
        assertEquals(before.get(0), doubled.get(0));
        assertEquals(before.get(0), doubled.get(1));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The second restore reads through a content URI, as a document picker returns, backed by
        // the backup file's bytes.
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/opticals_manager.txt");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(picked, new FileInputStream(backupFile));
        // With the wipe, the database ends exactly as it was at backup time.
        restore(picked, true);
        assertEquals(before, allData());
    }

    @Test
    public void aFailedRestoreShowsTheErrorAndLeavesTheDataAsItWas() throws IOException {
        int anu = Helpers.addPatient("Anu", "111", "");
        Helpers.addPrescription(anu, "+1.25", "0.00", "--", "");
        List<String> before = allData();
        // A full-length patient line for a patient with no prescriptions, valid by itself.
        String bob = "1;bob;0;30;222;;;;;;0;0;;;;;;;;;;;;;;;;;;;;;;\n";

        // The second record has only 12 fields, so the restore fails as a whole: nothing is wiped,
        // bob is not added, and the screen stays open.
        Backup backup = restore(write("bad.txt", "header\n" + bob + "1;Ann;0;30;111;;;;;;0;0\n"), true);
        assertEquals("Not able to Restore the data !!! \n Please contact the App publisher", dialogMessage());
        assertEquals(before, allData());
        assertTrue(!backup.isFinishing());

        // An empty age also fails the restore, this time without the wipe, and the data is
        // unchanged.
        restore(write("empty-age.txt", "header\n" + bob.replace(";30;", ";;")), false);
        assertEquals("Not able to Restore the data !!! \n Please contact the App publisher", dialogMessage());
        assertEquals(before, allData());
    }
}
