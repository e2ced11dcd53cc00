/*
 * Stores a disk package in c_disk_package with the same columns as the other package entities:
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
@Table(name = "c_disk_package", uniqueConstraints = {
        @UniqueConstraint(columnNames = "id")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class DiskPackage extends IdColumn {

    @Column
    private String name;    //磁盘包名称
    @Column
    private Integer size;
    @Column
    private String remark;    //可自由输入
    @Column
    private String wiseServerId;
    // A Boolean, so null means not set and differs from false. Testing with Boolean.TRUE.equals
    // avoids a NullPointerException when it is unboxed.
    @Column
    private Boolean avaliable;  //是否可用
}
