/*
 * Shows patient summaries in a RecyclerView, one row per entry with name and mobile number. The
 * row count comes from the count passed to the constructor, not from the list. Each bind and each
 * click reads the list at the row's position. Tapping a row opens the patient profile with the
 * numeric patient id. Tapping the call icon dials the patient's mobile directly or, without the
 * CALL_PHONE permission, asks the host activity for it.
 */
package com.quaralor.opticalspatientmanager.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaralor.opticalspatientmanager.MainActivity;
import com.quaralor.opticalspatientmanager.PatientProfileActivity;
import com.quaralor.opticalspatientmanager.R;
import com.quaralor.opticalspatientmanager.pojo.PatientBriefPojo;

import java.util.List;

public class PatientAdapter extends RecyclerView.Adapter<PatientAdapter.PatientViewHolder> {

    /**
     * Shared with the view holders, which read it when a row is tapped, so it must hold at least
     * count entries.
     */
    List<PatientBriefPojo> patientList;
    private Context context;
    /**
     * Returned as the item count, so rows are bound for positions 0 to count - 1 of the list.
     */
    int count;
    /**
     * Target of the permission request, so the grant result is delivered to this activity's
     * callback rather than to the adapter.
     */
    Activity activity;

    public PatientAdapter(Context c, List<PatientBriefPojo> list, int count, Activity ac) {
        this.patientList = list;
        this.context = c;
        this.count = count;
        this.activity = ac;
    }

    @Override
    public PatientViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.single_patient, parent, false);
        return new PatientViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(PatientViewHolder holder, int position) {
        if (position != RecyclerView.NO_POSITION) {
            Log.e("OPM", "position is " + position);
            holder.patientName.setText(patientList.get(position).getPatientName());
            holder.patientMobile.setText(patientList.get(position).getPatientMobile());
        }
    }

    @Override
    public int getItemCount() {
        return count;
    }

    public class PatientViewHolder extends RecyclerView.ViewHolder {

        /**
         * Single-permission array, sent with request code 1 when calling is not yet allowed.
         */
        private String[] callPermArray = {Manifest.permission.CALL_PHONE};

        public TextView patientName;
        public TextView patientMobile;
        public ImageView imageView;
        Context context;

        public PatientViewHolder(View itemView) {
            super(itemView);
            patientName = (TextView) itemView.findViewById(R.id.idPatientName);
            patientMobile = (TextView) itemView.findViewById(R.id.idPatientMobile);
            imageView = (ImageView) itemView.findViewById(R.id.callPatient);
            // Context of the inflated row, used to start both the profile activity and the call.
            this.context = itemView.getContext();
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(context, PatientProfileActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Patient ids are stored as strings and parsed here, so a non-numeric id
                    // throws NumberFormatException.
                    int patientId = Integer.parseInt(patientList.get(getAdapterPosition()).getPatientId());
                    // Sent as an int under "id", the same key and type the fragments here read
                    // from their arguments.
                    i.putExtra("id", patientId);
                    context.startActivity(i);
                }
            });
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + patientList.get(getAdapterPosition()).getPatientMobile()));
                    // Stored in MainActivity's static field before the permission check, so the
                    // number is set even when this tap only triggers the permission request and
                    // places no call.
                    MainActivity.patientMobileNumber = patientList.get(getAdapterPosition()).getPatientMobile();

                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermission(callPermArray,1);
                    } else {
                        context.startActivity(callIntent);
                    }
                }
            });
        }

        private void requestPermission(String[] permissionArray, int requestCode) {
            ActivityCompat.requestPermissions(activity,permissionArray,requestCode);
        }
    }
}
