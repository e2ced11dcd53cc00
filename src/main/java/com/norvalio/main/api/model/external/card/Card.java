/*
 * JPA entity for table c_external_card holding a CardStatus, several string attributes, an amount
 * and a creation timestamp. It has only accessors and two constructors, so any rules about these
 * values are enforced by callers. Hibernate's second-level cache holds instances using a
 * read-write strategy.
 */
package com.norvalio.main.api.model.external.card;

import com.norvalio.main.api.model.common.IdColumn;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Declares no id field of its own, so the id column named in the unique constraint has to come
 * from the IdColumn superclass; a change there changes this table's key.
 */
@Entity
@Table(name = "c_external_card", uniqueConstraints = {@UniqueConstraint(columnNames = {"id"})})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Card extends IdColumn {

    // Stored as the constant's name, so renaming a CardStatus constant stops existing rows from
    // mapping, while reordering the constants is harmless.
    @Column
    @Enumerated(EnumType.STRING)
    private CardStatus status;

    @Column
    private String account;

    @Column
    private String company;

    @Column
    private String contact;

    @Column
    private String num;

    @Column
    private String password;

    @Column
    private String reason;

    @Column
    private String pointsId;

    // Primitive double, so a new instance holds 0.0 rather than null.
    @Column
    private double money;

    // Mapped as a timestamp on a datetime column, so both the date and the time of day are kept;
    // this class never fills it in itself.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public CardStatus getStatus() {
        return status;
    }

    public String getAccount() {
        return account;
    }

    public String getCompany() {
        return company;
    }

    public String getContact() {
        return contact;
    }

    public String getNum() {
        return num;
    }

    public String getPassword() {
        return password;
    }

    public String getReason() {
        return reason;
    }

    public String getPointsId() {
        return pointsId;
    }

    public double getMoney() {
        return money;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setStatus(CardStatus status) {
        this.status = status;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setPointsId(String pointsId) {
        this.pointsId = pointsId;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    // Sets every persisted field except the inherited id.
    public Card(CardStatus status, String account, String company, String contact, String num, String password, String reason, String pointsId, double money, Date createTime) {
        this.status = status;
        this.account = account;
        this.company = company;
        this.contact = contact;
        this.num = num;
        this.password = password;
        this.reason = reason;
        this.pointsId = pointsId;
        this.money = money;
        this.createTime = createTime;
    }

    // No-argument constructor that JPA needs to instantiate rows when loading them.
    public Card() {
    }
}
