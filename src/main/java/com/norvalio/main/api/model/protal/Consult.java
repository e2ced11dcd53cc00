/*
 * Persists a consultation request, with its scene, question and contact details, to table
 * c_consultant. Only the id is constrained and no column is indexed, so a search by phone or
 * company reads the whole table. The entity holds state only, with no validation or defaults.
 */
package com.norvalio.main.api.model.protal;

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
@Table(name = "c_consultant",
        uniqueConstraints = @UniqueConstraint(columnNames = {"id"})
)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Consult extends IdColumn {
    // Scene and question are longtext, so free-form text is not cut at the 255-character default
    // that the contact columns have.
    @Column(columnDefinition = "longtext")
    private String scene;
    @Column(columnDefinition = "longtext")
    private String question;
    @Column
    private String contactuser;
    // Kept as a string, so leading zeros and a leading plus sign survive, but no format is
    // checked.
    @Column
    private String phone;
    @Column
    private String company;
    // Not set automatically; a caller that leaves it null stores a row with no timestamp.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getScene() {
        return scene;
    }

    public String getQuestion() {
        return question;
    }

    public String getContactuser() {
        return contactuser;
    }

    public String getPhone() {
        return phone;
    }

    public String getCompany() {
        return company;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public void setContactuser(String contactuser) {
        this.contactuser = contactuser;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    // Sets every declared field; the id comes from IdColumn and is not touched here.
    public Consult(String scene, String question, String contactuser, String phone, String company, Date createTime) {
        this.scene = scene;
        this.question = question;
        this.contactuser = contactuser;
        this.phone = phone;
        this.company = company;
        this.createTime = createTime;
    }

    // Needed by JPA to load rows; all fields start as null.
    public Consult() {
    }
}
