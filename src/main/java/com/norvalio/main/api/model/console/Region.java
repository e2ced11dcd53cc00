/*
 * Maps a region record to table c_region with a name, a descri text and a creation timestamp, and
 * carries two transient lists, properties and availableZones, that are filled in memory and never
 * stored. Because JPA builds loaded instances through the no-arg constructor, the list
 * initializers run, and a loaded Region starts with both lists empty until code fills them.
 */
package com.norvalio.main.api.model.console;

import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.common.Property;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * @类名: Region
 * @描述: 资源模型
 */
@Entity
@Table(name = "c_region", uniqueConstraints = { @UniqueConstraint(columnNames = { "id"}) })
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Region extends IdColumn {

    @Column
    private String name;
    @Column
    private String descri;
    @Transient
    private List<Property> properties = new ArrayList<>();
    // The TIMESTAMP temporal type keeps both the date and the time of day; the datetime column
    // definition is passed into generated DDL as written.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;
    @Transient
    private List<AvaliableZone> availableZones = new ArrayList<>();

    public String getName() {
        return name;
    }

    public String getDescri() {
        return descri;
    }

    public List<Property> getProperties() {
        return properties;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public List<AvaliableZone> getAvailableZones() {
        return availableZones;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescri(String descri) {
        this.descri = descri;
    }

    // Replaces the list reference as given, so passing null undoes the empty default and later
    // iteration must check for null.
    public void setProperties(List<Property> properties) {
        this.properties = properties;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setAvailableZones(List<AvaliableZone> availableZones) {
        this.availableZones = availableZones;
    }

    // Assigns both lists directly, so null arguments leave null lists instead of the empty
    // defaults.
    public Region(String name, String descri, List<Property> properties, Date createTime, List<AvaliableZone> availableZones) {
        this.name = name;
        this.descri = descri;
        this.properties = properties;
        this.createTime = createTime;
        this.availableZones = availableZones;
    }

    public Region() {
    }
}
