/*
 * Maps an application template record to table c_rd_app_model with a name, note, base64 icon,
 * category, publish flag, wiseServerId and avaliable flag, indexed on wiseServerId for lookups by
 * that key. Every field is persisted, none is marked transient, and instances sit in Hibernate's
 * READ_WRITE second-level cache.
 */
package com.norvalio.main.api.model.console;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * 
 * @类名: RdAppModel
 * @描述: RD应用模板
 */
@Entity
@Table(name = "c_rd_app_model", uniqueConstraints = { @UniqueConstraint(columnNames = { "id"}) },
        indexes = {@Index(columnList = "wiseServerId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class RdAppModel extends IdColumn{

    @Column
    private String name;
    // Unlike the same field in RdApp, note here is declared longtext, so long descriptions fit; as
    // with iconBase64, the definition goes into generated DDL as written.
    @Column(columnDefinition = "longtext")
    private String note;
    @Column(columnDefinition = "longtext")
    private String iconBase64;
    //分类
    @Column
    private String category;
    // publish and avaliable are both boxed Booleans, so each may be null and must be checked
    // before unboxing.
    @Column
    private Boolean publish;
    //服务器ID
    @Column
    private String wiseServerId;
    @Column
    private Boolean avaliable;

    public String getName() {
        return name;
    }

    public String getNote() {
        return note;
    }

    public String getIconBase64() {
        return iconBase64;
    }

    public String getCategory() {
        return category;
    }

    public Boolean getPublish() {
        return publish;
    }

    public String getWiseServerId() {
        return wiseServerId;
    }

    public Boolean getAvaliable() {
        return avaliable;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setIconBase64(String iconBase64) {
        this.iconBase64 = iconBase64;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setPublish(Boolean publish) {
        this.publish = publish;
    }

    public void setWiseServerId(String wiseServerId) {
        this.wiseServerId = wiseServerId;
    }

    public void setAvaliable(Boolean avaliable) {
        this.avaliable = avaliable;
    }

    // Sets all seven mapped fields; no id is passed.
    public RdAppModel(String name, String note, String iconBase64, String category, Boolean publish, String wiseServerId, Boolean avaliable) {
        this.name = name;
        this.note = note;
        this.iconBase64 = iconBase64;
        this.category = category;
        this.publish = publish;
        this.wiseServerId = wiseServerId;
        this.avaliable = avaliable;
    }

    // Used by JPA when it loads rows.
    public RdAppModel() {
    }
}
