/*
 * Maps one row of table c_schedule to a mutable JPA entity holding a task name, a cron string, an
 * active flag, a longtext definition and three timestamps. Each accessor reads or writes one field
 * directly, and reads may come from Hibernate's read-write second-level cache.
 */
package com.norvalio.main.api.model.schedule;

import com.norvalio.main.api.model.common.IdColumn;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "c_schedule", uniqueConstraints = @UniqueConstraint(columnNames = "id"))
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Schedule extends IdColumn {

    @Column
    private String taskName;

    /**
     * Kept as an unvalidated string. Nothing in this class checks that it parses as a cron
     * expression.
     */
    @Column
    private String cron;

    /**
     * A nullable wrapper, so a row with no value gives null from getActive rather than false.
     */
    @Column
    private Boolean active;

    /**
     * Stored as longtext through a verbatim column definition, so it is not limited to the default
     * length of 255.
     */
    @Column(columnDefinition = "longtext")
    private String define;

    @Column
    private String creator;

    @Column
    private String descri;

    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date latest;

    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date updated;

    public String getTaskName() {
        return taskName;
    }

    public String getCron() {
        return cron;
    }

    public Boolean getActive() {
        return active;
    }

    public String getDefine() {
        return define;
    }

    public String getCreator() {
        return creator;
    }

    public String getDescri() {
        return descri;
    }

    public Date getLatest() {
        return latest;
    }

    public Date getCreated() {
        return created;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public void setCron(String cron) {
        this.cron = cron;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setDefine(String define) {
        this.define = define;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setDescri(String descri) {
        this.descri = descri;
    }

    public void setLatest(Date latest) {
        this.latest = latest;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    /**
     * Arguments follow field order, and the id is left unset. The last three Dates are latest,
     * created and updated, in that order, and swapping them still compiles.
     */
    public Schedule(String taskName, String cron, Boolean active, String define, String creator, String descri, Date latest, Date created, Date updated) {
        this.taskName = taskName;
        this.cron = cron;
        this.active = active;
        this.define = define;
        this.creator = creator;
        this.descri = descri;
        this.latest = latest;
        this.created = created;
        this.updated = updated;
    }

    /**
     * JPA requires this constructor to load rows.
     */
    public Schedule() {
    }
}
