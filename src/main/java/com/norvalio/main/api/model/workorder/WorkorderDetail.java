/*
 * Maps one row of the c_workorder_detail table: a message text, the respondent and their alias, a
 * creation time and a workorderId string. Values pass unchanged through plain accessors or the
 * full constructor. The id comes from IdColumn.
 */
package com.norvalio.main.api.model.workorder;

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

/**
 * @Description: 工单会话
 */
@Entity
@Table(name = "c_workorder_detail", uniqueConstraints = {@UniqueConstraint(columnNames = "id")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class WorkorderDetail extends IdColumn {

    // A plain string column, not a mapped association, so JPA neither checks that the referenced
    // Workorder exists nor cascades deletes to these rows.
    @Column
    private String workorderId;
    @Column
    private String respondent;
    @Column
    private String respondentAlias;
    // longtext so that long messages are not cut to the default VARCHAR length.
    @Column(columnDefinition = "longtext")
    private String message;
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getWorkorderId(){return workorderId;}
    public String getRespondent(){return respondent;}
    public String getRespondentAlias(){return respondentAlias;}
    public String getMessage(){return message;}
    public Date getCreateTime(){return createTime;}

    public void setWorkorderId(String workorderId) {this.workorderId = workorderId;}
    public void setRespondent(String respondent) {this.respondent = respondent;}
    public void setRespondentAlias(String respondentAlias) {this.respondentAlias = respondentAlias;}
    public void setMessage(String message) {this.message = message;}
    public void setCreateTime(Date createTime) {this.createTime = createTime;}

    // Sets all five columns; the inherited id is left unset.
    public WorkorderDetail(String workorderId, String respondent, String respondentAlias, String message,
                      Date createTime) {
        this.workorderId = workorderId;
        this.respondent = respondent;
        this.respondentAlias = respondentAlias;
        this.message = message;
        this.createTime = createTime;
    }

    public WorkorderDetail() {
    }
}
