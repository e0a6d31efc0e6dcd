package com.quaralor.opticalspatientmanager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.quaralor.opticalspatientmanager.fragments.ListPrescriptionFragment;
import com.quaralor.opticalspatientmanager.fragments.ViewPatientFragment;

/**
 * Tab adapter for one patient. Position 0 shows patient details and 1 the prescription list, and
 * each gets the patient id under "id".
 */
public class Pager extends FragmentStatePagerAdapter {

    // integer to count number of tabs
    int tabCount;
    int patientId;

    // Constructor to the class
    public Pager(FragmentManager fm, int tabCount, int id) {
        super(fm);
        //Initializing tab count
        this.tabCount= tabCount;
        this.patientId = id;
    }

    // Overriding method getItem
    @Override
    public Fragment getItem(int position) {


        //Returning the current tabs
        Fragment fragment = null;
        Bundle bundle = new Bundle();
        bundle.putInt("id", this.patientId);
        switch (position) {
            case 0:
                fragment = new ViewPatientFragment();
                fragment.setArguments(bundle);
                break;
            case 1:
                fragment =  new ListPrescriptionFragment();
                fragment.setArguments(bundle);
                break;
            // Positions past 1 return null, so tabCount must not exceed 2.
            default:
                break;
        }
        return fragment;
    }

    // Overriden method getCount to get the number of tabs
    @Override
    public int getCount() {
        return  tabCount;
    }
}
