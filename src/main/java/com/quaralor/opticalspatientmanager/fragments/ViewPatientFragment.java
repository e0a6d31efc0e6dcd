/*
 * Shows one patient's full details and lets the user call, text or email them or open the edit
 * screen. On every resume, onResume loads the patient row and the prescription times from the
 * database and fills the views. It hides each optional section whose value is null or empty and
 * keeps the loaded values in fields. The click handlers, the edit action and the permission
 * callback read those fields later, so they reflect the latest load. Calling goes through
 * dialPatient, which either calls at once or records the number and requests CALL_PHONE, finishing
 * in onRequestPermissionsResult.
 */
package com.quaralor.opticalspatientmanager.fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaralor.opticalspatientmanager.DBAdapter;
import com.quaralor.opticalspatientmanager.EditPatient;
import com.quaralor.opticalspatientmanager.R;
import com.quaralor.opticalspatientmanager.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ViewPatientFragment extends Fragment {

    View rootView;
    int pCount;
    ImageView imageView;
    /**
     * Patient id from the "id" argument; onResume replaces it with the _id of the loaded row, and
     * editPatient sends it on.
     */
    int id;
    /**
     * Time paired with the stored age; both go to Utility.calculateAge to produce the age shown.
     */
    long ageReferenceDateTime = 0;

    String patientName;
    int patientGender, patientAge;
    String patientMobile, patientMobileAlt, patientEmail, patientNotes, patientCity, patientAddress;
    private String[] callPermArray={Manifest.permission.CALL_PHONE};
    // Number to call once the CALL_PHONE permission is granted
    private String pendingCallNumber;

    public ViewPatientFragment() {
        Log.e("OPM", "ViewPatientFragment Constructor");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which is where the edit item is made
        // visible.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Kept in the id field so onResume can look the patient up; without arguments it stays
            // 0.
            this.id = bundle.getInt("id");
        }
        rootView = inflater.inflate(R.layout.fragment_view_patient, container, false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("OSS", "OnResume of ViewPatientFragment");
        // A new database connection on each resume, closed on both result branches below before
        // the views are filled.
        DBAdapter db = new DBAdapter(getActivity());
        try {
            db.open();
        } catch (Exception e) {
            Log.d("OSS", "Unable to open the database");
            // On failure the views keep whatever they showed before.
            return;
        }
        Cursor c = db.getPatientFullInfo(id);
        int rowC = c.getCount();
        // When no patient matches, the cursor and database are closed and the views are left
        // unfilled.
        if (rowC <= 0) {
            Log.d("OSS", "Error fetching patient details");
            c.close();
            db.close();
        } else {
            c.moveToFirst();
            patientName = c.getString(c.getColumnIndex("patient_name"));
            id = c.getInt(c.getColumnIndex("_id"));
            patientGender = c.getInt(c.getColumnIndex("patient_gender"));
            patientAge = c.getInt(c.getColumnIndex("patient_age"));
            patientMobile = c.getString(c.getColumnIndex("patient_mobile"));
            patientMobileAlt = c.getString(c.getColumnIndex("patient_mobile_alt"));
            patientEmail = c.getString(c.getColumnIndex("patient_email"));
            patientNotes = c.getString(c.getColumnIndex("patient_notes"));
            patientAddress = c.getString(c.getColumnIndex("patient_address"));
            patientCity = c.getString(c.getColumnIndex("patient_city"));
            pCount = c.getInt(c.getColumnIndex("p_count"));
            ageReferenceDateTime = c.getLong(c.getColumnIndex("patient_age_reference"));

            c.close();
            // The first row of this time-ordered cursor supplies the time shown as the last
            // prescription.
            c = db.getPrescriptionByIdOrderByTime(id);

            Log.e("OPM", "patientNotes is " + patientNotes);
            long lastPrescriptionTime = 0;
            // Guarded by the stored p_count, not by this cursor's row count; with p_count 0 the
            // time stays 0 and is never shown.
            if (pCount > 0) {
                c.moveToFirst();
                lastPrescriptionTime = c.getLong(c.getColumnIndex("created_at"));
            }
            c.close();
            db.close();
            Log.e("OPM ViewPatientFragment", "Prescription count is " + pCount);

            // The stored age and its reference time go to Utility.calculateAge, and its result is
            // the age displayed.
            short age = Utility.calculateAge((short) patientAge, ageReferenceDateTime);

            TextView tV = (TextView) rootView.findViewById(R.id.idViewPatientName);
            // Gender 0 shows M and any other value shows F; for name N and age 34, gender 0 gives
            // "N (34M)".
            if (patientGender == 0)
                tV.setText(patientName + " (" + age + "M)");
            else
                tV.setText(patientName + " (" + age + "F)");

            tV = (TextView) rootView.findViewById(R.id.idViewPatientMobile1);
            tV.setText(patientMobile);
            imageView = (ImageView) rootView.findViewById(R.id.idMobile1);
            // The listeners read the patientMobile field when tapped, so they use the value from
            // the latest load.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialPatient(patientMobile);
                }
            });

            imageView = (ImageView) rootView.findViewById(R.id.idSmsPatient1);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    smsPatient(patientMobile);
                }
            });

            LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.ll_mobile_2);
            // The second-number row shows only for a non-null, non-empty number, and the same
            // null-or-empty test hides the email, note, address and city rows below.
            if (patientMobileAlt != null && !patientMobileAlt.isEmpty()) {
                linearLayout.setVisibility(View.VISIBLE);
                tV = (TextView) rootView.findViewById(R.id.idViewPatientMobile2);
                tV.setText(patientMobileAlt);
            } else {
                linearLayout.setVisibility(View.GONE);
            }
            imageView = (ImageView) rootView.findViewById(R.id.idMobile2);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialPatient(patientMobileAlt);
                }
            });
            imageView = (ImageView) rootView.findViewById(R.id.idSmsPatient2);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    smsPatient(patientMobileAlt);
                }
            });

            linearLayout = (LinearLayout) rootView.findViewById(R.id.ll_email);
            if (patientEmail != null && !patientEmail.isEmpty()) {
                linearLayout.setVisibility(View.VISIBLE);
                tV = (TextView) rootView.findViewById(R.id.idViewPatientEmail);
                tV.setText(patientEmail);
                // Only the email row gets a click handler, and only when an email exists.
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendMailToPatient();
                    }
                });
            } else {
                linearLayout.setVisibility(View.GONE);
            }

            linearLayout = (LinearLayout) rootView.findViewById(R.id.ll_note);
            if (patientNotes != null && !patientNotes.isEmpty()) {
                Log.e("OPM", "inside patientNotes...");
                linearLayout.setVisibility(View.VISIBLE);
                tV = (TextView) rootView.findViewById(R.id.idViewPatientNote);
                tV.setText(patientNotes);
            } else {
                linearLayout.setVisibility(View.GONE);
            }

            linearLayout = (LinearLayout) rootView.findViewById(R.id.ll_address);
            if (patientAddress != null && !patientAddress.isEmpty()) {
                linearLayout.setVisibility(View.VISIBLE);
                tV = (TextView) rootView.findViewById(R.id.idViewPatientAddress);
                tV.setText(patientAddress);
            } else {
                linearLayout.setVisibility(View.GONE);
            }

            linearLayout = (LinearLayout) rootView.findViewById(R.id.ll_city);
            if (patientCity != null && !patientCity.isEmpty()) {
                linearLayout.setVisibility(View.VISIBLE);
                tV = (TextView) rootView.findViewById(R.id.idViewPatientCity);
                tV.setText(patientCity);
            } else {
                linearLayout.setVisibility(View.GONE);
            }

            LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.ll_prescription_count);
            LinearLayout ll2 = (LinearLayout) rootView.findViewById(R.id.ll_prescription_date);
            tV = (TextView) rootView.findViewById(R.id.idPrescriptionCount);
            // With p_count 0 the count row says there is no prescription yet and the date row is
            // hidden. Otherwise, p_count 3 gives "Prescription count :    3" and the date row
            // shows the latest time.
            if (pCount == 0) {
                ll.setVisibility(View.VISIBLE);
                tV.setText("No Prescription yet");
                ll2.setVisibility(View.GONE);
            } else {
                tV.setText("Prescription count :    " + Integer.toString(pCount));
                ll2.setVisibility(View.VISIBLE);
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy  hh:mm a", Locale.US);
                // The long is wrapped in a Date here, while the prescription list formats the raw
                // long with the same pattern; both produce the same text for the same time.
                String dateString = sdf.format(new Date(lastPrescriptionTime));
                tV = (TextView) rootView.findViewById(R.id.idPrescriptionDate);
                tV.setText("Last Prescription @ " + dateString);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Makes the shared edit item visible; the prescription list fragment hides the same item.
        menu.findItem(R.id.idEdit).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean processed = true;

        // This local id shadows the patient id field, which editPatient still uses.
        int id = item.getItemId();

        switch (id) {
            case R.id.idEdit:
                editPatient();
                break;
            default:
                // Items not handled here go to the base implementation, and its result is
                // returned.
                processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    /**
     * Calls at once when CALL_PHONE is granted. Otherwise it remembers the number and requests the
     * permission with code 1, and onRequestPermissionsResult places the call later.
     */
    public void dialPatient(String mobile) {
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(
                    android.content.Intent.ACTION_CALL, Uri.parse("tel:" + mobile)));
        } else {
            // Remembered so the callback dials the number that was tapped, main or alternate, not
            // always the main one.
            pendingCallNumber = mobile;
            requestPermission(callPermArray, 1);
        }
    }

    public void smsPatient(String mobileNumber) {
        TelephonyManager telephonyManager = (TelephonyManager)
                getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no telephony type shows a toast instead of launching messaging.
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            Toast.makeText(getActivity(), "Messaging Not supported", Toast.LENGTH_SHORT).show();
        } else {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            // The number is passed in the "address" extra of a view intent with the SMS/MMS
            // directory type.
            sendIntent.putExtra("address", mobileNumber);
            sendIntent.setType("vnd.android-dir/mms-sms");
            startActivity(sendIntent);
        }
    }

    public void sendMailToPatient() {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
        emailIntent.setType("text/plain");
        // Uses the patientEmail field from the last load, and the chooser lets the user pick the
        // mail app.
        emailIntent.setData(Uri.parse("mailto:" + patientEmail));
        startActivity(Intent.createChooser(emailIntent, "Mail to Patient"));
    }

    /**
     * Passes every loaded field to the edit screen as extras, and that screen must read these
     * keys. When the user comes back, onResume reloads the patient from the database.
     */
    public void editPatient() {
        Intent i = new Intent(getContext(), EditPatient.class);
        i.putExtra("id", id);
        i.putExtra("p_count", pCount);
        i.putExtra("patientName", patientName);
        i.putExtra("patientGender", patientGender);
        i.putExtra("patientAge", patientAge);
        i.putExtra("patientMobile", patientMobile);
        i.putExtra("patientMobileAlt", patientMobileAlt);
        i.putExtra("patientEmail", patientEmail);
        i.putExtra("patientNotes", patientNotes);
        i.putExtra("patientAddress", patientAddress);
        i.putExtra("patientCity", patientCity);
        i.putExtra("patientAgeReferenceDate", ageReferenceDateTime);
        startActivity(i);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1: {
                Log.e("OPM","onRequestPermissionsResult switch..................");
                // If granted, calls the remembered number, or the main mobile when none was
                // remembered. If refused or cancelled (empty results), shows a dialog whose Ok
                // button only closes it.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    String number = pendingCallNumber != null ? pendingCallNumber : patientMobile;
                    callIntent.setData(Uri.parse("tel:"+number));
                    // The permission is checked again just before the call starts; if it fails,
                    // nothing happens.
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        startActivity(callIntent);
                    }
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Permission required")
                            .setIcon(R.drawable.call_button)
                            .setMessage("Please ALLOW Opticals Manager to make phone calls")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            }).show();
                }
                break;
            }
        }
    }

    private void requestPermission(String[] permissionArray, int requestCode) {
        // The fragment's own requestPermissions sends the result to this fragment's
        // onRequestPermissionsResult, unlike the adapter, which requests through its activity.
        requestPermissions(permissionArray,requestCode);
    }
}
