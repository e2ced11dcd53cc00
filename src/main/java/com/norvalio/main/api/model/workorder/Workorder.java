/*
 * Maps one row of the c_workorder table to an object that records who created it, a cc value, a
 * solver, a number, a category, a status, a result, a title, a body and a creation time. Every
 * column is stored as-is through plain accessors. The id comes from IdColumn, and rows may be kept
 * in Hibernate's second-level cache under READ_WRITE concurrency.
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
 * @Description: 工单
 */
@Entity
@Table(name = "c_workorder", uniqueConstraints = {@UniqueConstraint(columnNames = "id")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Workorder extends IdColumn {

    @Column
    private String createuser;
    @Column
    private String createuserAlias;
    // cc, solver and createuser are each a single string column, so any list of several users has
    // to be packed into one value by the caller.
    @Column
    private String cc;
    @Column
    private String solver;
    @Column
    private String num;
    @Column
    private String category;
    // status, category and result are free strings with no enum or check here, so any value the
    // caller sets is stored.
    @Column
    private String status;
    @Column
    private String result;
    // title and content use longtext so that long text is not cut to the default VARCHAR length.
    @Column(columnDefinition = "longtext")
    private String title;
    @Column(columnDefinition = "longtext")
    private String content;
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getCreateuser(){return createuser;}
    public String getCreateuserAlias(){return createuserAlias;}
    public String getCc(){return cc;}
    public String getSolver(){return solver;}
    public String getNum(){return num;}
    public String getCategory(){return category;}
    public String getStatus(){return status;}
    public String getResult(){return result;}
    public String getTitle(){return title;}
    public String getContent(){return content;}
    public Date getCreateTime(){return createTime;}

    public void setCreateuser(String createuser) {this.createuser = createuser;}
    public void setCreateuserAlias(String createuserAlias) {this.createuserAlias = createuserAlias;}
    public void setCc(String cc) {this.cc = cc;}
    public void setSolver(String solver) {this.solver = solver;}
    public void setNum(String num) {this.num = num;}
    public void setCategory(String category) {this.category = category;}
    public void setStatus(String status) {this.status = status;}
    public void setResult(String result) {this.result = result;}
    public void setTitle(String title) {this.title = title;}
    public void setContent(String content) {this.content = content;}
    public void setCreateTime(Date createTime) {this.createTime = createTime;}

    // Fills every mapped column at once, except the inherited id; createTime is taken as given and
    // is not stamped here.
    public Workorder(String createuser, String createuserAlias, String cc, String solver, String num, String category,
                        String status, String result, String title, String content, Date createTime) {
        this.createuser = createuser;
        this.createuserAlias = createuserAlias;
        this.cc = cc;
        this.solver = solver;
        this.num = num;
        this.category = category;
        this.status = status;
        this.result = result;
        this.title = title;
        this.content = content;
        this.createTime = createTime;
    }

    // Empty constructor that JPA uses when it materializes rows.
    public Workorder() {
    }
}
