/*
 * Stores a link package in c_link_package with the same columns as the other package entities:
 * name, size, remark, wiseServerId and an availability flag. Hibernate caches the rows read-write.
 */
package com.norvalio.main.api.model.console;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "c_link_package", uniqueConstraints = {
        @UniqueConstraint(columnNames = "id")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class LinkPackage extends IdColumn {

    @Column
    private String name;
    // The code fixes no unit for this value; it is only an Integer that may be null.
    @Column
    private Integer size;
    @Column
    private String remark;
    @Column
    private String wiseServerId;
    @Column
    private Boolean avaliable;  //是否可用
}
