/*
 * Shows a form for recording one eye prescription for the patient whose id arrives in the
 * launching intent, and saves it to the local database. onCreate fills eighteen spinners from
 * string-array resources and sets their default positions. resetPrescription sets the same
 * positions again and clears both text fields. addPrescription reads every spinner, parses the
 * selected text into numbers, and rejects semicolons in the two free-text fields. It then inserts
 * one row through DBAdapter, bumps the patient's prescription count on success, and closes the
 * screen. The options menu routes to these two methods or to other screens.
 */
package com.quaralor.opticalspatientmanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

public class AddPrescription extends AppCompatActivity {

    /**
     * Patient id from the launching intent, set once in onCreate and later passed to both the
     * insert and the count update in addPrescription; it is 0 when the intent carries no "id"
     * extra.
     */
    int patient_id;
    /**
     * Builds the form: toolbar with an up arrow, the patient id, then one spinner per prescription
     * value, each bound to a fresh adapter over a string-array resource and moved to its default
     * position.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_prescription);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Add a back button for this activity
        getSupportActionBar().setHomeButtonEnabled(true);

        Intent in = getIntent();
        // A missing extra gives 0 rather than failing, so a launch without an id still opens the
        // form and saves against patient 0.
        patient_id = in.getIntExtra("id",0);

        //Setup of spinners............
        Spinner dvOsSphSpinner = (Spinner) findViewById(R.id.id_dv_os_sph);
        // powValAdapter is reused only as a variable; each createFromResource call builds a new
        // adapter, so no two spinners share one adapter or selection state.
        ArrayAdapter<CharSequence> powValAdapter = ArrayAdapter.createFromResource(this,
                R.array.power_values, android.R.layout.simple_spinner_item);
        powValAdapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        dvOsSphSpinner.setAdapter(powValAdapter);
        // These default positions (81 for sphere, 61 for cylinder, 0 for the rest) are repeated in
        // resetPrescription; change both places together or Reset will stop matching the initial
        // form.
        dvOsSphSpinner.setSelection(81);

        Spinner dvOsCylSpinner = (Spinner) findViewById(R.id.id_dv_os_cyl);
        powValAdapter = ArrayAdapter.createFromResource(this,
                R.array.cyl_values, android.R.layout.simple_spinner_item);
        powValAdapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        dvOsCylSpinner.setAdapter(powValAdapter);
        dvOsCylSpinner.setSelection(61);

        Spinner dvOsAxisSpinner = (Spinner) findViewById(R.id.id_dv_os_cyl_axis);
        powValAdapter = ArrayAdapter.createFromResource(this,
                R.array.axis, android.R.layout.simple_spinner_item);
        powValAdapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        dvOsAxisSpinner.setAdapter(powValAdapter);
        dvOsAxisSpinner.setSelection(0);

        // The acuity spinners use dv_va here and nv_va for the near-vision rows; addPrescription
        // stores their selected position, not their text, so the order of these arrays defines the
        // saved values.
        Spinner dvOsVaSpinner = (Spinner) findViewById(R.id.id_dv_os_va);
        powValAdapter = ArrayAdapter.createFromResource(this,
                R.array.dv_va, android.R.layout.simple_spinner_item);
        powValAdapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        dvOsVaSpinner.setAdapter(powValAdapter);
        dvOsVaSpinner.setSelection(0);

        Spinner dvOdSphSpinner = (Spinner) findViewById(R.id.id_dv_od_sph);
        powValAdapter = ArrayAdapter.createFromResource(this,
                R.array.power_values, android.R.layout.simple_spinner_item);
        powValAdapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        dvOdSphSpinner.setAdapter(powValAdapter);
        dvOdSphSpinner.setSelection(81);

        Spinner dvOdCylSpinner = (Spinner) findViewById(R.id.id_dv_od_cyl);
        powValAdapter = ArrayAdapter.createFromResource(this,
                R.array.cyl_values, android.R.layout.simple_spinner_item);
        powValAdapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        dvOdCylSpinner.setAdapter(powValAdapter);
        dvOdCylSpinner.setSelection(61);

        Spinner dvOdAxisSpinner = (Spinner) findViewById(R.id.id_dv_od_cyl_axis);
        powValAdapter = ArrayAdapter.createFromResource(this,
                R.array.axis, android.R.layout.simple_spinner_item);
        powValAdapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        dvOdAxisSpinner.setAdapter(powValAdapter);
        dvOdAxisSpinner.setSelection(0);

        Spinner dvOdVaSpinner = (Spinner) findViewById(R.id.id_dv_od_va);
        powValAdapter = ArrayAdapter.createFromResource(this,
                R.array.dv_va, android.R.layout.simple_spinner_item);
        powValAdapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        dvOdVaSpinner.setAdapter(powValAdapter);
        dvOdVaSpinner.setSelection(0);

        Spinner nvOsSphSpinner = (Spinner) findViewById(R.id.id_nv_os_sph);
        powValAdapter = ArrayAdapter.createFromResource(this,
                R.array.power_values, android.R.layout.simple_spinner_item);
        powValAdapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        nvOsSphSpinner.setAdapter(powValAdapter);
        nvOsSphSpinner.setSelection(81);

        Spinner nvOsCylSpinner = (Spinner) findViewById(R.id.id_nv_os_cyl);
        powValAdapter = ArrayAdapter.createFromResource(this,
                R.array.cyl_values, android.R.layout.simple_spinner_item);
        powValAdapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        nvOsCylSpinner.setAdapter(powValAdapter);
        nvOsCylSpinner.setSelection(61);

        Spinner nvOsAxisSpinner = (Spinner) findViewById(R.id.id_nv_os_cyl_axis);
        powValAdapter = ArrayAdapter.createFromResource(this,
                R.array.axis, android.R.layout.simple_spinner_item);
        powValAdapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        nvOsAxisSpinner.setAdapter(powValAdapter);
        nvOsAxisSpinner.setSelection(0);

        Spinner nvOsVaSpinner = (Spinner) findViewById(R.id.id_nv_os_va);
        powValAdapter = ArrayAdapter.createFromResource(this,
                R.array.nv_va, android.R.layout.simple_spinner_item);
        powValAdapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        nvOsVaSpinner.setAdapter(powValAdapter);
        nvOsVaSpinner.setSelection(0);

        Spinner nvOdSphSpinner = (Spinner) findViewById(R.id.id_nv_od_sph);
        powValAdapter = ArrayAdapter.createFromResource(this,
                R.array.power_values, android.R.layout.simple_spinner_item);
        powValAdapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        nvOdSphSpinner.setAdapter(powValAdapter);
        nvOdSphSpinner.setSelection(81);

        Spinner nvOdCylSpinner = (Spinner) findViewById(R.id.id_nv_od_cyl);
        powValAdapter = ArrayAdapter.createFromResource(this,
                R.array.cyl_values, android.R.layout.simple_spinner_item);
        powValAdapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        nvOdCylSpinner.setAdapter(powValAdapter);
        nvOdCylSpinner.setSelection(61);

        Spinner nvOdAxisSpinner = (Spinner) findViewById(R.id.id_nv_od_cyl_axis);
        powValAdapter = ArrayAdapter.createFromResource(this,
                R.array.axis, android.R.layout.simple_spinner_item);
        powValAdapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        nvOdAxisSpinner.setAdapter(powValAdapter);
        nvOdAxisSpinner.setSelection(0);

        Spinner nvOdVaSpinner = (Spinner) findViewById(R.id.id_nv_od_va);
        powValAdapter = ArrayAdapter.createFromResource(this,
                R.array.nv_va, android.R.layout.simple_spinner_item);
        powValAdapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        nvOdVaSpinner.setAdapter(powValAdapter);
        nvOdVaSpinner.setSelection(0);

        // The IPD arrays may contain the entry "--", which addPrescription stores as 0, so
        // position 0 here need not be a number.
        Spinner leftIpdSpinner = (Spinner) findViewById(R.id.id_left_ipd);
        powValAdapter = ArrayAdapter.createFromResource(this,
                R.array.ipd_values, android.R.layout.simple_spinner_item);
        powValAdapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        leftIpdSpinner.setAdapter(powValAdapter);
        leftIpdSpinner.setSelection(0);

        Spinner rightIpdSpinner = (Spinner) findViewById(R.id.id_right_ipd);
        powValAdapter = ArrayAdapter.createFromResource(this,
                R.array.ipd_values, android.R.layout.simple_spinner_item);
        powValAdapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        rightIpdSpinner.setAdapter(powValAdapter);
        rightIpdSpinner.setSelection(0);

    }

    /**
     * Returning true makes the inflated menu visible in the toolbar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_prescription_menu, menu);
        return true;
    }

    /**
     * Dispatches menu items; ans stays true for every item handled here and otherwise takes the
     * superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ans = true;
        int id = item.getItemId();
        // The up arrow behaves like the system back key, so the form closes without saving.
        if(id == android.R.id.home){
            onBackPressed();
        }//for back button
        else{

            // idAdd and idReset are tested by separate ifs before the else-if chain below; since
            // neither matches that chain, its final else also passes those items to the
            // superclass, and that result is what gets returned.
            if(id == R.id.idAdd){
                addPrescription(null);
            }
            if(id == R.id.idReset){
                resetPrescription(null);
            }
            if(id == R.id.idPatientList){
                Intent i = new Intent(this, MainActivity.class);
                startActivity(i);
                // Finishing removes this unsaved form from the back stack, so Back from the
                // patient list does not return here.
                finish();

            }
            else if (id == R.id.idBackup){
                Intent i = new Intent(this,Backup.class);
                startActivity(i);
            }
            else if (id == R.id.idContactUs){
                Intent i = new Intent(this, ContactUsActivity.class);
                startActivity(i);
            }
            else if (id == R.id.idExit){
                // Sends the whole task to the background without finishing this activity, so the
                // form keeps its contents if the user returns.
                moveTaskToBack(true);
            }else {
                ans = super.onOptionsItemSelected(item);
            }
        }
        return ans;
    }

    /**
     * Restores every spinner to the positions set in onCreate and empties both text fields; the
     * View parameter fits a layout click handler, the menu passes null, and v is never read.
     */
    public void resetPrescription(View v){
        Spinner dvOsSphSpinner = (Spinner) findViewById(R.id.id_dv_os_sph);
        dvOsSphSpinner.setSelection(81);

        Spinner dvOsCylSpinner = (Spinner) findViewById(R.id.id_dv_os_cyl);
        dvOsCylSpinner.setSelection(61);

        Spinner dvOsAxisSpinner = (Spinner) findViewById(R.id.id_dv_os_cyl_axis);
        dvOsAxisSpinner.setSelection(0);

        Spinner dvOsVaSpinner = (Spinner) findViewById(R.id.id_dv_os_va);
        dvOsVaSpinner.setSelection(0);

        Spinner dvOdSphSpinner = (Spinner) findViewById(R.id.id_dv_od_sph);
        dvOdSphSpinner.setSelection(81);

        Spinner dvOdCylSpinner = (Spinner) findViewById(R.id.id_dv_od_cyl);
        dvOdCylSpinner.setSelection(61);

        Spinner dvOdAxisSpinner = (Spinner) findViewById(R.id.id_dv_od_cyl_axis);
        dvOdAxisSpinner.setSelection(0);

        Spinner dvOdVaSpinner = (Spinner) findViewById(R.id.id_dv_od_va);
        dvOdVaSpinner.setSelection(0);

        Spinner nvOsSphSpinner = (Spinner) findViewById(R.id.id_nv_os_sph);
        nvOsSphSpinner.setSelection(81);

        Spinner nvOsCylSpinner = (Spinner) findViewById(R.id.id_nv_os_cyl);
        nvOsCylSpinner.setSelection(61);

        Spinner nvOsAxisSpinner = (Spinner) findViewById(R.id.id_nv_os_cyl_axis);
        nvOsAxisSpinner.setSelection(0);

        Spinner nvOsVaSpinner = (Spinner) findViewById(R.id.id_nv_os_va);
        nvOsVaSpinner.setSelection(0);

        Spinner nvOdSphSpinner = (Spinner) findViewById(R.id.id_nv_od_sph);
        nvOdSphSpinner.setSelection(81);

        Spinner nvOdCylSpinner = (Spinner) findViewById(R.id.id_nv_od_cyl);
        nvOdCylSpinner.setSelection(61);

        Spinner nvOdAxisSpinner = (Spinner) findViewById(R.id.id_nv_od_cyl_axis);
        nvOdAxisSpinner.setSelection(0);

        Spinner nvOdVaSpinner = (Spinner) findViewById(R.id.id_nv_od_va);
        nvOdVaSpinner.setSelection(0);

        Spinner leftIpdSpinner = (Spinner) findViewById(R.id.id_left_ipd);
        leftIpdSpinner.setSelection(0);

        Spinner rightIpdSpinner = (Spinner) findViewById(R.id.id_right_ipd);
        rightIpdSpinner.setSelection(0);

        final EditText eT = (EditText) findViewById(R.id.idRemarks);
        eT.setText("");

        final EditText eT1 = (EditText) findViewById(R.id.idExaminedBy);
        eT1.setText("");
    }

