/*
 * Maps one user record to the c_main_user table as a JPA entity, with the identifier inherited
 * from IdColumn and an index on mainId so lookups by that value can use it. The class holds only
 * state: getters and setters read and write the fields directly with no checks, so nulls are
 * stored as given. Only the id column is declared unique here, so two users with the same mainId,
 * code or login are both accepted. Loaded rows are held in Hibernate's second-level cache under a
 * read-write strategy.
 */
package com.norvalio.main.api.model.maindatabase;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "c_main_user",
        uniqueConstraints = {@UniqueConstraint(columnNames = {"id"})}
        , indexes = {@Index(columnList = "mainId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class MainUser extends IdColumn {

    @Column
    private String mainId;
    @Column
    private String name;
    @Column
    private String code;
    @Column
    private String inLogin;
    @Column
    private String slevelId;
    @Column
    private String emailIn;
    @Column
    private String emailPerson;
    @Column
    private String mobile;
    @Column
    private String orgId;
    @Column
    private String postName;
    // Boxed Boolean, so a user created with the empty constructor, or given null, keeps null here,
    // and a caller that unboxes it to boolean gets a NullPointerException.
    @Column
    private Boolean synced;

    public String getMainId() {
        return mainId;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getInLogin() {
        return inLogin;
    }

    public String getSlevelId() {
        return slevelId;
    }

    public String getEmailIn() {
        return emailIn;
    }

    public String getEmailPerson() {
        return emailPerson;
    }

    public String getMobile() {
        return mobile;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getPostName() {
        return postName;
    }

    public Boolean getSynced() {
        return synced;
    }

    public void setMainId(String mainId) {
        this.mainId = mainId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setInLogin(String inLogin) {
        this.inLogin = inLogin;
    }

    public void setSlevelId(String slevelId) {
        this.slevelId = slevelId;
    }

    public void setEmailIn(String emailIn) {
        this.emailIn = emailIn;
    }

    public void setEmailPerson(String emailPerson) {
        this.emailPerson = emailPerson;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public void setPostName(String postName) {
        this.postName = postName;
    }

    public void setSynced(Boolean synced) {
        this.synced = synced;
    }

    // Takes values in the fields' declaration order; since nearly all are Strings, swapping two
    // arguments such as emailIn and emailPerson still compiles and stores each value in the
    // other's column. The inherited identifier is not set here.
    public MainUser(String mainId, String name, String code, String inLogin, String slevelId,
                     String emailIn, String emailPerson, String mobile, String orgId, String postName, Boolean synced) {
        this.mainId = mainId;
        this.name = name;
        this.code = code;
        this.inLogin = inLogin;
        this.slevelId = slevelId;
        this.emailIn = emailIn;
        this.emailPerson = emailPerson;
        this.mobile = mobile;
        this.orgId = orgId;
        this.postName = postName;
        this.synced = synced;
    }

    public MainUser() {
    }

}
