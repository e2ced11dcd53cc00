/*
 * Maps each row of table c_settings to one setting: pkey, ptitle, category, updater, and two
 * longtext strings named setting and pvalue. The mapping has no index or unique constraint on
 * pkey, so rows with the same pkey are not refused. Entities are cached with the READ_WRITE
 * strategy.
 */
package com.norvalio.main.api.model.common;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "c_settings", uniqueConstraints = {@UniqueConstraint(columnNames = "id")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Setting extends IdColumn {
    @Column
    private String pkey;
    @Column
    private String ptitle;
    @Column
    private String category;
    @Column
    private String updater;
    // setting and pvalue both use longtext, so either can hold large text; the format of their
    // content is left to callers.
    @Column(columnDefinition = "longtext")
    private String setting;
    @Column(columnDefinition = "longtext")
    private String pvalue;

    public String getPkey() {
        return pkey;
    }

    public String getPtitle() {
        return ptitle;
    }

    public String getCategory() {
        return category;
    }

    public String getUpdater() {
        return updater;
    }

    public String getSetting() {
        return setting;
    }

    public String getPvalue() {
        return pvalue;
    }

    public void setPkey(String pkey) {
        this.pkey = pkey;
    }

    public void setPtitle(String ptitle) {
        this.ptitle = ptitle;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setUpdater(String updater) {
        this.updater = updater;
    }

    public void setSetting(String setting) {
        this.setting = setting;
    }

    public void setPvalue(String pvalue) {
        this.pvalue = pvalue;
    }


    // All six parameters are strings, so passing setting and pvalue in swapped order compiles
    // without error.
    public Setting(String pkey, String ptitle, String category, String updater, String setting, String pvalue) {
        this.pkey = pkey;
        this.ptitle = ptitle;
        this.category = category;
        this.updater = updater;
        this.setting = setting;
        this.pvalue = pvalue;
    }

    // JPA uses this to build instances when it loads rows.
    public Setting() {
    }
}
