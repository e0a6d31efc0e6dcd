/*
 * Holds a patient's name, mobile number and id as three strings, filled by the constructor and
 * read through getters; there are no setters.
 */
package com.quaralor.opticalspatientmanager.pojo;

public class PatientBriefPojo {

    String patientName, patientMobile, patientId;
    public PatientBriefPojo(String patientName, String patientMobile, String patientId) {
        this.patientName = patientName;
        this.patientMobile = patientMobile;
        this.patientId = patientId;
    }

    public String getPatientName() {
        return patientName;
    }

    public String getPatientMobile() {
        return patientMobile;
    }

    /**
     * The id is a string here, while PrescriptionBriefPojo keeps the patient id as an int.
     */
    public String getPatientId() {
        return patientId;
    }

}
