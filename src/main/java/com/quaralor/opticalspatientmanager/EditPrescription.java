/*
 * Loads one prescription row by the id passed in the intent, shows it in a screen of spinners and
 * two text fields, and from the options menu either writes the edited values back or deletes the
 * row. onCreate reads the row once through DBAdapter, keeps the row id, patient id and creation
 * time in fields, then closes the database. updatePrescription and deletePrescription later open
 * their own DBAdapter instances. Powers and axes are matched to spinner entries by formatted text
 * on load and parsed back from the selected text on save. Visual acuity is saved as the selected
 * position and turned back into a label by Utility on load.
 */
package com.quaralor.opticalspatientmanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Screen for editing or deleting a single stored prescription; the fields below carry state from
 * onCreate to the save and delete handlers.
 */
public class EditPrescription extends AppCompatActivity {

    /**
     * Row id used by updatePrescription. It is overwritten in onCreate with the "_id" column when
     * the row is found.
     */
    int id;
    /**
     * Creation timestamp read from "created_at". It is passed back unchanged on update, so the row
     * keeps its original time; it stays 0 if no row was found.
     */
    long dt;
    /**
     * Owner of the prescription, from the "patientId" extra (-1 if absent). It is passed to the
     * update and used to decrement the patient's prescription count after a delete.
     */
    int patientId;
    /**
     * Adapter used only while onCreate reads the row; the save and delete paths create local
     * adapters instead.
     */
    DBAdapter db;
    /**
     * Id from the "prescriptionId" extra with -1 as the default; deletePrescription deletes by
     * this value rather than by id.
     */
    int prescriptionId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The locals below are defaults that stay in effect when no row is found, for example both
        // IPDs at 11 and empty text fields.
        super.onCreate(savedInstanceState);

        float dv_os_sph = 0.0f, dv_os_cyl = 0.0f;
        int dv_os_axis = 0, dv_os_va = 0;
        float dv_od_sph = 0.0f, dv_od_cyl = 0.0f;
        int dv_od_axis = 0, dv_od_va = 0;
        float nv_os_sph = 0.0f, nv_os_cyl = 0.0f;
        int nv_os_axis = 0, nv_os_va = 0;
        float nv_od_sph = 0.0f, nv_od_cyl = 0.0f;
        int nv_od_axis = 0, nv_od_va = 0;
        int left_ipd = 11, right_ipd = 11;
        String checkedBy = null, suggestions = null;

        setContentView(R.layout.edit_prescription);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The same extra is read again below with a default of 0 into id; only prescriptionId
        // keeps -1 for a missing extra.
        prescriptionId = getIntent().getIntExtra("prescriptionId", -1);
        patientId = getIntent().getIntExtra("patientId", -1);
        db = new DBAdapter(this);
        try {
            // If opening fails, onCreate returns with the layout shown but no spinner adapters set
            // and no values loaded.
            db.open();
        } catch (Exception e) {
            Log.d("OSS", "Unable to open the database");
            return;
        }
        // A missing extra here queries id 0.
        id = getIntent().getIntExtra("prescriptionId", 0);
        Cursor c = db.getPrescriptionById(id);

