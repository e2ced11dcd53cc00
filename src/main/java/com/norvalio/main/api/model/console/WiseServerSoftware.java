/*
 * Maps one row of table c_server_software to a named entry with unit, sum and description text,
 * tied to a server by the indexed string column wiseServerId. It extends IdColumn and exposes only
 * plain accessors and two constructors.
 */
package com.norvalio.main.api.model.console;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "c_server_software", uniqueConstraints = {
        @UniqueConstraint(columnNames = {"id"})
}, indexes = {
        @Index(columnList = "wiseServerId"),
})
@org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class WiseServerSoftware extends IdColumn {

    @Column
    private String name;

    @Column
    private String wiseServerId;

    @Column
    private String unit;

    // Stored as text alongside a separate unit string, so any arithmetic on it needs a conversion
    // by the caller.
    @Column
    private String sum;

    // Carries no annotation but is still persisted, because JPA maps each non-transient field by
    // default.
    private String descri;

    public String getName() {
        return name;
    }

    public String getWiseServerId() {
        return wiseServerId;
    }

    public String getUnit() {
        return unit;
    }

    public String getSum() {
        return sum;
    }

    public String getDescri() {
        return descri;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setWiseServerId(String wiseServerId) {
        this.wiseServerId = wiseServerId;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setSum(String sum) {
        this.sum = sum;
    }

    public void setDescri(String descri) {
        this.descri = descri;
    }

    public WiseServerSoftware(String name, String wiseServerId, String unit, String sum, String descri) {
        this.name = name;
        this.wiseServerId = wiseServerId;
        this.unit = unit;
        this.sum = sum;
        this.descri = descri;
    }

    public WiseServerSoftware() {
    }

}
