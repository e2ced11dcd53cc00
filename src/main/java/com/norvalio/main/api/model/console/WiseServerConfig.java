/*
 * Maps one row of table c_wise_server_config to a named setting with a description, category, tag
 * and text value, linked to a server through the plain string column wiseServerId. The parentid
 * and leaf fields are ordinary columns, so no parent-child link between settings is mapped by JPA.
 * Accessors only read or replace fields.
 */
package com.norvalio.main.api.model.console;

import com.norvalio.main.api.model.common.IdColumnAndExtendProps;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Only wiseServerId is indexed, which suits fetching every setting of one server; cached entries
 * use Hibernate's READ_WRITE strategy.
 */
@Entity
@Table(name = "c_wise_server_config", uniqueConstraints = {
        @UniqueConstraint(columnNames = {"id"})
}, indexes = {
        @Index(columnList = "wiseServerId"),
})
@org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class WiseServerConfig extends IdColumnAndExtendProps {

    @Column
    private String name;

    @Column
    private String description;

    @Column
    private String category;

    // Both flags are Boolean wrappers, so null is possible and must be handled before unboxing.
    @Column
    private Boolean editable;

    @Column
    private Boolean leaf;

    // Stored as a plain string with no index, so lookups by parent go through the whole table and
    // nothing checks that the parent row exists.
    @Column
    private String parentid;

    @Column
    private String tag;

    // The value is always text; any number or flag kept here must be converted by the reader.
    @Column
    private String value;

    @Column
    private String wiseServerId;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public Boolean getEditable() {
        return editable;
    }

    public Boolean getLeaf() {
        return leaf;
    }

    public String getParentid() {
        return parentid;
    }

    public String getTag() {
        return tag;
    }

    public String getValue() {
        return value;
    }

    public String getWiseServerId() {
        return wiseServerId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

    public void setLeaf(Boolean leaf) {
        this.leaf = leaf;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setWiseServerId(String wiseServerId) {
        this.wiseServerId = wiseServerId;
    }

    public WiseServerConfig(String name, String description, String category, Boolean editable, Boolean leaf,
                            String parentid, String tag, String value, String wiseServerId) {
        this.name = name;
        this.description = description;
        this.category = category;
        this.editable = editable;
        this.leaf = leaf;
        this.parentid = parentid;
        this.tag = tag;
        this.value = value;
        this.wiseServerId = wiseServerId;
    }

    public WiseServerConfig() {
    }

}
