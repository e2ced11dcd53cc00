/*
 * Records one para job as a JPA entity in c_para_job, with Hibernate read-write caching. It holds
 * a uid, two job ids, a completion flag, two status strings, an output path, a security level and
 * a classification flag. The class only stores these values, and callers set and read them through
 * the accessors.
 */
package com.norvalio.main.api.model.paracloud;

import com.norvalio.main.api.model.common.IdColumnAndExtendProps;

import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * The indexes name jobId and rawJobId, so lookups by either id can use them. Neither index is
 * unique, so the table accepts several rows with the same job id.
 */
@Entity
@Table(name = "c_para_job", uniqueConstraints = @UniqueConstraint(columnNames = {"id"}),
        indexes = {@Index(columnList = "jobId"),@Index(columnList = "rawJobId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ParaJob extends IdColumnAndExtendProps {
    // No field carries @Column, so each is mapped with JPA's default column settings; a persistent
    // non-transient attribute needs no annotation.
    private String uid;
    private String jobId;
    private String rawJobId;
    // done and classification are Boolean wrappers, so each may be null as well as true or false.
    private Boolean done;
    // jobStatus and status are separate columns; this class keeps them independent and never
    // copies one into the other.
    private String jobStatus;
    private String status;
    private String outPutPath;
    private String jobSecurityLevel;
    private Boolean classification;

    public String getUid() {
        return uid;
    }

    public String getJobId() {
        return jobId;
    }

    public String getRawJobId() {
        return rawJobId;
    }

    public Boolean getDone() {
        return done;
    }

    public String getJobStatus() {
        return jobStatus;
    }

    public String getStatus() {
        return status;
    }

    public String getOutPutPath() {
        return outPutPath;
    }

    public String getJobSecurityLevel() {
        return jobSecurityLevel;
    }

    public Boolean getClassification() {
        return classification;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public void setRawJobId(String rawJobId) {
        this.rawJobId = rawJobId;
    }

    public void setDone(Boolean done) {
        this.done = done;
    }

    public void setJobStatus(String jobStatus) {
        this.jobStatus = jobStatus;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setOutPutPath(String outPutPath) {
        this.outPutPath = outPutPath;
    }

    public void setJobSecurityLevel(String jobSecurityLevel) {
        this.jobSecurityLevel = jobSecurityLevel;
    }

    public void setClassification(Boolean classification) {
        this.classification = classification;
    }

    // Assigns all nine declared fields in order; adjacent String parameters mean a swapped
    // argument still compiles.
    public ParaJob(String uid,
                   String jobId,
                   String rawJobId,
                   Boolean done,
                   String jobStatus,
                   String status,
                   String outPutPath,
                   String jobSecurityLevel,
                   Boolean classification) {
        this.uid = uid;
        this.jobId = jobId;
        this.rawJobId = rawJobId;
        this.done = done;
        this.jobStatus = jobStatus;
        this.status = status;
        this.outPutPath = outPutPath;
        this.jobSecurityLevel = jobSecurityLevel;
        this.classification = classification;
    }

    public ParaJob() {
    }
}
