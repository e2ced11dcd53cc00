/*
 * Stores one catalogue entry per row in c_app_license_model. Every column is a plain field that
 * Lombok exposes through getters, setters and an all-fields constructor, and Hibernate keeps the
 * rows in its read-write second-level cache.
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
@Table(name = "c_app_license_model", uniqueConstraints = {@UniqueConstraint(columnNames = "id")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class AppLicenseModel extends IdColumn {

    @Column
    private String name;

    // Both this field and iconBase64 are declared longtext, so long text is not cut to the default
    // column length.
    @Column(columnDefinition = "longtext")
    private String remark;

    @Column(columnDefinition = "longtext")
    private String iconBase64;

    @Column
    private String category;

    @Column
    private String wiseServerId;

    @Column
    private String detailUrl;

    @Column
    private Boolean avaliable;  //是否可用

}
