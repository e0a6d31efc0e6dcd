/*
 * Exports every patient and their prescriptions from the database into one semicolon-separated
 * text file on external storage, and rebuilds the records from a file the user picks. Backup and
 * restore each run on an AsyncTask worker thread, started either directly when the storage
 * permission is already held or from the permission callback once it is granted. The activity
 * fields carry state between steps: onActivityResult stores the picked Uri and path that restore
 * later reads, backup stores the written path for its task's onPostExecute, and restore sets a
 * flag that both its own cleanup and its task read. The picker must run before restore, because
 * the restore controls only become visible after a file is chosen. The time and path of the last
 * successful backup are kept in shared preferences and shown when the screen opens.
 */
package com.quaralor.opticalspatientmanager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Backup extends AppCompatActivity {

    /**
     * Path part of the Uri picked in onActivityResult; restore uses it only for logging and an
     * existence check, never to read the data.
     */
    String FilePath;
    /**
     * Full path of the file last written by backup, set only after a complete write and read by
     * the backup task's onPostExecute to show and store it.
     */
    String fPath;
    /**
     * Uri returned by the picker; restore opens the backup through the content resolver with this,
     * so it must be set before restore runs.
     */
    Uri backupUri;
    /**
     * Set false at the start of restore and true only after every record is read; it decides the
     * rollback in restore's finally block and whether the restore task leaves this screen.
     */
    boolean restored;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.backup_activity);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Both keys are written together by AsyncTaskBackup.onPostExecute after a successful
        // backup, so they are normally both present or both absent.
        SharedPreferences settings = this.getSharedPreferences("opticalsData", Context.MODE_PRIVATE);
        String lastBackupTime = settings.getString("backupTime",null);
        String lastBackupPath = settings.getString("backupFile",null);
        Log.e("OPM Backup","Backup time is " + lastBackupTime);
        Log.e("OPM Backup","Backup path is " + lastBackupPath);

        TextView backup_time_value = (TextView) findViewById(R.id.id_backup_time_value);
        TextView backup_path = (TextView) findViewById(R.id.id_backup_path);
        TextView backup_path_maker =(TextView) findViewById(R.id.id_backup_path_maker);


        // If either value is missing or empty, the path view is hidden, the path hint is shown and
        // the time reads "---"; a path alone or a time alone is not displayed.
        if((lastBackupTime == null) || (lastBackupPath == null) || lastBackupTime.isEmpty() || lastBackupPath.isEmpty()) {
            backup_path_maker.setVisibility(View.VISIBLE);
            backup_path.setVisibility(View.GONE);
            backup_time_value.setText("---");
         }
        else {
            backup_time_value.setText(lastBackupTime);
            backup_path.setText(lastBackupPath);
            backup_path.setVisibility(View.VISIBLE);
            backup_path_maker.setVisibility(View.INVISIBLE);
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.exit_only_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean result = true;

        switch (item.getItemId()) {

            case R.id.idExit:
            // finishAffinity closes this activity and the activities below it in the same task,
            // not just this screen.
            finishAffinity();
            break;

            case android.R.id.home:
                this.onBackPressed();
            break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * The View argument is unused. Request code 1 marks a restore request so that
     * onRequestPermissionsResult can start the same task after a grant.
     */
    public void checkPermission_runRestore(View view) throws IOException {

        if (ActivityCompat.checkSelfPermission(this,android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            AsyncTaskRestore restore_thread=new AsyncTaskRestore(this);
            restore_thread.execute();
        }
        else {
            String permissionArray[] = { android.Manifest.permission.READ_EXTERNAL_STORAGE };
            requestPermission(permissionArray,1);
        }
    }

    /**
     * The View argument is unused. Request code 2 marks a backup request and is matched in
     * onRequestPermissionsResult.
     */
    public void checkPermission_runBackup(View view) throws IOException {

        if (ActivityCompat.checkSelfPermission(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            AsyncTaskBackup backup_thread=new AsyncTaskBackup(this);
            backup_thread.execute();
        }
        else {
            String permissionArray[] = { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
            requestPermission(permissionArray,2);
        }
    }

    private void requestPermission(String[] permissionName, int permissionRequestCode){
        ActivityCompat.requestPermissions(this, permissionName, permissionRequestCode);
    }

    @Override
    public void onRequestPermissionsResult(int permissionRequestCode, String permissions[], int[] grantResults) {
        // Code 1 comes from the restore check and code 2 from the backup check; an empty result
        // array is treated the same as a denial, and a denial only shows an alert.
        switch (permissionRequestCode) {
            case 1: {
                Log.e("OPM", "onRequestPermissionsResult ... Write permission granted.... take backup");
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AsyncTaskRestore restore_thread = new AsyncTaskRestore(this);
                    restore_thread.execute();
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle("Restore failed !!!!")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage("Please ALLOW Opticals Manager to READ from External storage for execute Restore.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                }
            }

            break;

            case 2: {
                Log.e("OPM", "onRequestPermissionsResult... Write permission granted.... take backup");
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AsyncTaskBackup backup_thread=new AsyncTaskBackup(this);
                    backup_thread.execute();
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle("Backup Not done !!!!")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage("Please ALLOW Opticals Manager to READ and WRITE TO External storage")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                }
            }

            break;

            default:
            break;
        }
    }

    /**
     * Called from backup on the worker thread, so the dialog is posted to the UI thread; building
     * it directly there would fail.
     */
    private void emptyAlert(Context context) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setTitle("No records found")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage("No Patients added yet !!!\n Backup not required!!!")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
    }

    /**
     * Taken from the system property so each record ends with the platform separator, which
     * BufferedReader.readLine in restore splits on.
     */
    private final static String lineSeperator = System.getProperty("line.separator");

    /**
     * Returns true only after the whole file is written; file creation, deletion of an old file,
     * opening the database and an empty patient table each return false after showing their own
     * alert. Write errors on the stream propagate as IOException to AsyncTaskBackup, which shows
     * the error alert. Each patient produces one patient line followed by one line per
     * prescription, and every line, the header included, has 34 semicolon-separated fields.
     */
    public Boolean backup(Context context) throws IOException {

        StringBuilder csvValues = new StringBuilder();
        FileOutputStream fileOut;
        OutputStreamWriter outWriter;

        String backupFolderName = null;

        if (Utility.isExternalStorageWritable()) {
            backupFolderName = Utility.getSDCardPath();
        }

        // The trailing slash lets fPath at the end of backup append the file name directly.
        backupFolderName += "/opticals_manager/";
        // create a File object for the parent directory
        try {
            File opticals_backup = new File(backupFolderName);
            opticals_backup.mkdirs();
            File backupFile = new File(opticals_backup, "opticals_manager.txt");

            // The old backup is removed first; if it cannot be deleted, the method stops with an
            // error and the old file is left as it was.
            if(backupFile.exists())
            {
                Log.d("Opticals Manager: ", "Backup File already Exits!!! Deleting that" );
                if (backupFile.delete())
                    Log.d("Opticals Manager: ", "Backup File deleted successfully" );
                else {
                    Log.d("Opticals Manager: ", "Backup File could Not be deleted" );
                    errorBackup(context);
                    return false;
                }
            }
            backupFile = new File(opticals_backup, "opticals_manager.txt");

            // The writer uses the platform default charset, which matches the InputStreamReader
            // that restore reads with.
            fileOut = new FileOutputStream(backupFile);
            outWriter = new OutputStreamWriter(fileOut);
        } catch (Exception ee) {
            Log.d("Opticals Manager: ", "Could not create backup file\n" + ee.toString());
            errorBackup(context);
            return false;
        }
        // The database is opened only after the output stream exists, so each failure path below
        // must close both streams it has already opened.
        DBAdapter db = new DBAdapter(this);
            // ---open the database ---
            try {
                db.open();
            } catch (Exception ee) {
                errorBackup(context);
                Log.d("OSS", "Unable to open the database");
                outWriter.close();
                fileOut.close();
                return false;
            }

            Cursor cRecords = db.getAllPatientNameFullInfo();
            // With no patients there is nothing to export: everything is closed and false
            // returned, so the task's onPostExecute does not record a backup.
            if (cRecords.getCount() == 0) {
                emptyAlert(context);
                outWriter.close();
                fileOut.close();
                cRecords.close();
                db.close();
                return false;
            }
            // The two appends form a single header line: 12 patient columns, each ending in ';',
            // followed by 22 prescription columns, for 34 fields. Restore skips this line without
            // checking it.
            csvValues.append("Patient Id; Name; Gender; Age; Mobile; Mobile Alt; Email; Notes; Address; City; Prescription Count; AgeReference_Date;");
            csvValues.append("Patient Id; DV OS SPH; DV OS CYL; DV OS AXIS; DV OS VA; DV OD SPH; DV OD CYL; DV OD AXIS; DV OD VA; NV OS SPH; NV OS CYL; NV OS AXIS; NV OS VA; NV OD SPH; NV OD CYL; NV OD AXIS; NV OD VA; Left IPD; RIGHT IPD; Suggestions; Checkup by; Checkup Date");
            csvValues.append (lineSeperator);
            outWriter.append(csvValues.toString());

            // The count check above guarantees a first row, so moveToFirst followed by a do-while
            // processes every patient.
            cRecords.moveToFirst();
            do {
                int patientID = cRecords.getInt(cRecords.getColumnIndex("_id"));
                int count_pres = cRecords.getInt(cRecords.getColumnIndex("p_count"));
                // A fresh builder per patient holds the patient line and all its prescription
                // lines, which are written to the file in one append further down.
                csvValues = new StringBuilder();
                Log.e("OPM Backup", "count of prescription for id " + patientID + " is "+ count_pres);
                /********Patient info *********/
                csvValues.append(patientID);
                csvValues.append(';');
                csvValues.append(cRecords.getString(cRecords.getColumnIndex("patient_name")));
                csvValues.append(';');
                csvValues.append(cRecords.getInt(cRecords.getColumnIndex("patient_gender")));
                csvValues.append(';');
                csvValues.append(cRecords.getInt(cRecords.getColumnIndex("patient_age")));
                csvValues.append(';');
                csvValues.append(cRecords.getString(cRecords.getColumnIndex("patient_mobile")));
                csvValues.append(';');
                // Optional text fields that are null or empty become empty fields, so the column
                // positions stay fixed.
                String data = cRecords.getString(cRecords.getColumnIndex("patient_mobile_alt"));
                if ((data != null) && !data.isEmpty() )
                    csvValues.append(data);
                csvValues.append(';');
                data = cRecords.getString(cRecords.getColumnIndex("patient_email"));
                if ((data != null) && !data .isEmpty())
                    csvValues.append(data);
                csvValues.append(';');
                data =  cRecords.getString(cRecords.getColumnIndex("patient_notes"));
                if ((data != null) && !data.isEmpty() )
                    csvValues.append(data);
                csvValues.append(';');
                data =  cRecords.getString(cRecords.getColumnIndex("patient_address"));
                if ((data != null) && !data.isEmpty() )
                    csvValues.append(data);
                csvValues.append(';');
                data =  cRecords.getString(cRecords.getColumnIndex("patient_city"));
                if ((data != null) && !data.isEmpty() )
                    csvValues.append(data);
                csvValues.append(';');
                // Column 10 tells restore how many of the following records to read as this
                // patient's prescriptions, so it has to equal the number of prescription lines
                // written below; restore reads exactly that many.
                csvValues.append(count_pres);
                csvValues.append(';');
                // Column 11 is written as a long and restore parses it with Long.parseLong, so it
                // must stay numeric.
                csvValues.append(cRecords.getLong(cRecords.getColumnIndex("patient_age_reference")));

                Cursor cRecords_prescription = db.getPrescriptionByPatientId(patientID);
                // Empty prescription columns so the patient line has the full column count
                csvValues.append(";;;;;;;;;;;;;;;;;;;;;;");
                // The 11 separators of the patient fields plus the 22 just appended make 33
                // separators, which gives the 34 fields that restore expects.
                csvValues.append(lineSeperator);
                // count only guards against an empty cursor; it is never decremented, and the loop
                // ends through the breaks on a different patient id or the end of the cursor.
                short count =  (short) cRecords_prescription.getCount();
                cRecords_prescription.moveToFirst();
                while(count != 0)
                {
                    int patient_id = cRecords_prescription.getInt(cRecords_prescription.getColumnIndex("patient_id"));
                    // Stops at the first row belonging to another patient, so only rows matching
                    // this patient are written.
                    if( patientID != patient_id ) {
                        break;
                    }
                    int left_ipd = cRecords_prescription.getInt(cRecords_prescription.getColumnIndex("left_ipd"));
                    int right_ipd = cRecords_prescription.getInt(cRecords_prescription.getColumnIndex("right_ipd"));

                    /*********** opticals presciption information *****/
                    csvValues.append(";;;;;;;;;;;;");
                    // Twelve empty fields put the patient id at index 12 and the prescription
                    // values at indices 13 to 33, the positions restore reads. Restore ignores
                    // index 12 and links each prescription to the newly inserted patient instead.
                    csvValues.append(patientID);
                    csvValues.append(';');

                    // The 16 values go in the order DV OS, DV OD, NV OS, NV OD, each as SPH and
                    // CYL floats followed by AXIS and VA ints, matching the header and restore's
                    // indices 13 to 28.
                    csvValues.append(cRecords_prescription.getFloat(cRecords_prescription.getColumnIndex("dv_os_sph")));
                    csvValues.append(';');
                    csvValues.append(cRecords_prescription.getFloat(cRecords_prescription.getColumnIndex("dv_os_cyl")));
                    csvValues.append(';');
                    csvValues.append(cRecords_prescription.getInt(cRecords_prescription.getColumnIndex("dv_os_axis")));
                    csvValues.append(';');
                    csvValues.append(cRecords_prescription.getInt(cRecords_prescription.getColumnIndex("dv_os_va")));
                    csvValues.append(';');
                    csvValues.append(cRecords_prescription.getFloat(cRecords_prescription.getColumnIndex("dv_od_sph")));
                    csvValues.append(';');
                    csvValues.append(cRecords_prescription.getFloat(cRecords_prescription.getColumnIndex("dv_od_cyl")));
                    csvValues.append(';');
                    csvValues.append(cRecords_prescription.getInt(cRecords_prescription.getColumnIndex("dv_od_axis")));
                    csvValues.append(';');
                    csvValues.append(cRecords_prescription.getInt(cRecords_prescription.getColumnIndex("dv_od_va")));
                    csvValues.append(';');
                    csvValues.append(cRecords_prescription.getFloat(cRecords_prescription.getColumnIndex("nv_os_sph")));
                    csvValues.append(';');
                    csvValues.append(cRecords_prescription.getFloat(cRecords_prescription.getColumnIndex("nv_os_cyl")));
                    csvValues.append(';');
                    csvValues.append(cRecords_prescription.getInt(cRecords_prescription.getColumnIndex("nv_os_axis")));
                    csvValues.append(';');
                    csvValues.append(cRecords_prescription.getInt(cRecords_prescription.getColumnIndex("nv_os_va")));
                    csvValues.append(';');
                    csvValues.append(cRecords_prescription.getFloat(cRecords_prescription.getColumnIndex("nv_od_sph")));
                    csvValues.append(';');
                    csvValues.append(cRecords_prescription.getFloat(cRecords_prescription.getColumnIndex("nv_od_cyl")));
                    csvValues.append(';');
                    csvValues.append(cRecords_prescription.getInt(cRecords_prescription.getColumnIndex("nv_od_axis")));
                    csvValues.append(';');
                    csvValues.append(cRecords_prescription.getInt(cRecords_prescription.getColumnIndex("nv_od_va")));
                    csvValues.append(';');

                    // An IPD is written only when it lies within 20 to 40 inclusive; any other
                    // value, 0 or 45 for example, gives an empty field, which restore reads back
                    // as 0.
                    if(left_ipd >= 20 && left_ipd <= 40)
                        csvValues.append(left_ipd);
                    csvValues.append(';');
                    if(right_ipd >= 20 && right_ipd <= 40)
                        csvValues.append(right_ipd);
                    csvValues.append(';');

                    data = cRecords_prescription.getString(cRecords_prescription.getColumnIndex("suggestions"));
                    if( (data != null) && !data.isEmpty() )
                        csvValues.append(data);
                    csvValues.append(';');
                    data = cRecords_prescription.getString(cRecords_prescription.getColumnIndex("checkedby"));
                    if( (data != null) && !data.isEmpty() )
                        csvValues.append(data);
                    csvValues.append(';');
                    // Column 33 holds the creation time as a long; restore requires it and parses
                    // it with Long.parseLong.
                    csvValues.append(cRecords_prescription.getLong(cRecords_prescription.getColumnIndex("created_at")));
                    csvValues.append(lineSeperator);

                    // moveToNext returns false after the last row, which is the normal way out of
                    // this loop.
                    if (!cRecords_prescription.moveToNext())
                        break;
                }

              /* write the values to the external storage */
                cRecords_prescription.close();
                // One write per patient keeps each patient line and its prescriptions together in
                // the file.
                outWriter.append(csvValues.toString());

            } while (cRecords.moveToNext());
            cRecords.close();
            // fPath is set only on this success path, just before returning true, so onPostExecute
            // never shows the path of a failed backup.
            fPath = backupFolderName;
            fPath += "opticals_manager.txt";
          /* close the file pointer */
            outWriter.close();
            fileOut.close();
            db.close();
            return true;

        }

    /**
     * Every restore failure ends here. It runs on the worker thread, so the dialog is posted to
     * the UI thread.
     */
    private void printRestoreErrorReport(Context context) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setTitle("Error")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage("Not able to Restore the data !!! \n Please contact the App publisher")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Shared by every failure in backup and by the backup task's IOException handler, all running
     * on the worker thread, so the dialog is posted to the UI thread.
     */
    private void errorBackup(Context context) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setTitle("Error")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage("Not able to take the Backup !!! \n Please contact the App publisher")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
            }
        });
    }


    /**
     * Opens the system content picker; the chosen file comes back to onActivityResult under
     * request code 1.
     */
    public void browseBackupFile(View v) {
        /* Create the Intent */
        Intent mediaIntent = new Intent(Intent.ACTION_GET_CONTENT);

        /* Set the Data and Type.... */
        mediaIntent.setType("file/*");

        /* Launch.... */
        try {
            // If no app can handle the intent, ActivityNotFoundException is caught and only a
            // toast is shown, so no restore can start.
            startActivityForResult(mediaIntent,1);
        } catch(ActivityNotFoundException e) {
            // No Activity found that was able to handle such media type.
            Toast.makeText(getApplicationContext(),"Please install a File Browser from the play store to proceed", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request code 1, from browseBackupFile, is handled; any other result is ignored.
        switch(requestCode) {
            case (1):
            {
                // A cancelled pick changes nothing, so a file chosen earlier stays selected.
                if (resultCode == AppCompatActivity.RESULT_OK) {
                    Uri backup = data.getData();
                    // The picker most often hands a content URI, which restore opens as it is.
                    backupUri = backup;
                    // For a content URI this is the provider's path rather than a file system
                    // path, so it serves only for display and logging.
                    FilePath = backup.getPath();
                    File f = new File(FilePath);
                    Log.e("OPM Restore", "Backup file is  " + f.getAbsolutePath());
                    LinearLayout ll = (LinearLayout) findViewById(R.id.ll_browse_path);
                    ll.setVisibility(View.VISIBLE);
                    TextView backup_file = (TextView) findViewById(R.id.id_backup_file);
                    // The restore button and the check box appear only once a non-empty path is
                    // present, so restore cannot be started before a file is picked.
                    if (FilePath != null && FilePath.length() > 0) {
                        // Shows only the text after the last '/': "/a/b/opticals_manager.txt"
                        // displays as "opticals_manager.txt".
                        backup_file.setText(FilePath.substring(FilePath.lastIndexOf("/") + 1));
                        TextView button_restore = (TextView) findViewById(R.id.idUploadButton);
                        button_restore.setVisibility(View.VISIBLE);
                        LinearLayout ll_ckeckbox = (LinearLayout) findViewById(R.id.ll_checkbox);
                        ll_ckeckbox.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }


    /**
     * Reads the picked file record by record. Each patient line is inserted, followed by the
     * number of prescription records its column 10 gives. Any bad record stops the run with an
     * alert, and the finally block decides, from the outcome and the check box, which rows to
     * delete. It runs on the worker thread of AsyncTaskRestore.
     */
    public void restore(Context context) throws IOException {

        String line;
        // line_no only labels log messages; it becomes 2 after the header is read and advances
        // once per patient line and once per prescription line.
        int line_no = 1;    // header line not considered. Header line is read separately
        restored = false;
        // The File is used only for the existence log; the data is read through backupUri.
        File file = new File(FilePath);
        if(file.exists())
            Log.e("OPM Restore"," File found ...........");
        else
            Log.e("OPM Restore","File not found !!!!!!!!!!!!!!!!!!!!!!");

        // The box is read once at the start; whether it is ticked matters only at the end, in the
        // finally block.
        boolean check_box = ((CheckBox) findViewById(R.id.id_checkbox)).isChecked();
        // Restored rows get higher ids than these, so the present rows are wiped only once the
        // whole file is in, and a failed restore deletes just the rows that it added.
        DBAdapter marks = new DBAdapter(this);
        // ---open the database ---
        try {
            marks.open();
        } catch (Exception ee) {
            Log.d("OSS", "Unable to open the database");
            printRestoreErrorReport(context);
            return;
        }
        // Both ids are taken before any insert, so every row this run adds lies above them.
        long lastPatientId = marks.getLastId("patients");
        long lastPrescriptionId = marks.getLastId("prescriptions");
        Log.e("OPM Restore", "Filepath is " + FilePath);
        InputStream inputStream;
        try {
            // Opening through the content resolver works for the content URIs the picker returns,
            // where a plain file path would not.
            inputStream = getContentResolver().openInputStream(backupUri);
        } catch (FileNotFoundException e) {
            printRestoreErrorReport(context);
            Log.e("OPM Restore", "Filepath is " + e.toString());
            marks.close();
            return;
        }
        // Uses the platform default charset, the same one backup writes with.
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        try {
            // Discard the headers
            line = in.readLine();
            // The header is consumed here, so the loop below starts on the first patient line.
            line_no++;
            // readRecord joins lines until a row has 34 fields, so text fields containing line
            // breaks are put back into one record.
            while ((line = readRecord(in)) != null) {
                // The limit of -1 keeps trailing empty strings; without it, a patient line ending
                // in 22 empty fields would split into only 12 fields and fail the check below.
                String[] Patient_Record = line.split(";", -1);
                Log.e("OPM", "size of lineData is " + Patient_Record.length);

                // Returning from inside the try still runs the finally block, so the reader is
                // closed and, since restored is still false, the rows this run added are deleted.
                if( Patient_Record.length != 34) {
                    Log.e("OPM Restore", "Number of columns does not match in the opticals_manager.csv file at line " + line_no);
                    printRestoreErrorReport(context);
                    return;
                }

                long patient_id;
                /* Get and add Patient information to the database */
                int patient_gender = Integer.parseInt(Patient_Record[2]);
                if( patient_gender != 0 && patient_gender != 1 ) {
                    Log.e("OPM Restore", "Invalid gender value");
                    printRestoreErrorReport(context);
                    return;
                }
                int patient_age = Integer.parseInt(Patient_Record[3]);
                // Each insert uses its own adapter, opened and closed around it, separate from the
                // one that took the ids and does the cleanup.
                DBAdapter db = new DBAdapter(this);
                // ---open the database ---
                try {
                    db.open();
                } catch (Exception ee) {
                    Log.d("OSS", "Unable to open the database");
                    printRestoreErrorReport(context);
                    return;
                }

                // Column 0, the old patient id, is ignored and the database assigns a new id.
                // Columns 8, 9 and 7 (address, city, notes) are passed in that order.
                patient_id = db.insertPatient( Patient_Record[1] , patient_gender,  patient_age, Patient_Record[4],
                                              Patient_Record[5],Patient_Record[6],Patient_Record[8],Patient_Record[9],
                                              Patient_Record[7], Long.parseLong(Patient_Record[11]));

                // A return of -1 means the insert failed; earlier patients stay inserted until the
                // finally block removes them.
                if(patient_id == -1)
                {
                    Log.e("OPM Restore", "Failed insertPatient into the database");
                    printRestoreErrorReport(context);
                    db.close();
                    return;
                }
                db.close();
                // The next prescription_count records are read as this patient's prescriptions.
                // With a count of 2, two records are read; if the file ends first, the else branch
                // below reports the failure.
                int prescription_count = Integer.parseInt(Patient_Record[10]);
                Log.e("OPM Restore", "Prescription count for " + Patient_Record[1] + " is " + prescription_count);
                    for(int i=0; i< prescription_count; i++) {
                        if ((line = readRecord(in)) != null) {
                            String[] Prescription_Record = line.split(";", -1);
                            Log.e("OPM", "size of lineData is " + Prescription_Record.length);

                            if (Prescription_Record.length != 34) {
                                Log.e("OPM Restore", "Number of columns does not match in the opticals_manager.csv file at line " + line_no);
                                printRestoreErrorReport(context);
                                return;
                            }
                            float dv_os_sph, dv_os_cyl, dv_od_sph, dv_od_cyl, nv_os_sph, nv_os_cyl, nv_od_sph, nv_od_cyl;
                            int dv_os_axis, dv_os_va, dv_od_axis, dv_od_va, nv_os_axis, nv_os_va, nv_od_axis, nv_od_va, left_ipd, right_ipd;
                            long created_at;
                            dv_os_sph = Float.parseFloat(Prescription_Record[13]);
                            dv_os_cyl = Float.parseFloat(Prescription_Record[14]);
                            dv_os_axis = Integer.parseInt(Prescription_Record[15]);
                            dv_os_va = Integer.parseInt(Prescription_Record[16]);
                            dv_od_sph = Float.parseFloat(Prescription_Record[17]);
                            dv_od_cyl = Float.parseFloat(Prescription_Record[18]);
                            dv_od_axis = Integer.parseInt(Prescription_Record[19]);
                            dv_od_va = Integer.parseInt(Prescription_Record[20]);
                            nv_os_sph = Float.parseFloat(Prescription_Record[21]);
                            nv_os_cyl = Float.parseFloat(Prescription_Record[22]);
                            nv_os_axis = Integer.parseInt(Prescription_Record[23]);
                            nv_os_va = Integer.parseInt(Prescription_Record[24]);
                            nv_od_sph = Float.parseFloat(Prescription_Record[25]);
                            nv_od_cyl = Float.parseFloat(Prescription_Record[26]);
                            nv_od_axis = Integer.parseInt(Prescription_Record[27]);
                            nv_od_va = Integer.parseInt(Prescription_Record[28]);
                            // An empty IPD field, which backup writes for values outside 20 to 40,
                            // is restored as 0.
                            if( Prescription_Record[29] != null && !Prescription_Record[29].isEmpty() )
                                left_ipd = Integer.parseInt(Prescription_Record[29]);
                            else
                                left_ipd = 0;
                            if( Prescription_Record[30] != null && !Prescription_Record[30].isEmpty() )
                                right_ipd = Integer.parseInt(Prescription_Record[30]);
                            else
                                right_ipd = 0;
                            created_at = Long.parseLong(Prescription_Record[33]);

                            db = new DBAdapter(this);
                            // ---open the database ---
                            try {
                                db.open();
                            } catch (Exception ee) {
                                Log.d("OSS", "Unable to open the database");
                                printRestoreErrorReport(context);
                                return;
                            }

                            // The prescription is linked to the newly inserted patient id, not to
                            // the id in the file.
                            if(db.insertPrescription(dv_os_sph, dv_os_cyl,  dv_os_axis, dv_os_va,
                                    dv_od_sph, dv_od_cyl,  dv_od_axis, dv_od_va,
                                    nv_os_sph, nv_os_cyl, nv_os_axis, nv_os_va,
                                    nv_od_sph, nv_od_cyl,nv_od_axis, nv_od_va,
                                    left_ipd, right_ipd, Prescription_Record[31] , Prescription_Record[32],
                                    (int)patient_id, created_at ) == -1) {
                                Log.e("OPM Restore", "Error adding prescription!!!");
                                printRestoreErrorReport(context);
                                db.close();
                                return;
                            }
                            db.close();
                            // Called once for each inserted prescription of this patient.
                            Utility.incrementPrescriptionCount((int)patient_id, this);
                            line_no++;
                        }
                        else {
                            Log.e("OPM Restore", "Prescription missing.... something wrong");
                            printRestoreErrorReport(context);
                            return;
                        }
                    }
                line_no++;
            }
            // Reached only when every record has been read and inserted without error.
            restored = true;
        } catch (IOException | NumberFormatException e) {
            printRestoreErrorReport(context);
        } finally {
            in.close();
            // After a failure the third argument is true, which removes the rows this run added.
            // After a success with the box ticked it is false, which removes the rows that were
            // there before. After a success with the box unticked nothing is deleted, so the
            // restored rows sit alongside the existing ones.
            if (!restored || check_box)
                marks.deleteRowsByLastId(lastPatientId, lastPrescriptionId, !restored);
            marks.close();
        }
    }

    /**
     * Reads one row of the backup file. A line break inside a text field splits the row over lines
     * with fewer than 34 columns, so lines are joined until the row has 34.
     */
    private static String readRecord(BufferedReader in) throws IOException {
        String line = in.readLine();
        String next;
        // Example: a patient line whose notes contain one line break is read as two lines, the
        // first with 7 separators (8 fields) and the second with 26. They are joined with "\n"
        // into 33 separators, or 34 fields. If the file ends in the middle of a row, the partial
        // line is returned and then fails the 34-column check.
        while (line != null && line.split(";", -1).length < 34 && (next = in.readLine()) != null)
            line += "\n" + next;
        return line;
    }

    /**
     * Runs restore off the UI thread and shows the progress bar while it runs.
     */
    private class AsyncTaskRestore extends AsyncTask<Void, Void, Void>
    {
        Context context;
        ProgressBar pb;
        AsyncTaskRestore(Context c) {
            context = c;
        }

        @Override
        protected Void doInBackground(Void... args) {
            try {
                // restore reports its own failures through alerts, so an IOException reaching this
                // point is only logged.
                restore(context);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so the bar is visible for
            // the whole restore.
            pb = (ProgressBar) findViewById(R.id.pb);
            pb.setVisibility(View.VISIBLE);
        }
        @Override
        protected void onPostExecute(Void result) {
            // A failed restore stays on this screen, under its error alert.
            if (restored) {
                // CLEAR_TOP returns to an existing MainActivity and removes the activities above
                // it, including this one, which finish also ends.
                Intent mainPageIntent = new Intent( getBaseContext(), MainActivity.class);
                mainPageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainPageIntent);
                finish();
            }
            pb.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs backup off the UI thread and records the time and path of a successful backup.
     */
    private class AsyncTaskBackup extends AsyncTask<Object, Object, Boolean>
    {
        Context context;
        ProgressBar pb;
        AsyncTaskBackup(Context c) {
            context = c;
        }

        @Override
        protected Boolean doInBackground(Object... params) {

            // The result stays null when backup throws IOException; the error alert is then shown
            // from here instead.
            Boolean result = null;
            try {
                result = backup(context);
            } catch (IOException e) {
                e.printStackTrace();
                errorBackup(context);
            }
            return result;
        }
        @Override
        protected void onPreExecute() {
            pb = (ProgressBar) findViewById(R.id.pb);
            pb.setVisibility(View.VISIBLE);
        }
        @Override
        protected void onPostExecute(Boolean backup_status) {

            pb.setVisibility(View.INVISIBLE);

            // Boolean.TRUE.equals treats both null and false as failure, so only a completed
            // backup updates the screen and the stored values.
            if(Boolean.TRUE.equals(backup_status)) {

                // Formats the current time with a US locale, giving an English month abbreviation
                // and a 12-hour clock with an AM/PM marker; the text is only displayed and never
                // parsed.
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy  hh:mm a", Locale.US);
                Calendar cal = Calendar.getInstance();
                String timestamp = sdf.format(cal.getTime());

                TextView backup_time_value = (TextView) findViewById(R.id.id_backup_time_value);
                backup_time_value.setText(timestamp);
                backup_time_value.setVisibility(View.VISIBLE);

                TextView backup_file_path = (TextView) findViewById(R.id.id_backup_path);
                backup_file_path.setText(fPath);
                backup_file_path.setVisibility(View.VISIBLE);

                TextView backup_path_maker =(TextView) findViewById(R.id.id_backup_path_maker);
                backup_path_maker.setVisibility(View.INVISIBLE);

                // commit writes both keys synchronously, so onCreate shows them the next time the
                // screen opens.
                SharedPreferences settings = context.getSharedPreferences("opticalsData", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("backupFile", fPath);
                editor.putString("backupTime", timestamp);
                editor.commit();
            }
        }
    }

 }
