/*
 * Holds a prescription's id, its patient's int id and its creation date as a long, all set by the
 * constructor and read through getters.
 */
package com.quaralor.opticalspatientmanager.pojo;

public class PrescriptionBriefPojo {
    int patientId;
    int prescriptionId;
    /**
     * Kept as a raw long with no unit or conversion applied here, so callers decide what it
     * measures.
     */
    long prescriptionCreationDate;

    public PrescriptionBriefPojo(int patientId, int prescriptionId, long prescriptionCreationDate){
        this.patientId = patientId;
        this.prescriptionId = prescriptionId;
        this.prescriptionCreationDate = prescriptionCreationDate;
    }

    public int getPatientId(){
        return patientId;
    }

    public int getPrescriptionId(){
        return prescriptionId;
    }

    public long getPrescriptionCreationDate(){
        return prescriptionCreationDate;
    }


}
