package com.norvalio.main.api.model.common;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.GenericGenerator;

/**
 * 主键列基类。An assigned id is kept; a null or empty id gets a new UUID on insert.
 */
@MappedSuperclass
public class IdColumn implements Serializable {
    @Id
    @GeneratedValue(generator = "assigned-or-uuid")
    @GenericGenerator(name = "assigned-or-uuid", strategy = "com.norvalio.main.api.model.common.AssignedOrUuidGenerator")
    @Column(name = "id", length = 64, nullable = false, updatable = false)
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
