/*
 * Maps one organisation record to the c_main_org table as a JPA entity, with the row identifier
 * inherited from IdColumn and an index on parentId so that fetching the rows sharing one parent
 * can use it. Rows pass through Hibernate's second-level cache under a read-write strategy, so
 * updates made through Hibernate keep the cached copy in line with the table. The all-fields
 * constructor fills every mapped column except the inherited identifier, while JPA builds loaded
 * rows through the empty constructor.
 */
package com.norvalio.main.api.model.maindatabase;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "c_main_org",
       uniqueConstraints = {@UniqueConstraint(columnNames = {"id"})}
        , indexes = {@Index(columnList = "parentId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class MainOrg extends IdColumn {

    @Column
    private String mainId;
    @Column
    private String code;
    @Column
    private String parentId;
    @Column
    private String nameIn;
    @Column
    private String nameOut;
    @Column
    private String systemOrgId;
    // Primitive, so a row built with the empty constructor holds false rather than null; its
    // accessors use the name detail (isDetail and setDetail) rather than the field's own name.
    @Column
    private boolean isDetail;
    // Boxed, so unlike isDetail it can hold null, which is its value on any instance built with
    // the empty constructor and never given one.
    @Column
    private Boolean synced;

    public String getMainId() {
        return mainId;
    }

    public String getCode() {
        return code;
    }

    public String getParentId() {
        return parentId;
    }

    public String getNameIn() {
        return nameIn;
    }

    public String getNameOut() {
        return nameOut;
    }

    public String getSystemOrgId() {
        return systemOrgId;
    }

    public boolean isDetail() {
        return isDetail;
    }

    public Boolean getSynced() {
        return synced;
    }

    public void setMainId(String mainId) {
        this.mainId = mainId;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setNameIn(String nameIn) {
        this.nameIn = nameIn;
    }

    public void setNameOut(String nameOut) {
        this.nameOut = nameOut;
    }

    public void setSystemOrgId(String systemOrgId) {
        this.systemOrgId = systemOrgId;
    }

    public void setDetail(boolean detail) {
        isDetail = detail;
    }

    public void setSynced(Boolean synced) {
        this.synced = synced;
    }

    public MainOrg(String mainId, String code, String parentId, String nameIn, String nameOut, String systemOrgId,
                         boolean isDetail, Boolean synced) {
        this.mainId = mainId;
        this.code = code;
        this.parentId = parentId;
        this.nameIn = nameIn;
        this.nameOut = nameOut;
        this.systemOrgId = systemOrgId;
        this.isDetail = isDetail;
        this.synced = synced;
    }

    public MainOrg() {
    }

}
