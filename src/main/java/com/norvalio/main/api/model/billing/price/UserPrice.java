/*
 * Hibernate entity for table c_user_price. Each row links an accountId and a groupId to three
 * nullable Double prices. The table is indexed on accountId, so lookups by account avoid a full
 * scan. Rows are kept in Hibernate's second-level cache with READ_WRITE concurrency, which keeps
 * cached copies consistent with updates made through Hibernate.
 */
package com.norvalio.main.api.model.billing.price;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * 大客户专用的虚拟机计价
 */
@Entity
@Table(
    name = "c_user_price",
    uniqueConstraints = @UniqueConstraint(columnNames = {"id"}),
    indexes = {@Index(columnList = "accountId")}
)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class UserPrice extends IdColumn {

    public String getAccountId() {
        return accountId;
    }

    public String getGroupId() {
        return groupId;
    }

    public Double getPrice() {
        return price;
    }

    public Double getDprice() {
        return dprice;
    }

    public Double getMprice() {
        return mprice;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public void setDprice(Double dprice) {
        this.dprice = dprice;
    }

    public void setMprice(Double mprice) {
        this.mprice = mprice;
    }

    // Sets all five mapped columns in one call. The id is not declared in this class and comes
    // from the IdColumn superclass.
    public UserPrice(String accountId, String groupId, Double price, Double dprice, Double mprice) {
        this.accountId = accountId;
        this.groupId = groupId;
        this.price = price;
        this.dprice = dprice;
        this.mprice = mprice;
    }

    // JPA needs this no-argument constructor to build objects from loaded rows, and all fields
    // stay null until they are filled in.
    public UserPrice() {
    }

    @Column
    private String accountId;

    @Column
    private String groupId;

    // Boxed Double, so an unset price is stored as SQL NULL rather than 0, and unboxing it in
    // arithmetic throws NullPointerException.
    @Column
    private Double price;

    @Column
    //按天时预留实例价格
    private Double dprice;

    @Column
    //按月时预留实例价格
    private Double mprice;
}
