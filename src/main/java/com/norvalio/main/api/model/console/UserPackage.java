/*
 * Maps a package record to table c_user_package with a name, a size, a remark, a ptype and an
 * avaliable flag, cached in Hibernate's READ_WRITE second-level cache. The two constants give the
 * ptype values this code names, but ptype is a plain String column, and neither the setter nor the
 * constructor checks that it holds one of them.
 */
package com.norvalio.main.api.model.console;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * 
 * @类名: UserPackage
 * @描述: 授权包
 */
@Entity
@Table(name = "c_user_package", uniqueConstraints = { @UniqueConstraint(columnNames = { "id"}) })
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class UserPackage extends IdColumn{

    // Static constants are not fields of the entity and are not mapped to columns.
    public final static String PTYPE_SUM = "sum";//总数
    public final static String PTYPE_CONCURRENCY= "con";//并发

    @Column
    private String name;
    // Boxed Integer, so a package may have no size; unbox it only after a null check.
    @Column
    private Integer size;
    @Column
    private String remark;
    @Column
    private String ptype;
    @Column
    private Boolean avaliable;

    public String getName() {
        return name;
    }

    public Integer getSize() {
        return size;
    }

    public String getRemark() {
        return remark;
    }

    public String getPtype() {
        return ptype;
    }

    public Boolean getAvaliable() {
        return avaliable;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setPtype(String ptype) {
        this.ptype = ptype;
    }

    public void setAvaliable(Boolean avaliable) {
        this.avaliable = avaliable;
    }

    public UserPackage(String name, Integer size, String remark, String ptype, Boolean avaliable) {
        this.name = name;
        this.size = size;
        this.remark = remark;
        this.ptype = ptype;
        this.avaliable = avaliable;
    }

    public UserPackage() {
    }
}
