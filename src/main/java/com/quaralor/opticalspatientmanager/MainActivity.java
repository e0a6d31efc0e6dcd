/*
 * Lists every patient by name on the start screen. onResume reads brief rows through DBAdapter
 * into PatientBriefPojo items and hands them to a new PatientAdapter, showing an empty-list view
 * when there are none. The add button opens EditPatient in add mode, and the menu opens Backup or
 * ContactUsActivity or sends the task to the back. A call request from a list row returns through
 * onRequestPermissionsResult, which dials the number the adapter stored in patientMobileNumber.
 */
package com.quaralor.opticalspatientmanager;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.quaralor.opticalspatientmanager.adapter.PatientAdapter;
import com.quaralor.opticalspatientmanager.pojo.PatientBriefPojo;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: every patient by name, with an add button and the shared menu.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set by PatientAdapter before it asks for CALL_PHONE (request code 1); called once granted.
     */
    public static String patientMobileNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Only the layout manager is set here; the adapter is built in onResume, which always runs
        // after onCreate.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * The list is read again on every resume, so patients added, edited, restored or deleted
     * elsewhere show on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        DBAdapter db = new DBAdapter(this);
        try {
            db.open();
        } catch (Exception e) {
            Log.d("OSS", "Unable to open the database");
            // On a failed open, the list keeps whatever adapter it already had, or none on the
            // first start.
            return;
        }
        List<PatientBriefPojo> patientList = new ArrayList<>();
        Cursor c = db.getAllPatientName();
        while (c.moveToNext()) {
            // Columns are looked up by name, so their order in the query does not matter; the id
            // is read as a string.
            patientList.add(new PatientBriefPojo(c.getString(c.getColumnIndex("patient_name")),
                    c.getString(c.getColumnIndex("patient_mobile")),
                    c.getString(c.getColumnIndex("_id"))));
        }
        c.close();
        db.close();

        // The empty-list message shows only when the query returned no rows.
        findViewById(R.id.id_patientlist_empty).setVisibility(patientList.isEmpty() ? View.VISIBLE : View.GONE);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // A fresh adapter replaces the old one on every resume, with the list size passed next to
        // the list.
        recyclerView.setAdapter(new PatientAdapter(this, patientList, patientList.size(), this));
    }

    /**
     * Bound from the layout. Without an "id" extra, EditPatient adds a new patient.
     */
    public void addPatient(View v) {
        startActivity(new Intent(this, EditPatient.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.idBackup) {
            startActivity(new Intent(this, Backup.class));
        } else if (id == R.id.idContactUs) {
            startActivity(new Intent(this, ContactUsActivity.class));
        } else if (id == R.id.idExit) {
            moveTaskToBack(true);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1, the call request, is handled; any other code is ignored.
        if (requestCode != 1) {
            return;
        }
        // An empty grantResults, as a cancelled request gives, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // ACTION_CALL dials at once, which is why CALL_PHONE had to be granted first.
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + patientMobileNumber)));
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Permission required")
                    .setIcon(R.drawable.call_button)
                    .setMessage("Please ALLOW Opticals Manager to make phone calls")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    }).show();
        }
    }
}