    /**
     * Collects the form into one database row. The sphere, cylinder and axis spinners are parsed
     * from their selected text, so their arrays must hold numbers Float.parseFloat or
     * Integer.parseInt accept, or a NumberFormatException escapes. Acuity is stored as a position
     * and IPD with "--" mapped to 0.
     */
    public void addPrescription(View v){
        //Variable that conatin prescription..
        //Values of checkedby and suggetions
        String suggestions = new String();
        String checkedby = new String();

        //Values for DV Os............
        Spinner dvOsSphSpinner = (Spinner) findViewById(R.id.id_dv_os_sph);
        // Sphere and cylinder are parsed as floats because the array text is decimal; for example
        // a selected "-1.25" becomes -1.25f.
        float dv_os_sph = Float.parseFloat((String)dvOsSphSpinner.getSelectedItem());

        Spinner dvOsCylSpinner = (Spinner) findViewById(R.id.id_dv_os_cyl);
        float dv_os_cyl = Float.parseFloat((String)dvOsCylSpinner.getSelectedItem());

        Spinner dvOsAxisSpinner = (Spinner) findViewById(R.id.id_dv_os_cyl_axis);
        // Axis is parsed as an int, so the axis array may contain only whole-number strings.
        int dv_os_axis = Integer.parseInt((String)dvOsAxisSpinner.getSelectedItem());

        Spinner dvOsVaSpinner = (Spinner) findViewById(R.id.id_dv_os_va);
        // Only the index is stored, e.g. the third entry saves as 2; reordering dv_va or nv_va
        // changes what existing rows mean.
        int dv_os_va = dvOsVaSpinner.getSelectedItemPosition();

        //Values for DV Od............
        Spinner dvOdSphSpinner = (Spinner) findViewById(R.id.id_dv_od_sph);
        float dv_od_sph = Float.parseFloat((String)dvOdSphSpinner.getSelectedItem());

        Spinner dvOdCylSpinner = (Spinner) findViewById(R.id.id_dv_od_cyl);
        float dv_od_cyl = Float.parseFloat((String)dvOdCylSpinner.getSelectedItem());

        Spinner dvOdAxisSpinner = (Spinner) findViewById(R.id.id_dv_od_cyl_axis);
        int dv_od_axis = Integer.parseInt((String)dvOdAxisSpinner.getSelectedItem());

        Spinner dvOdVaSpinner = (Spinner) findViewById(R.id.id_dv_od_va);
        int dv_od_va = dvOdVaSpinner.getSelectedItemPosition();

        //Values for NV Os............
        Spinner nvOsSphSpinner = (Spinner) findViewById(R.id.id_nv_os_sph);
        float nv_os_sph = Float.parseFloat((String)nvOsSphSpinner.getSelectedItem());

        Spinner nvOsCylSpinner = (Spinner) findViewById(R.id.id_nv_os_cyl);
        float nv_os_cyl = Float.parseFloat((String)nvOsCylSpinner.getSelectedItem());

        Spinner nvOsAxisSpinner = (Spinner) findViewById(R.id.id_nv_os_cyl_axis);
        int nv_os_axis = Integer.parseInt((String)nvOsAxisSpinner.getSelectedItem());

        Spinner nvOsVaSpinner = (Spinner) findViewById(R.id.id_nv_os_va);
        int nv_os_va = nvOsVaSpinner.getSelectedItemPosition();

        //Values for NV Od............
        Spinner nvOdSphSpinner = (Spinner) findViewById(R.id.id_nv_od_sph);
        float nv_od_sph = Float.parseFloat((String)nvOdSphSpinner.getSelectedItem());

        Spinner nvOdCylSpinner = (Spinner) findViewById(R.id.id_nv_od_cyl);
        float nv_od_cyl = Float.parseFloat((String)nvOdCylSpinner.getSelectedItem());

        Spinner nvOdAxisSpinner = (Spinner) findViewById(R.id.id_nv_od_cyl_axis);
        int nv_od_axis = Integer.parseInt((String)nvOdAxisSpinner.getSelectedItem());

        Spinner nvOdVaSpinner = (Spinner) findViewById(R.id.id_nv_od_va);
        int nv_od_va = nvOdVaSpinner.getSelectedItemPosition();

        Spinner leftIpdSpinner = (Spinner) findViewById(R.id.id_left_ipd);
        String lp =(String)leftIpdSpinner.getSelectedItem();
        int left_ipd;
        // "--" marks an unset IPD and is stored as 0; any other entry must parse as an int, e.g.
        // "32" gives 32.
        if(lp.equals("--")){
            left_ipd = 0;
        }
        else {
            left_ipd = Integer.parseInt(lp);
        }

        Spinner rightIpdSpinner = (Spinner) findViewById(R.id.id_right_ipd);
        lp =(String)rightIpdSpinner.getSelectedItem();
        int right_ipd;
        if(lp.equals("--")){
            right_ipd = 0;
        }
        else {
            right_ipd = Integer.parseInt(lp);
        }

        ((TextInputLayout)findViewById(R.id.suggestionWrapper)).setError(null);
        ((TextInputLayout)findViewById(R.id.examinedByWrapper)).setError(null);

        // Both error labels are cleared just above, so a message from an earlier attempt
        // disappears once fixed. Each field is then checked in turn; the first holding a semicolon
        // gets its error and the method returns before the database is touched, leaving the form
        // open with its input.
        final EditText eT = (EditText) findViewById(R.id.idRemarks);
        suggestions = eT.getText().toString();
        if(suggestions.indexOf(';') >= 0){
            Log.e("OPM"," semicolon found in suggestions");
            ((TextInputLayout)findViewById(R.id.suggestionWrapper)).setError("Semicolon (;) not allowed in any fields !!!");
            return;
        }

        final EditText eT1 = (EditText) findViewById(R.id.idExaminedBy);
        checkedby = eT1.getText().toString();
        if(checkedby.indexOf(';') >= 0){
            Log.e("OPM"," semicolon found in checkedby");
            ((TextInputLayout)findViewById(R.id.examinedByWrapper)).setError("Semicolon (;) not allowed in any fields !!!");
            return;
        }

        //Insert it to the database..
        DBAdapter db = new DBAdapter(this);
        // A failure to open is only logged here; execution continues to the insert below.
        try{
            db.open();
        }
        catch (Exception e){
            Log.d("OSS","Unable to open the database");
        }

        // Argument order must match DBAdapter.insertPrescription exactly: distance left, distance
        // right, near left, near right (sphere, cylinder, axis, acuity each), then both IPDs, the
        // two texts, the patient id and 0L.
        long r_id = db.insertPrescription(dv_os_sph,dv_os_cyl,dv_os_axis,dv_os_va,dv_od_sph,dv_od_cyl,dv_od_axis,dv_od_va,nv_os_sph,nv_os_cyl,nv_os_axis,nv_os_va,nv_od_sph,nv_od_cyl,nv_od_axis,nv_od_va,left_ipd,right_ipd,suggestions,checkedby,patient_id,0L);
        // A return of -1 is treated as a failed insert; only a successful insert increments the
        // patient's prescription count, so the count tracks rows actually written.
        if(r_id != -1) {
            Utility.incrementPrescriptionCount(patient_id, this);
            Toast.makeText(getApplicationContext(), "Prescription successfully Added", Toast.LENGTH_SHORT).show();
        }
        else{
            Toast.makeText(getApplicationContext(),"Failed to add Prescription!!!",Toast.LENGTH_SHORT).show();
        }
        db.close();
        // The screen closes whether or not the insert succeeded, so after a failure the entered
        // values are lost and must be re-entered.
        finish();
    }
}
