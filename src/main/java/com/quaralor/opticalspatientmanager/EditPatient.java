/*
 * One form serves both adding and editing a patient. onCreate copies the intent extras into the
 * eight text fields and the gender button, savePatient validates and writes through DBAdapter, and
 * deletePatient asks before removing the row. The id field, set once in onCreate, decides every
 * branch. With -1 the form inserts, hides Delete and leaves the screen below open. With any other
 * value it updates or deletes by that id and also closes the profile when returning to the list.
 * originalName and originalMobile keep the values the form opened with and go to the update
 * alongside the new ones.
 */
package com.quaralor.opticalspatientmanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.Toast;

/**
 * Edits the patient that ViewPatientFragment.editPatient hands over in its extras, or, started
 * without an "id", adds a new one.
 */
public class EditPatient extends AppCompatActivity {

    /**
     * -1 when a new patient is being added.
     */
    int id;
    /**
     * Name and mobile as they were when the form opened; updateCustomer receives them next to the
     * edited values.
     */
    String originalName, originalMobile;

    /**
     * The text fields in form order. Name, age and mobile, the first three, are required.
     */
    final int[] wrapperIds = {R.id.nameWrapper, R.id.ageWrapper, R.id.mobileWrapper, R.id.mobileAltWrapper,
            R.id.emailWrapper, R.id.notesWrapper, R.id.addressWrapper, R.id.cityWrapper};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_patient);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Intent in = getIntent();
        // An intent without an "id" extra, such as the one from MainActivity.addPatient, yields -1
        // and so an empty add form.
        id = in.getIntExtra("id", -1);
        if (id != -1) {
            originalName = in.getStringExtra("patientName");
            originalMobile = in.getStringExtra("patientMobile");
            // The form shows the age that the profile shows; saving makes it the new reference.
            short age = Utility.calculateAge((short) in.getIntExtra("patientAge", 0),
                    in.getLongExtra("patientAgeReferenceDate", 0));
            // The order must match wrapperIds, because the loop below puts values[i] into field i;
            // notes therefore sit sixth, before address and city.
            String[] values = {originalName, Short.toString(age), originalMobile,
                    in.getStringExtra("patientMobileAlt"), in.getStringExtra("patientEmail"),
                    in.getStringExtra("patientNotes"), in.getStringExtra("patientAddress"),
                    in.getStringExtra("patientCity")};
            for (int i = 0; i < wrapperIds.length; i++) {
                ((TextInputLayout) findViewById(wrapperIds[i])).getEditText().setText(values[i]);
            }
            ((RadioButton) findViewById(R.id.idFemale)).setChecked(in.getIntExtra("patientGender", 0) == 1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_menu, menu);
        // A patient that is not saved yet has nothing to delete.
        menu.findItem(R.id.idDelete).setVisible(id != -1);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
        } else if (itemId == R.id.idSave) {
            savePatient();
        } else if (itemId == R.id.idDelete) {
            deletePatient();
        } else if (itemId == R.id.idPatientList) {
            backToPatientList();
        } else if (itemId == R.id.idBackup) {
            startActivity(new Intent(this, Backup.class));
        } else if (itemId == R.id.idContactUs) {
            startActivity(new Intent(this, ContactUsActivity.class));
        } else if (itemId == R.id.idExit) {
            // Exit only sends the task to the back; the activities stay alive.
            moveTaskToBack(true);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Checks the form, then adds or updates the patient and closes. On an error the screen stays
     * open with the message on the first field at fault.
     */
    public void savePatient() {
        // Every field is read first with its old error cleared, so a field fixed since the last
        // try stops showing its message.
        String[] values = new String[wrapperIds.length];
        for (int i = 0; i < wrapperIds.length; i++) {
            TextInputLayout wrapper = (TextInputLayout) findViewById(wrapperIds[i]);
            wrapper.setError(null);
            values[i] = wrapper.getEditText().getText().toString();
        }
        // Fields are checked in form order and the first fault ends the save, so one error shows
        // at a time: an empty name plus a ';' in city shows only "Required" on name.
        for (int i = 0; i < wrapperIds.length; i++) {
            String error = null;
            // Only indexes 0 to 2, name, age and mobile, must be non-empty; the other fields may
            // stay blank.
            if (i < 3 && values[i].isEmpty()) {
                error = "Required";
            } else if (values[i].indexOf(';') >= 0) {
                // Backup separates the fields with ';'.
                error = "Semicolon (;) not allowed in any fields !!!";
            }
            if (error != null) {
                ((TextInputLayout) findViewById(wrapperIds[i])).setError(error);
                return;
            }
        }
        int gender = ((RadioButton) findViewById(R.id.idFemale)).isChecked() ? 1 : 0;
        // values[1] is the age field, already known to be non-empty here.
        int age = Integer.parseInt(values[1]);

        DBAdapter db = new DBAdapter(this);
        try {
            // If the database cannot be opened, the save is dropped with only a log line and the
            // form stays open.
            db.open();
        } catch (Exception e) {
            Log.d("OSS", "Unable to open the database");
            return;
        }
        // The reference date 0 makes now the date at which the saved age holds.
        long result;
        if (id == -1) {
            // values[5], the notes, is passed after address (6) and city (7), and 0 as the last
            // argument.
            result = db.insertPatient(values[0], gender, age, values[2], values[3], values[4], values[6],
                    values[7], values[5], 0);
        } else {
            // The row is matched by id, and the name and mobile the form opened with go in
            // together with the edited values.
            result = db.updateCustomer(id, originalName, originalMobile, values[0], age, gender, values[2],
                    values[3], values[4], values[6], values[7], values[5], 0);
        }
        db.close();
        // Either way the form closes; a failed save only shows a toast.
        if (result == -1) {
            Toast.makeText(getApplicationContext(), "Failed to save the Patient!!!", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), "Patient saved successfully", Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    public void deletePatient() {
        // Nothing is removed until the user confirms; No just dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Deleting Patient")
                .setMessage("Are you sure you want to delete this Patient Permanently?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DBAdapter db = new DBAdapter(getApplicationContext());
                        try {
                            db.open();
                        } catch (Exception e) {
                            Log.d("OSS", "Unable to open the database");
                            return;
                        }
                        // Only a result of exactly 1 counts as success and closes the profile and
                        // this form; any other result leaves both open.
                        if (db.deletePatientById(id) == 1) {
                            Toast.makeText(getApplicationContext(), "Patient Deleted Successfully!!!", Toast.LENGTH_SHORT).show();
                            backToPatientList();
                        } else {
                            Toast.makeText(getApplicationContext(), "Unable to delete the Patient Record", Toast.LENGTH_SHORT).show();
                        }
                        db.close();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * A patient being edited was opened from its profile, which closes too; the list lies below.
     */
    private void backToPatientList() {
        if (id != -1) {
            // When editing, the profile last created is the one that opened this form, so it
            // closes and the list shows.
            PatientProfileActivity.patientProfileActivity.finish();
        }
        finish();
    }
}
