/*
 * Lists a patient's prescriptions in a RecyclerView, one row per entry showing its creation date
 * and time. The item count is the count given to the constructor. A row tap opens the prescription
 * viewer with the prescription id and patient id of the tapped entry.
 */
package com.quaralor.opticalspatientmanager.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaralor.opticalspatientmanager.R;
import com.quaralor.opticalspatientmanager.ViewPrescription;
import com.quaralor.opticalspatientmanager.pojo.PrescriptionBriefPojo;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class PrescriptionAdapter extends RecyclerView.Adapter<PrescriptionAdapter.PrescriptionViewHolder> {

    List<PrescriptionBriefPojo> prescriptionList;
    /**
     * Returned as the item count, so it must not exceed the list size; the list fragment passes
     * the list's own size.
     */
    int count;

    public PrescriptionAdapter(List<PrescriptionBriefPojo> list, int count) {
        this.prescriptionList = list;
        this.count = count;
    }

    @Override
    public PrescriptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.single_prescription, parent, false);
        return new PrescriptionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(PrescriptionViewHolder holder, int position) {
        if (position != RecyclerView.NO_POSITION) {
            Log.e("OPM", "position is " + position);
            // The pattern gives day, abbreviated month and year, then two spaces and 12-hour time
            // with an AM/PM marker; Locale.US keeps month names and markers in English whatever
            // the device language.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy  hh:mm a", Locale.US);
            // The creation date is epoch milliseconds. SimpleDateFormat.format(Object) accepts a
            // Number, so the long is formatted directly.
            String creationDate = sdf.format(prescriptionList.get(position).getPrescriptionCreationDate());
            holder.prescriptionDate.setText(" Examined on " + creationDate);
        }
    }

    @Override
    public int getItemCount() {
        return count;
    }


    public class PrescriptionViewHolder extends RecyclerView.ViewHolder {

        TextView prescriptionDate;
        Context context;

        public PrescriptionViewHolder(View itemView) {
            super(itemView);
            prescriptionDate = (TextView) itemView.findViewById(R.id.idPrescriptionDateTime);
            this.context = itemView.getContext();
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The list is read at click time through getAdapterPosition, so the ids match
                    // the row as currently laid out.
                    Intent i = new Intent(context, ViewPrescription.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Both ids go as extras under "prescriptionID" and "patientID", and the
                    // receiving activity must read these exact keys.
                    i.putExtra("prescriptionID",
                            prescriptionList.get(getAdapterPosition()).getPrescriptionId());
                    i.putExtra("patientID",
                            prescriptionList.get(getAdapterPosition()).getPatientId());
                    context.startActivity(i);
                }
            });
        }
    }
}
