/*
 * Shows the prescriptions of one patient, whose id arrives as the int argument "id". The database
 * is opened once in onCreateView and closed in onDestroyView. Each time the fragment resumes,
 * onResume queries it again, rebuilds the list with a fresh adapter, and switches between the list
 * and an empty message. The fragment also hides the edit menu item that the patient-details
 * fragment shows.
 */
package com.quaralor.opticalspatientmanager.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaralor.opticalspatientmanager.DBAdapter;
import com.quaralor.opticalspatientmanager.R;
import com.quaralor.opticalspatientmanager.adapter.PrescriptionAdapter;
import com.quaralor.opticalspatientmanager.pojo.PrescriptionBriefPojo;

import java.util.ArrayList;
import java.util.List;

public class ListPrescriptionFragment extends Fragment {

    View rootView;
    RecyclerView recyclerView;
    DBAdapter db;
    PrescriptionAdapter prescriptionAdapter;
    List<PrescriptionBriefPojo> prescriptionList = null;
    private RecyclerView.LayoutManager mLayoutManager;
    int patient_id;
    int pCount;

    public ListPrescriptionFragment() {
        Log.e("OPM", "ListPrescription Constructor");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments patient_id stays 0, and the query then looks up prescriptions for
            // id 0.
            patient_id = bundle.getInt("id");
        }
        pCount = 1;

        db = new DBAdapter(getActivity());

        try {
            db.open();
        } catch (Exception e) {
            Log.d("OSS", "Unable to open the database");
            // Returning null leaves the fragment without a view.
            return null;
        }
        rootView = inflater.inflate(R.layout.fragment_list_prescription, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Running the query again on every resume makes prescriptions added elsewhere appear when
        // the user returns to this screen.
        Cursor c = db.getPrescriptionByPatientId(patient_id);
        int rowC = c.getCount();

        prescriptionList = new ArrayList<>();
        prescriptionList.clear();

        Log.e("OPM ListPrescription", "Prescription Count is  " + rowC);
        // With rows, the empty message is hidden and the list shown; with zero rows it is the
        // reverse, and no adapter is set.
        if (rowC > 0) {
            rootView.findViewById(R.id.id_prescriptionlist_empty).setVisibility(View.GONE);
            rootView.findViewById(R.id.recycler_view).setVisibility(View.VISIBLE);
            c.moveToFirst();
            // The do-while reads the first row before moving on, and the rowC > 0 check above
            // guarantees that row exists. Each row becomes one entry made of the patient id, the
            // row's _id and its created_at time.
            do {
                PrescriptionBriefPojo prescriptionBriefPojo = new PrescriptionBriefPojo(patient_id,
                        c.getInt(c.getColumnIndex("_id")),
                        c.getLong(c.getColumnIndex("created_at")));
                prescriptionList.add(prescriptionBriefPojo);
            } while (c.moveToNext());
            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
            // The adapter's count is the list size, so its row count equals the number of entries
            // built above.
            prescriptionAdapter = new PrescriptionAdapter(prescriptionList, prescriptionList.size());
            recyclerView.setHasFixedSize(true);
            mLayoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setAdapter(prescriptionAdapter);
        } else {
            rootView.findViewById(R.id.id_prescriptionlist_empty).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.recycler_view).setVisibility(View.GONE);
        }
        c.close();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The database opened in onCreateView.
        db.close();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.findItem(R.id.idEdit).setVisible(false);
    }
}
