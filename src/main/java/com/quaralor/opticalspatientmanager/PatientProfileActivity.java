package com.quaralor.opticalspatientmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * One patient, from the "id" extra: a details tab and a prescriptions tab, with a button that
 * adds a prescription.
 */
public class PatientProfileActivity extends AppCompatActivity {

    /**
     * The most recently created profile, so that the screens above it can close it.
     */
    public static Activity patientProfileActivity;
    int id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.patient_profile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        patientProfileActivity = this;
        id = getIntent().getIntExtra("id", 0);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new Pager(getSupportFragmentManager(), 2, id));
        // Keeps the tabs and the pages in step, whichever one the user moves.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
    }

    /**
     * Bound from the layout.
     */
    public void addPrescription(View v) {
        Intent i = new Intent(this, AddPrescription.class);
        i.putExtra("id", id);
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.view_patient_menu, menu);
        return true;
    }

    /**
     * Edit is left to ViewPatientFragment, which gets every item that this returns false for.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.idPatientList) {
            finish();
        } else if (id == R.id.idBackup) {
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
}
