/*
 * Shows the contact_us layout under a toolbar whose up arrow acts as Back, with a menu that holds
 * only Exit.
 */
package com.quaralor.opticalspatientmanager;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Tells how to reach the app's publisher.
 */
public class ContactUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_us);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow goes through onBackPressed below, so it returns to whichever screen opened
        // this one.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.exit_only_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.idExit) {
            // finishAffinity closes this screen and the ones below it in the task, while the other
            // screens' Exit only moves the task to the back.
            finishAffinity();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
