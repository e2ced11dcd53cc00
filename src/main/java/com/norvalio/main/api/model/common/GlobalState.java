/*
 * Maps each row of table c_global_state to one string key and string value pair, held in the
 * READ_WRITE cache. Neither stateKey nor stateValue has an index or unique constraint, so the
 * mapping allows several rows with the same key.
 */
package com.norvalio.main.api.model.common;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * 全局状态对象类
 */
@Entity
@Table(name = "c_global_state", uniqueConstraints = {@UniqueConstraint(columnNames = "id")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class GlobalState extends IdColumn {
    @Column
    private String stateKey; //key
    @Column
    private String stateValue; //value

    public String getStateKey() {
        return stateKey;
    }

    public String getStateValue() {
        return stateValue;
    }

    public void setStateKey(String stateKey) {
        this.stateKey = stateKey;
    }

    public void setStateValue(String stateValue) {
        this.stateValue = stateValue;
    }


    // Sets both the key and the value; the id is not set here.
    public GlobalState(String stateKey, String stateValue) {
        this.stateKey = stateKey;
        this.stateValue = stateValue;
    }

    // JPA uses this to build instances when it loads rows.
    public GlobalState() {
    }
}
