/*
 * Maps each row of table c_property to one typed key and value pair attached to a target id and a
 * business id, with a description. The indexes on targetId and businessId support fetching all
 * properties of either owner. IdColumnAndExtendProps holds lists of this type in a transient
 * field, so those lists are stored through this entity's own table.
 */
package com.norvalio.main.api.model.common;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "c_property", uniqueConstraints = {@UniqueConstraint(columnNames = "id")}, indexes = {
        @Index(columnList = "targetId"),
        @Index(columnList = "businessId")
})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Property extends IdColumn {
    // Plain indexed strings with no JPA relation, so the owning records are not checked by the
    // mapping.
    @Column
    private String targetId;
    @Column
    private String businessId;
    @Column
    private String propDescri;
    @Column
    private String propType;
    @Column
    private String propKey;
    // longtext lets the value exceed the default string length; propKey has the default column.
    @Column(columnDefinition = "longtext")
    private String propValue;

    
    public String getTargetId() {
        return targetId;
    }

    public String getBusinessId() {
        return businessId;
    }

    public String getPropDescri() {
        return propDescri;
    }

    public String getPropType() {
        return propType;
    }

    public String getPropKey() {
        return propKey;
    }

    public String getPropValue() {
        return propValue;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public void setPropDescri(String propDescri) {
        this.propDescri = propDescri;
    }

    public void setPropType(String propType) {
        this.propType = propType;
    }

    public void setPropKey(String propKey) {
        this.propKey = propKey;
    }

    public void setPropValue(String propValue) {
        this.propValue = propValue;
    }


    // Sets every persisted field; the argument order must match, since all six are strings and a
    // swap still compiles.
    public Property(String targetId, String businessId, String propDescri, String propType, String propKey, String propValue) {
        this.targetId = targetId;
        this.businessId = businessId;
        this.propDescri = propDescri;
        this.propType = propType;
        this.propKey = propKey;
        this.propValue = propValue;
    }

    // JPA uses this to build instances when it loads rows.
    public Property() {
    }
}
