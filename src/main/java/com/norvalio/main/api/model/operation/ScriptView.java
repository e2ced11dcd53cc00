/*
 * Maps a stored script, with its name, a longer description and a creation time, onto the
 * c_script_view table through JPA, and Hibernate caches it with a read-write strategy. It holds
 * only values; nothing here runs or checks the script text.
 */
package com.norvalio.main.api.model.operation;

import com.norvalio.main.api.model.common.IdColumn;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * The name index is not unique, so two script views may share a name.
 */
@Entity
@Table(name = "c_script_view", uniqueConstraints = @UniqueConstraint(columnNames = {"id"}),
        indexes = {@Index(columnList = "name")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ScriptView extends IdColumn {
    @Column
    private String name;

    //描述
    @Column(columnDefinition = "longtext")
    private String descri;

    @Column(columnDefinition = "longtext")
    private String script;

    //创建时间
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getName() {
        return name;
    }

    public String getDescri() {
        return descri;
    }

    public String getScript() {
        return script;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescri(String descri) {
        this.descri = descri;
    }

    public void setScript(String script) {
        this.script = script;
    }

    // createTime holds only what callers assign; the entity does not stamp it on insert.
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public ScriptView(String name, String descri, String script, Date createTime) {
        this.name = name;
        this.descri = descri;
        this.script = script;
        this.createTime = createTime;
    }

    // JPA needs this no-argument constructor to build instances when it loads rows.
    public ScriptView() {
    }
}
