/*
 * Maps each row of table c_constant_code to a named code with Chinese and English names, a type, a
 * seq number, a description and a creation time. Unlike most entities here, its @Table declares no
 * unique constraint and no index. The six-argument constructor stamps createTime with the current
 * time, while the seven-argument one takes it from the caller. Entities are cached with the
 * READ_WRITE strategy.
 */
package com.norvalio.main.api.model.common;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * 常量代码实体类
 */
@Entity
@Table(name = "c_constant_code")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ConstantCode extends IdColumn {
    @Column
    private String codeName;
    @Column
    private String cnName;
    @Column
    private String enName;
    @Column
    private String type;
    /**
     * A boxed Integer, so it may be null.
     */
    @Column
    private Integer seq;
    @Column
    private String description;
    /**
     * Stored as a datetime with time of day.
     */
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;


    /**
     * Sets createTime to the moment this object is built, not the moment it is persisted, so an
     * object saved later keeps the earlier time.
     */
    public ConstantCode(String codeName, String cnName, String enName, String type, Integer seq, String description) {
        this.codeName = codeName;
        this.cnName = cnName;
        this.enName = enName;
        this.type = type;
        this.seq = seq;
        this.description = description;
        this.createTime = new Date();
    }

    public String getCodeName() {
        return codeName;
    }

    public String getCnName() {
        return cnName;
    }

    public String getEnName() {
        return enName;
    }

    public String getType() {
        return type;
    }

    public Integer getSeq() {
        return seq;
    }

    public String getDescription() {
        return description;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCodeName(String codeName) {
        this.codeName = codeName;
    }

    public void setCnName(String cnName) {
        this.cnName = cnName;
    }

    public void setEnName(String enName) {
        this.enName = enName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }


    /**
     * Uses createTime exactly as passed, including null, instead of stamping the current time.
     */
    public ConstantCode(String codeName, String cnName, String enName, String type, Integer seq, String description, Date createTime) {
        this.codeName = codeName;
        this.cnName = cnName;
        this.enName = enName;
        this.type = type;
        this.seq = seq;
        this.description = description;
        this.createTime = createTime;
    }

    /**
     * JPA uses this for loading; createTime stays null until it is set.
     */
    public ConstantCode() {
    }
}