        // An empty cursor leaves every local at its default declared above and leaves dt at 0.
        if (c.getCount() > 0) {
            c.moveToFirst();
            id = c.getInt(c.getColumnIndex("_id"));

            dv_os_sph = c.getFloat(c.getColumnIndex("dv_os_sph"));
            dv_os_cyl = c.getFloat(c.getColumnIndex("dv_os_cyl"));
            dv_os_axis = c.getInt(c.getColumnIndex("dv_os_axis"));
            dv_os_va = c.getInt(c.getColumnIndex("dv_os_va"));

            dv_od_sph = c.getFloat(c.getColumnIndex("dv_od_sph"));
            dv_od_cyl = c.getFloat(c.getColumnIndex("dv_od_cyl"));
            dv_od_axis = c.getInt(c.getColumnIndex("dv_od_axis"));
            dv_od_va = c.getInt(c.getColumnIndex("dv_od_va"));

            nv_os_sph = c.getFloat(c.getColumnIndex("nv_os_sph"));
            nv_os_cyl = c.getFloat(c.getColumnIndex("nv_os_cyl"));
            nv_os_axis = c.getInt(c.getColumnIndex("nv_os_axis"));
            nv_os_va = c.getInt(c.getColumnIndex("nv_os_va"));

            nv_od_sph = c.getFloat(c.getColumnIndex("nv_od_sph"));
            nv_od_cyl = c.getFloat(c.getColumnIndex("nv_od_cyl"));
            nv_od_axis = c.getInt(c.getColumnIndex("nv_od_axis"));
            nv_od_va = c.getInt(c.getColumnIndex("nv_od_va"));

            left_ipd = c.getInt(c.getColumnIndex("left_ipd"));
            right_ipd = c.getInt(c.getColumnIndex("right_ipd"));

            checkedBy = c.getString(c.getColumnIndex("checkedby"));
            suggestions = c.getString(c.getColumnIndex("suggestions"));

            dt = c.getLong(c.getColumnIndex("created_at"));
        }

        // The cursor and database are closed before any UI work, so every value must already be
        // copied into locals or fields by this point.
        c.close();
        db.close();

