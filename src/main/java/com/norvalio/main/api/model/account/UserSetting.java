/*
 * Maps one row of c_user_setting: a per-user Boolean switch for one SettingType value, indexed on
 * userId and kept in Hibernate's read-write second-level cache. UserLoginBean carries a list of
 * these.
 */
package com.norvalio.main.api.model.account;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name="c_user_setting",uniqueConstraints = @UniqueConstraint(columnNames = "id"),
indexes = @Index(columnList = "userId"))
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class UserSetting extends IdColumn {
    @Column
    private String userId;
    /**
     * Stored as the enum constant's name, so renaming a SettingType constant strands existing
     * rows, while reordering constants is harmless.
     */
    @Column //个人设置项
    @Enumerated(EnumType.STRING)
    private SettingType setting;
    @Column //是否开启
    private Boolean open;
}
