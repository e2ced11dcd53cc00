/*
 * JPA entity for a permission in table c_perm. It holds a display name, a key, a type group, a
 * description, the owning business system id and a path. RolePerm rows tie permissions to roles by
 * permId. Rows are second-level cached read-write and indexed by name and businessId.
 */
package com.norvalio.main.api.model.account;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "c_perm",
    uniqueConstraints = {@UniqueConstraint(columnNames = "id")},
    indexes = {@Index(columnList = "name"),@Index(columnList = "businessId")}
)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Perm extends IdColumn {
    //中文名称
    @Column(length = 50)
    private String name;
    //键
    @Column(length = 50)
    private String perm;
    //类型
    @Column(length = 50)
    private String pgroup;
    //描述
    @Column(columnDefinition = "longtext")
    private String descri;

    // Plain string id; its index lets permissions be found by business system without a full scan.
    @Column
    private String businessId;

    // Longtext like descri, while name, perm and pgroup are capped at 50 characters by their
    // column lengths.
    @Column(columnDefinition = "longtext")
    private String path;

    public String getName() {
        return name;
    }

    public String getPerm() {
        return perm;
    }

    public String getPgroup() {
        return pgroup;
    }

    public String getDescri() {
        return descri;
    }

    public String getBusinessId() {
        return businessId;
    }

    public String getPath() {
        return path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPerm(String perm) {
        this.perm = perm;
    }

    public void setPgroup(String pgroup) {
        this.pgroup = pgroup;
    }

    public void setDescri(String descri) {
        this.descri = descri;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public void setPath(String path) {
        this.path = path;
    }


    // Takes all six fields in declaration order and leaves the id unset.
    public Perm(String name, String perm, String pgroup, String descri, String businessId, String path) {
        this.name = name;
        this.perm = perm;
        this.pgroup = pgroup;
        this.descri = descri;
        this.businessId = businessId;
        this.path = path;
    }
    // Used by JPA when loading rows; every field starts null.
    public Perm() {
    }
}
