/*
 * Shows one stored eyeglass prescription, lets the user open it for editing, and sends it to the
 * patient by SMS or email. onCreate only records the prescription and patient ids from the
 * launching intent. onResume reloads the prescription row into the fields and fills every view
 * from them. smsPrescription and mailPrescription build their messages from those same fields,
 * plus patient details they read on demand, so they send whatever onResume last loaded. A public
 * static reference to the running instance lets other screens reach it.
 */
package com.quaralor.opticalspatientmanager;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ViewPrescription extends AppCompatActivity {

	DBAdapter db;
	/**
	 * Set in onCreate to the newest instance. Being public and static, code outside this class can
	 * reach the screen through it, for example to finish it.
	 */
	public static Activity viewPrescriptionActivity;
	/**
	 * Prescription row id. It comes from the "prescriptionID" extra, or 0 if that extra is
	 * missing, and onResume overwrites it with the row's _id column.
	 */
	int id;
	int patientId;
	/**
	 * These fields mirror the prescription columns of the same names: floats for sph and cyl, ints
	 * for axis and va. Their zero defaults are what gets shown and sent if no row has been loaded.
	 */
	float dv_os_sph=0, dv_os_cyl=0;
	int dv_os_axis=0;
	int dv_os_va=0;
	float dv_od_sph=0, dv_od_cyl=0;
	int dv_od_axis=0;
	int dv_od_va=0;
	float nv_os_sph=0, nv_os_cyl=0;
	int nv_os_axis=0;
	int nv_os_va=0;
	float nv_od_sph=0, nv_od_cyl=0;
	int nv_od_axis=0;
	int nv_od_va=0;
	/**
	 * A value of 0 means no PD was recorded. The screen and both messages test for 0 rather than
	 * showing "0 mm".
	 */
	int left_ipd=0;
	int right_ipd=0;
	/**
	 * Raw created_at value in milliseconds, as passed to new Date(long). createdAt is its
	 * formatted text and stays null until a row is loaded.
	 */
	long t1=0;
	String createdAt=null;
	String checkedBy=null, suggestions=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_prescription);

		// Enables the up arrow. Its android.R.id.home click is handled in onOptionsItemSelected by
		// going back.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		viewPrescriptionActivity = this;
		
		Intent receivedIntent = getIntent();
		// These extras are read as "prescriptionID" and "patientID", with a capital ID.
		// editPrescription sends them as "prescriptionId" and "patientId".
		id = receivedIntent.getIntExtra("prescriptionID", 0);
		patientId = receivedIntent.getIntExtra("patientID", 0);
	}
	
	@Override
	protected void onResume() {
		// Locale.US keeps the month abbreviation and AM/PM marker in English whatever the device
		// language. The pattern puts two spaces between the date and the time.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy  hh:mm a", Locale.US);
	    super.onResume();
		//get the prescription details from database onResume for fresh data update
	    db = new DBAdapter(this);
		try {
			db.open();
		}
		catch (Exception e) {
			Log.d("OSS", "Unable to open the database");
			// Returning here leaves the views with their layout text and skips the ad request
			// below.
			return;
		}
		Cursor c = db.getPrescriptionById(id);
		int rowC = c.getCount();
	    // With no matching row, for example when the id extra was missing and id is 0, the fields
	    // keep their earlier values and those are displayed.
	    if (rowC > 0) {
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
	    	t1 = c.getLong(c.getColumnIndex("created_at"));
	    	Date date = new Date(t1);
	    	createdAt = dateFormat.format(date);
	    }
		
		// Cursor and database are closed before any view is touched. From here on the fields are
		// the only source of the shown values.
		c.close();
		db.close();
		
	    // displaying prescriptions earlier entered details
	     TextView tV = (TextView) findViewById(R.id.idDvOsSph);
	     tV.setText(Utility.getFormattedPower(dv_os_sph));
	     TextView tV1 = (TextView) findViewById(R.id.idDvOsCyl);
	     tV1.setText(Utility.getFormattedPower(dv_os_cyl));
	     TextView tV2 = (TextView) findViewById(R.id.idDvOsAxis);
	     // An axis of 0 is shown as "-" instead of a number. The same rule repeats for each of the
	     // four axis views.
	     if(dv_os_axis == 0)
	    	 tV2.setText("-");
	     else
	    	 tV2.setText(Integer.toString(dv_os_axis));
	     TextView tV3 = (TextView) findViewById(R.id.idDvOsVa);
	     tV3.setText(Utility.getDvVa(dv_os_va));
	     TextView tV4 = (TextView) findViewById(R.id.idDvOdSph);
	     tV4.setText(Utility.getFormattedPower(dv_od_sph));
	     TextView tV5 = (TextView) findViewById(R.id.idDvOdCyl);
	     tV5.setText(Utility.getFormattedPower(dv_od_cyl));
	     tV2 = (TextView) findViewById(R.id.idDvOdAxis);
	     if(dv_od_axis == 0)
	    	 tV2.setText("-");
	     else
	    	 tV2.setText(Integer.toString(dv_od_axis));
	     TextView tV6 = (TextView) findViewById(R.id.idDvOdVa);
	     tV6.setText(Utility.getDvVa(dv_od_va));
	     TextView tV7 = (TextView) findViewById(R.id.idNvOsSph);
	     tV7.setText(Utility.getFormattedPower(nv_os_sph));
	     TextView tV8 = (TextView) findViewById(R.id.idNvOsCyl);
	     tV8.setText(Utility.getFormattedPower(nv_os_cyl));
	     tV2 = (TextView) findViewById(R.id.idNvOsAxis);
	     if(nv_os_axis == 0)
	    	 tV2.setText("-");
	     else
	    	tV2.setText(Integer.toString(nv_os_axis));
	     TextView tV9 = (TextView) findViewById(R.id.idNvOsVa);
	     tV9.setText(Utility.getNvVa(nv_os_va));
	     TextView tV10 = (TextView) findViewById(R.id.idNvOdSph);
	     tV10.setText(Utility.getFormattedPower(nv_od_sph));
	     TextView tV11 = (TextView) findViewById(R.id.idNvOdCyl);
	     tV11.setText(Utility.getFormattedPower(nv_od_cyl));
	     tV2 = (TextView) findViewById(R.id.idNvOdAxis);
	     if(nv_od_axis== 0)
	    	 tV2.setText("-");
	     else
	    	 tV2.setText(Integer.toString(nv_od_axis));
	     TextView tV12 = (TextView) findViewById(R.id.idNvOdVa);
	     tV12.setText(Utility.getNvVa(nv_od_va));
	     tV2 = (TextView) findViewById(R.id.idLeftIpd);
	     // An IPD of 0 shows "--" here, but "-" in the PD summary views below.
	     if(left_ipd == 0)
	    	 tV2.setText("--");
	     else
	    	 tV2.setText(Integer.toString(left_ipd) + " mm");
	     tV2 = (TextView) findViewById(R.id.idRightIpd);
	     if(right_ipd == 0)
	    	 tV2.setText("--");
	     else
	    	 tV2.setText(Integer.toString(right_ipd) + " mm");
	     tV2 = (TextView) findViewById(R.id.id_right_pd_value);
	     if(right_ipd == 0)
	    	 tV2.setText("-");
	     else
	    	 tV2.setText(Integer.toString(right_ipd) + " mm");
	     tV2 = (TextView) findViewById(R.id.id_left_pd_value);
	     if(left_ipd == 0)
	    	 tV2.setText("-");
	     else
	    	 tV2.setText(Integer.toString(left_ipd) + " mm");
	     tV2 = (TextView) findViewById(R.id.id_total_pd_value);
	     // The total shows the sum whenever either side is non-zero. For example, left 31 and
	     // right 32 give "63 mm", and left 0 and right 32 give "32 mm".
	     if(left_ipd == 0 && right_ipd == 0)
	    	 tV2.setText("-");
	     else
	    	 tV2.setText(Integer.toString(left_ipd + right_ipd) + " mm");
	     tV2 = (TextView) findViewById(R.id.id_remarks_value);
	     // Empty remarks and empty checked-by text are both shown as "  ---".
	     if(suggestions.isEmpty()){
	    	 tV2.setText("  ---");
	     }
	     else {
	    	 tV2.setText(suggestions);
	     }
	     tV2 = (TextView) findViewById(R.id.id_checkup_value);
	     if(checkedBy.isEmpty()){
	    	 tV2.setText("  ---");
	     }
	     else {
	    	 tV2.setText(checkedBy);
	     }
	     TextView tV13 = (TextView) findViewById(R.id.examined_time);
	     tV13.setText("Examined on: " + createdAt);
	     // A new ad request is built and loaded on every resume.
	     AdView adView = (AdView) findViewById(R.id.adView2);
	     AdRequest adRequest = new AdRequest.Builder().build();
	     adView.loadAd(adRequest);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Reuses the patient screen's menu resource and makes its edit item visible here. The
		// other items keep the visibility declared in the resource.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.view_patient_menu, menu);
		MenuItem item = menu.findItem(R.id.idEdit);
		item.setVisible(true);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		// This local id shadows the prescription id field inside this method. editPrescription
		// still reads the field.
		int id = item.getItemId();
		if (id == android.R.id.home) {
			this.onBackPressed();
		} else if (id == R.id.idEdit) {
			editPrescription();
		} else if (id == R.id.idPatientList) {
			finish();
			// Closes the patient profile screen through its static reference as well as this
			// screen, so both leave the back stack together.
			PatientProfileActivity.patientProfileActivity.finish();
		} else if (id == R.id.idBackup) {
			Intent i = new Intent(this, Backup.class);
			startActivity(i);
		} else if (id == R.id.idContactUs) {
			Intent i = new Intent(this, ContactUsActivity.class);
			startActivity(i);
		} else if (id == R.id.idExit) {
			// Sends the whole task to the background without finishing any activity.
			moveTaskToBack(true);
		} else {
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}

	/**
	 * Passes the field ids to the edit screen. Since onResume reloads from the database, any saved
	 * edits appear when the user comes back.
	 */
	public void editPrescription(){
		Intent i = new Intent(this, EditPrescription.class);
		i.putExtra("prescriptionId", id);
		i.putExtra("patientId", patientId);
		startActivity(i);
		
	}
	
	/**
	 * The public void method with a View parameter fits a layout onClick handler. It builds a
	 * plain-text prescription and hands it, with the patient's mobile number, to the messaging
	 * app.
	 */
	public void smsPrescription(View v){
		StringBuilder sms = new StringBuilder();
		db = new DBAdapter(this);
		try {
			db.open();
		}
		catch (Exception e) {
			Log.d("OSS", "Unable to open the database");
			return;
		}
		String patientName=null, patientMobile=null;
		short  patientAge=0;
		int patientGender=0;
		long patientAgeReference=0;
		// Looks up the patient by patientId. If there is no row, it logs, closes cursor and
		// database, and sends nothing.
		Cursor c = db.getPatientFullInfo(patientId);
	    int rowC = c.getCount();
	    if (rowC > 0) {
	    	c.moveToFirst();
	    	patientName = c.getString(c.getColumnIndex("patient_name"));
	    	patientGender = c.getInt(c.getColumnIndex("patient_gender"));
	    	// The stored age and its reference value are both passed to Utility.calculateAge when
	    	// the message is built.
	    	patientAge = (short) c.getInt(c.getColumnIndex("patient_age"));
	    	patientMobile = c.getString(c.getColumnIndex("patient_mobile"));
	    	patientAgeReference = c.getLong(c.getColumnIndex("patient_age_reference"));
	    }
	    else{
	    	Log.d("OSS", "Error fetching patient details");
			c.close();
			db.close();
			return;
	    }
	    c.close();
	    sms.append("EyeGlass Prescription\n");
	    // A gender value of 0 is labelled "(M)", and any other value is labelled "(F)".
	    if(patientGender == 0)
	    	sms.append("Name: " + patientName + ", " + Integer.toString(Utility.calculateAge(patientAge,patientAgeReference)) + "(M)\n");
	   	else
	   		sms.append("Name: " + patientName + ", " + Integer.toString(Utility.calculateAge(patientAge,patientAgeReference)) + "(F)\n");
	    sms.append("Examined at " + createdAt + "\n");
	    sms.append("\n");
	    // The right eye section uses the od fields and the left eye section the os fields. Columns
	    // are lined up only with fixed runs of spaces, so wider values shift them.
	    sms.append("                RIGHT EYE\n");
	    sms.append("          SPH    CYL   AXIS   VA\n");
	    // Unlike the screen, the axis is sent as a plain number even when it is 0.
	    sms.append("DV   " + Utility.getFormattedPower(dv_od_sph) + "      " + Utility.getFormattedPower(dv_od_cyl) + "      " + Integer.toString(dv_od_axis) + "      " + Utility.getDvVa(dv_od_va) +"\n");
	    sms.append("NV   " + Utility.getFormattedPower(nv_od_sph) + "      " + Utility.getFormattedPower(nv_od_cyl) + "      " + Integer.toString(nv_od_axis) + "      " + Utility.getNvVa(nv_od_va) +"\n");
	    sms.append("\n");
	    sms.append("\n");
	    sms.append("                LEFT EYE\n");
	    sms.append("          SPH    CYL   AXIS   VA\n");
	    sms.append("DV   " + Utility.getFormattedPower(dv_os_sph) + "      " + Utility.getFormattedPower(dv_os_cyl) + "      " + Integer.toString(dv_os_axis) + "      " + Utility.getDvVa(dv_os_va) +"\n");
	    sms.append("NV   " + Utility.getFormattedPower(nv_os_sph) + "      " + Utility.getFormattedPower(nv_os_cyl) + "      " + Integer.toString(nv_os_axis) + "      " + Utility.getNvVa(nv_os_va) +"\n");
	    sms.append("\n");
	    sms.append("\n");
	    // The PD line is added only when at least one side is non-zero. The total is right plus
	    // left.
	    if(left_ipd != 0 || right_ipd != 0)
	    	sms.append("Right PD: " + Integer.toString(right_ipd) + "mm, Left PD: " + Integer.toString(left_ipd) + "mm, Total PD: " + Integer.toString(right_ipd+left_ipd) + "mm\n");
	    if(!suggestions.isEmpty())
		    sms.append("Suggestions: " + suggestions + "\n");
		if(!checkedBy.isEmpty())
		    sms.append("Checked by: " + checkedBy + "\n");
	    // ACTION_VIEW with the mms-sms type and the "address" and "sms_body" extras opens a
	    // messaging app with the number and text filled in, so the user still sends it themselves.
	    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
	    sendIntent.putExtra("address", patientMobile);
	    sendIntent.setType("vnd.android-dir/mms-sms");
	    sendIntent.putExtra("sms_body", sms.toString());
	    startActivity(sendIntent);
	    // The database is kept open until after the message screen is started, although only the
	    // cursor above used it.
	    db.close();
	}
	
	/**
	 * Builds an HTML body and offers it, through a chooser, to apps that handle a mailto: address.
	 * Patient details are fetched the same way as for the SMS.
	 */
	public void mailPrescription(View v){
		StringBuilder sB = new StringBuilder();
		db = new DBAdapter(this);
		try {
			db.open();
		}
		catch (Exception e) {
			Log.d("OSS", "Unable to open the database");
			return;
		}
		String patientName=null, patientEmail=null;
		short  patientAge=0;
		int patientGender=0;
		long patientAgeReference=0;
		Cursor c = db.getPatientFullInfo(patientId);
	    int rowC = c.getCount();
	    if (rowC > 0) {
	    	c.moveToFirst();
	    	patientName = c.getString(c.getColumnIndex("patient_name"));
	    	patientGender = c.getInt(c.getColumnIndex("patient_gender"));
	    	patientAge = (short) c.getInt(c.getColumnIndex("patient_age"));
	    	patientEmail = c.getString(c.getColumnIndex("patient_email"));
	    	patientAgeReference = c.getLong(c.getColumnIndex("patient_age_reference"));
	    }
	    else{
	    	Log.d("OSS", "Error fetching patient details");
			c.close();
			db.close();
			return;
	    }
	    c.close();
	    // With an empty stored email, the user gets a toast, the database is closed, and no intent
	    // is started.
	    if(patientEmail.isEmpty())
	    {
	    	Toast.makeText(this, "Email Address Not yet Added to send mail", Toast.LENGTH_SHORT).show();
	    	db.close();
	    	return;
	    }
	    Intent i = new Intent(Intent.ACTION_SENDTO);
	    i.setType("text/html");
	    // Intent.setData clears any type set before it, so this intent carries the mailto: data
	    // and no type.
	    i.setData(Uri.parse("mailto:" + patientEmail));
	    i.putExtra(Intent.EXTRA_SUBJECT, "EyeGlass Prescription for " + patientName);
	    sB.append("<b>Name:</b>");
	    sB.append(patientName);
	    // Same gender rule as the SMS: 0 gives "(M)", anything else "(F)".
	    if(patientGender == 0)
	    	sB.append(" &#160;" + Integer.toString(Utility.calculateAge(patientAge,patientAgeReference)) + "(M)");
	   	else 
	   		sB.append(" &#160;" + Integer.toString(Utility.calculateAge(patientAge,patientAgeReference)) + "(F)");
	    sB.append("<br><br>");
	    sB.append("<b>Examined at:</b>&#160;" + createdAt);
	    sB.append("<br><br>");
	    // HTML collapses runs of ordinary spaces, so &#160; entities are used to keep the columns
	    // apart. Changing their counts shifts the alignment.
	    sB.append("&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;<b>RIGHT EYE</b>");
	    sB.append("<br>");
	    sB.append("&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;SPH&#160;&#160;&#160;&#160;&#160;&#160;CYL&#160;&#160;&#160;&#160;&#160;&#160;AXIS&#160;&#160;&#160;&#160;&#160;&#160;VA");
	    sB.append("<br>");
	    sB.append("<b>DV</b>&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;" + Utility.getFormattedPower(dv_od_sph) + "&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;" + Utility.getFormattedPower(dv_od_cyl) + "&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;" + Integer.toString(dv_od_axis) + "&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;" + Utility.getDvVa(dv_od_va));
	    sB.append("<br>");
	    sB.append("<b>NV</b>&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;" + Utility.getFormattedPower(nv_od_sph) + "&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;" + Utility.getFormattedPower(nv_od_cyl) + "&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;" + Integer.toString(nv_od_axis) + "&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;" + Utility.getNvVa(nv_od_va));
	    sB.append("<br><br>");
	    sB.append("&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;<b>LEFT EYE</b>");
	    sB.append("<br>");
	    sB.append("&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;SPH&#160;&#160;&#160;&#160;&#160;&#160;CYL&#160;&#160;&#160;&#160;&#160;&#160;AXIS&#160;&#160;&#160;&#160;&#160;&#160;VA");
	    sB.append("<br>");
	    sB.append("<b>DV</b>&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;" + Utility.getFormattedPower(dv_os_sph) + "&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;" + Utility.getFormattedPower(dv_os_cyl) + "&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;" + Integer.toString(dv_os_axis) + "&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;" + Utility.getDvVa(dv_os_va));
	    sB.append("<br>");
	    sB.append("<b>NV</b>&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;" + Utility.getFormattedPower(nv_os_sph) + "&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;" + Utility.getFormattedPower(nv_os_cyl) + "&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;" + Integer.toString(nv_os_axis) + "&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;" + Utility.getNvVa(nv_os_va));
	    sB.append("<br><br>");
	    // The same PD rule as the SMS applies. The break tags at its end supply the gap before the
	    // remarks.
	    if(left_ipd != 0 || right_ipd != 0)
	    	sB.append("<b>Right&#160;PD:</b>&#160;" + Integer.toString(right_ipd) + "mm,&#160;<b>Left&#160;PD:</b>&#160;" + Integer.toString(left_ipd) + "mm,<b>&#160;Total&#160;PD:</b>&#160;" + Integer.toString(right_ipd+left_ipd) + "mm<br><br>");
	    if(!suggestions.isEmpty())
		    sB.append("<b>Suggestions:</b>&#160;" + suggestions + "<br>");
		if(!checkedBy.isEmpty())
		    sB.append("<b>Checked&#160;by</b>:&#160;" + checkedBy + "<br>");
		// Html.fromHtml turns the markup into styled text, with bold tags becoming bold spans and
		// &#160; becoming non-breaking spaces, before it goes in as the body.
		i.putExtra(Intent.EXTRA_TEXT   , Html.fromHtml(sB.toString()));
	    // The chooser title is shown above the list of mail apps that can take the mailto: intent.
	    startActivity(Intent.createChooser(i, "Send EyeGlass Prescription"));
	    db.close();
	}
	
	/**
	 * Layout click handler that only finishes this screen, returning to whichever screen opened
	 * it.
	 */
	public void moveBackToListPrescription(View v){
		finish();
	}
	
}