        // Exactly two fraction digits make each value match the spinner text by exact string, e.g.
        // 0.5f becomes "0.50" and -1.25f becomes "-1.25". Locale.US keeps the spinners' decimal
        // point whatever the device locale is.
        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);

        Spinner s = (Spinner) findViewById(R.id.id_dv_os_sph);
        // Each spinner gets its own adapter built from a string-array resource. setSelection then
        // looks up the stored value's text in that adapter, so the text must match an array entry
        // character for character.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.power_values, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        s.setAdapter(adapter);
        String powerS = formatter.format(dv_os_sph);

        // The formatter emits no plus sign, so positive values get one added to match the array
        // text. For example, 1.5f becomes "1.50" and then "+1.50", while 0.0f stays "0.00" and
        // -0.75f stays "-0.75". getPosition returns -1 when the text is not in the array.
        if (dv_os_sph > 0.0f) {
            powerS = "+" + powerS;
            s.setSelection(adapter.getPosition(powerS));
        } else {
            s.setSelection(adapter.getPosition(powerS));
        }

        s = (Spinner) findViewById(R.id.id_dv_os_cyl);
        adapter = ArrayAdapter.createFromResource(this, R.array.cyl_values, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        s.setAdapter(adapter);
        powerS = formatter.format(dv_os_cyl);

        // The same plus-sign rule applies against the cyl_values array; for example, 0.25f is
        // looked up as "+0.25".
        if (dv_os_cyl > 0.0f) {
            powerS = "+" + powerS;
            s.setSelection(adapter.getPosition(powerS));
        } else {
            s.setSelection(adapter.getPosition(powerS));
        }

        s = (Spinner) findViewById(R.id.id_dv_os_cyl_axis);
        adapter = ArrayAdapter.createFromResource(this, R.array.axis, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        s.setAdapter(adapter);
        // Axis is matched as a plain integer string, so 90 is looked up as "90". No formatter or
        // sign is applied here.
        s.setSelection(adapter.getPosition(Integer.toString(dv_os_axis)));

        s = (Spinner) findViewById(R.id.id_dv_os_va);
        adapter = ArrayAdapter.createFromResource(this, R.array.dv_va, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        s.setAdapter(adapter);
        // The stored acuity is a position index saved by updatePrescription. Utility.getDvVa turns
        // it back into the label, which is then searched for in the dv_va array.
        s.setSelection(adapter.getPosition(Utility.getDvVa(dv_os_va)));


        // The next sections repeat the same pattern for the right-eye distance values, then for
        // near-vision left and right. Near vision uses the nv_va array and Utility.getNvVa for
        // acuity.
        s = (Spinner) findViewById(R.id.id_dv_od_sph);
        adapter = ArrayAdapter.createFromResource(this, R.array.power_values, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        s.setAdapter(adapter);
        powerS = formatter.format(dv_od_sph);

        if (dv_od_sph > 0.0f) {
            powerS = "+" + powerS;
            s.setSelection(adapter.getPosition(powerS));
        } else {
            s.setSelection(adapter.getPosition(powerS));
        }

        s = (Spinner) findViewById(R.id.id_dv_od_cyl);
        adapter = ArrayAdapter.createFromResource(this, R.array.cyl_values, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        s.setAdapter(adapter);
        powerS = formatter.format(dv_od_cyl);

        if (dv_od_cyl > 0.0f) {
            powerS = "+" + powerS;
            s.setSelection(adapter.getPosition(powerS));
        } else {
            s.setSelection(adapter.getPosition(powerS));
        }

        s = (Spinner) findViewById(R.id.id_dv_od_cyl_axis);
        adapter = ArrayAdapter.createFromResource(this, R.array.axis, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        s.setAdapter(adapter);
        s.setSelection(adapter.getPosition(Integer.toString(dv_od_axis)));

        s = (Spinner) findViewById(R.id.id_dv_od_va);
        adapter = ArrayAdapter.createFromResource(this, R.array.dv_va, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        s.setAdapter(adapter);
        s.setSelection(adapter.getPosition(Utility.getDvVa(dv_od_va)));


        s = (Spinner) findViewById(R.id.id_nv_os_sph);
        adapter = ArrayAdapter.createFromResource(this, R.array.power_values, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        s.setAdapter(adapter);
        powerS = formatter.format(nv_os_sph);

        if (nv_os_sph > 0.0f) {
            powerS = "+" + powerS;
            s.setSelection(adapter.getPosition(powerS));
        } else {
            s.setSelection(adapter.getPosition(powerS));
        }

        s = (Spinner) findViewById(R.id.id_nv_os_cyl);
        adapter = ArrayAdapter.createFromResource(this, R.array.cyl_values, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        s.setAdapter(adapter);
        powerS = formatter.format(nv_os_cyl);

        if (nv_os_cyl > 0.0f) {
            powerS = "+" + powerS;
            s.setSelection(adapter.getPosition(powerS));
        } else {
            s.setSelection(adapter.getPosition(powerS));
        }

        s = (Spinner) findViewById(R.id.id_nv_os_cyl_axis);
        adapter = ArrayAdapter.createFromResource(this, R.array.axis, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        s.setAdapter(adapter);
        s.setSelection(adapter.getPosition(Integer.toString(nv_os_axis)));

        s = (Spinner) findViewById(R.id.id_nv_os_va);
        adapter = ArrayAdapter.createFromResource(this, R.array.nv_va, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        s.setAdapter(adapter);
        // Near-vision acuity round-trips through Utility.getNvVa rather than getDvVa, because it
        // indexes a different array.
        s.setSelection(adapter.getPosition(Utility.getNvVa(nv_os_va)));


        s = (Spinner) findViewById(R.id.id_nv_od_sph);
        adapter = ArrayAdapter.createFromResource(this, R.array.power_values, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        s.setAdapter(adapter);
        powerS = formatter.format(nv_od_sph);

        if (nv_od_sph > 0.0f) {
            powerS = "+" + powerS;
            s.setSelection(adapter.getPosition(powerS));
        } else {
            s.setSelection(adapter.getPosition(powerS));
        }

        s = (Spinner) findViewById(R.id.id_nv_od_cyl);
        adapter = ArrayAdapter.createFromResource(this, R.array.cyl_values, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        s.setAdapter(adapter);
        powerS = formatter.format(nv_od_cyl);

        if (nv_od_cyl > 0.0f) {
            powerS = "+" + powerS;
            s.setSelection(adapter.getPosition(powerS));
        } else {
            s.setSelection(adapter.getPosition(powerS));
        }

        s = (Spinner) findViewById(R.id.id_nv_od_cyl_axis);
        adapter = ArrayAdapter.createFromResource(this, R.array.axis, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        s.setAdapter(adapter);
        s.setSelection(adapter.getPosition(Integer.toString(nv_od_axis)));

        s = (Spinner) findViewById(R.id.id_nv_od_va);
        adapter = ArrayAdapter.createFromResource(this, R.array.nv_va, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        s.setAdapter(adapter);
        s.setSelection(adapter.getPosition(Utility.getNvVa(nv_od_va)));

        // IPD is matched as its integer text. On save, the "--" entry is stored as 0, so a saved 0
        // is looked up here as "0".
        s = (Spinner) findViewById(R.id.id_left_ipd);
        adapter = ArrayAdapter.createFromResource(this, R.array.ipd_values, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        s.setAdapter(adapter);
        s.setSelection(adapter.getPosition(Integer.toString(left_ipd)));

        s = (Spinner) findViewById(R.id.id_right_ipd);
        adapter = ArrayAdapter.createFromResource(this, R.array.ipd_values, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        s.setAdapter(adapter);
        s.setSelection(adapter.getPosition(Integer.toString(right_ipd)));

        EditText eT = (EditText) findViewById(R.id.idRemarks);
        // Only non-empty strings are written, so a null or empty column leaves the field with
        // whatever the layout provides.
        if (suggestions != null && !suggestions.isEmpty()){
            eT.setText(suggestions);
        }

        eT = (EditText) findViewById(R.id.idExaminedBy);
        if (checkedBy != null && !checkedBy.isEmpty()){
            eT.setText(checkedBy);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated edit_menu visible in the toolbar.
        getMenuInflater().inflate(R.menu.edit_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This local id shadows the field id and holds only the menu item id. ret stays true for
        // every handled item except those that reach the final else.
        int id = item.getItemId();
        boolean ret = true;

        if (id == android.R.id.home) {
            // The toolbar's home/up arrow behaves the same as the system back button.
            onBackPressed();
        } else {
            // save and delete still fall through to the default handler below
            if (id == R.id.idSave) {
                // updatePrescription may finish the activity, but control still returns here and
                // continues through the chain below.
                updatePrescription();
            }
            if (id == R.id.idDelete) {
                deletePrescription();
            }
            if (id == R.id.idPatientList) {
                // Requires the static activity references on PatientProfileActivity and
                // ViewPrescription to be set. Both screens and this one are finished so the user
                // lands on whatever activity lies below them.
                PatientProfileActivity.patientProfileActivity.finish();
                ViewPrescription.viewPrescriptionActivity.finish();
                finish();
            } else if (id == R.id.idBackup) {
                // Backup is started before ViewPrescription and this activity are finished, so the
                // new screen is on top once they close.
                Intent i = new Intent(this, Backup.class);
                startActivity(i);
                ViewPrescription.viewPrescriptionActivity.finish();
                finish();
            } else if (id == R.id.idContactUs) {
                Intent i = new Intent(this, ContactUsActivity.class);
                startActivity(i);
            } else if (id == R.id.idExit) {
                // Sends the whole task to the background without finishing any activity.
                moveTaskToBack(true);
            } else {
                ret = super.onOptionsItemSelected(item);
            }
        }

        return ret;
    }

    /**
     * Reads every spinner and text field back into values and saves them over the row identified
     * by the field id. It finishes the activity once the database update has been attempted, and
     * does nothing beyond showing an error if validation fails.
     */
    public void updatePrescription() {
        Spinner s = (Spinner) findViewById(R.id.id_dv_os_sph);
        String selection = (String) s.getSelectedItem();
        // Float.parseFloat accepts the leading plus from the array text, so "+1.50" gives 1.5f and
        // "-0.75" gives -0.75f.
        float dv_os_sph = Float.parseFloat(selection);

        s = (Spinner) findViewById(R.id.id_dv_os_cyl);
        selection = (String) s.getSelectedItem();
        float dv_os_cyl = Float.parseFloat(selection);

        s = (Spinner) findViewById(R.id.id_dv_os_cyl_axis);
        selection = (String) s.getSelectedItem();
        // Integer.parseInt also accepts a leading plus sign. Axis entries are expected to be plain
        // integers such as "180".
        int dv_os_axis = Integer.parseInt(selection);

        s = (Spinner) findViewById(R.id.id_dv_os_va);
        // Acuity is stored as the selected index, not the label. This is the value onCreate later
        // passes to Utility.getDvVa.
        int dv_os_va = s.getSelectedItemPosition();

        s = (Spinner) findViewById(R.id.id_dv_od_sph);
        selection = (String) s.getSelectedItem();
        float dv_od_sph = Float.parseFloat(selection);

        s = (Spinner) findViewById(R.id.id_dv_od_cyl);
        selection = (String) s.getSelectedItem();
        float dv_od_cyl = Float.parseFloat(selection);

        s = (Spinner) findViewById(R.id.id_dv_od_cyl_axis);
        selection = (String) s.getSelectedItem();
        int dv_od_axis = Integer.parseInt(selection);
        s = (Spinner) findViewById(R.id.id_dv_od_va);
        int dv_od_va = s.getSelectedItemPosition();

        s = (Spinner) findViewById(R.id.id_nv_os_sph);
        selection = (String) s.getSelectedItem();
        float nv_os_sph = Float.parseFloat(selection);

        s = (Spinner) findViewById(R.id.id_nv_os_cyl);
        selection = (String) s.getSelectedItem();
        float nv_os_cyl = Float.parseFloat(selection);

        s = (Spinner) findViewById(R.id.id_nv_os_cyl_axis);
        selection = (String) s.getSelectedItem();
        int nv_os_axis = Integer.parseInt(selection);

        s = (Spinner) findViewById(R.id.id_nv_os_va);
        int nv_os_va = s.getSelectedItemPosition();

        s = (Spinner) findViewById(R.id.id_nv_od_sph);
        selection = (String) s.getSelectedItem();
        float nv_od_sph = Float.parseFloat(selection);

        s = (Spinner) findViewById(R.id.id_nv_od_cyl);
        selection = (String) s.getSelectedItem();
        float nv_od_cyl = Float.parseFloat(selection);

        s = (Spinner) findViewById(R.id.id_nv_od_cyl_axis);
        selection = (String) s.getSelectedItem();
        int nv_od_axis = Integer.parseInt(selection);

        s = (Spinner) findViewById(R.id.id_nv_od_va);
        int nv_od_va = s.getSelectedItemPosition();

        s = (Spinner) findViewById(R.id.id_left_ipd);
        selection = (String) s.getSelectedItem();
        int left_ipd;
        // The "--" entry cannot be parsed as an integer, so it is stored as 0. Any other entry
        // must be numeric text, or Integer.parseInt throws NumberFormatException.
        if(selection.equals("--")) {
            left_ipd = 0;
        } else {
            left_ipd = Integer.parseInt(selection);
        }

        s = (Spinner) findViewById(R.id.id_right_ipd);
        selection = (String) s.getSelectedItem();
        int right_ipd;
        if(selection.equals("--")) {
            right_ipd = 0;
        } else {
            right_ipd = Integer.parseInt(selection);
        }

        TextInputLayout wrapper = (TextInputLayout) findViewById(R.id.suggestionWrapper);
        // Both errors are cleared first, so a message left over from an earlier failed save
        // disappears once the text is corrected.
        wrapper.setError(null);
        wrapper = (TextInputLayout) findViewById(R.id.examinedByWrapper);
        wrapper.setError(null);

        EditText eT = (EditText) findViewById(R.id.idRemarks);
        String suggestions = eT.getText().toString();

        // Suggestions are checked before the examiner name, so at most one field shows an error
        // per save attempt. Only these two text fields are checked, because the spinner values
        // come from fixed arrays.
        if (suggestions.indexOf(';') >= 0) {
            Log.e("OPM", " semicolon found in suggestions");
            wrapper = (TextInputLayout) findViewById(R.id.suggestionWrapper);
            wrapper.setError("Semicolon (;) not allowed in any fields !!!");
        } else {
            eT = (EditText) findViewById(R.id.idExaminedBy);
            String checkedby = eT.getText().toString();
            if (checkedby.indexOf(';') >= 0) {
                Log.e("OPM", " semicolon found in checkedby");
                wrapper = (TextInputLayout) findViewById(R.id.examinedByWrapper);
                wrapper.setError("Semicolon (;) not allowed in any fields !!!");
            } else {
                // This local adapter shadows the field db, which was already closed in onCreate.
                DBAdapter db = new DBAdapter(this);

                try {
                    db.open();
                } catch (Exception e) {
                    Log.d("OSS", "Unable to open the database");
                }

                // id, patientId and dt come from onCreate unchanged, so the row keeps its
                // identity, owner and creation time. Only the edited values change.
                long ret = db.updatePrescription(id, dv_os_sph, dv_os_cyl, dv_os_axis, dv_os_va, dv_od_sph, dv_od_cyl, dv_od_axis,
                    dv_od_va, nv_os_sph, nv_os_cyl, nv_os_axis, nv_os_va, nv_od_sph, nv_od_cyl, nv_od_axis, nv_od_va, left_ipd,
                    right_ipd, suggestions, checkedby, patientId, dt);

                // A return of -1 from DBAdapter.updatePrescription is treated as failure; any
                // other value counts as success.
                if (ret != -1) {
                    Toast.makeText(getApplicationContext(), "Prescription updated successfully", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Failed to update Prescription!!!", Toast.LENGTH_SHORT).show();
                }

                db.close();
                // Runs after either toast, so the screen closes whether or not the update
                // succeeded.
                finish();
            }
        }
    }

    /**
     * Asks for confirmation in a dialog. Only the positive button deletes the row identified by
     * prescriptionId.
     */
    public void deletePrescription() {
        if (prescriptionId == -1) {
            Toast.makeText(getApplicationContext(), "Error deleteing prescription",  Toast.LENGTH_SHORT).show();
        }

        // show() returns immediately, and the deletion runs later in the listener on the UI thread
        // after the user answers.
        new AlertDialog.Builder(this)
                .setTitle("Deleting Prescription")
                .setMessage("Are you sure you want to delete this Prescription Permanently?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the application context because this inside the listener refers to
                        // the anonymous listener, not the activity.
                        DBAdapter db = new DBAdapter(getApplicationContext());

                        try {
                            db.open();
                        } catch (Exception e) {
                            Log.d("OSS", "Unable to open the database");
                            return;
                        }

                        // The result is compared as a count of deleted rows. 0 shows a failure
                        // message, 1 runs the success path, and any other value shows nothing
                        // before the database is closed.
                        int ret = db.deletePrescriptionById(prescriptionId);
                        if (ret == 0) {
                            Toast.makeText(getApplicationContext(), "Unable to delete the Prescription Record", Toast.LENGTH_SHORT).show();
                        } else if (ret == 1) {
                            Toast.makeText(getApplicationContext(), "Prescription Deleted Successfully!!!", Toast.LENGTH_SHORT).show();
                            // The patient's stored prescription count is decremented only after a
                            // confirmed single-row delete. Then ViewPrescription and this activity
                            // are closed.
                            Utility.decrementPrescriptionCount(patientId, getBaseContext());
                            ViewPrescription.viewPrescriptionActivity.finish();
                            finish();
                        }

                        // finish() does not stop execution, so the database is still closed after
                        // a successful delete.
                        db.close();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
}
