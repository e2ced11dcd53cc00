/*
 * Maps a row of c_caeapp_price to a JPA entity holding a single dprice value for an appId and
 * groupId. It is indexed on appId and cached read-write in Hibernate's second-level cache. It is
 * filled through the no-argument constructor and the setters, or through the three-argument
 * constructor.
 */
package com.norvalio.main.api.model.billing.price;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name="c_caeapp_price", uniqueConstraints= @UniqueConstraint(columnNames={"id"}),
        indexes = @Index(columnList="appId"))
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class CaeAppPrice extends IdColumn{

    @Column
    private String appId;

    @Column
    private String groupId;

    // dprice is the only price stored here. It is a nullable Double, so callers that unbox it into
    // a double must handle null.
    @Column
    private Double dprice;

    public String getAppId() {
        return appId;
    }

    public String getGroupId() {
        return groupId;
    }

    public Double getDprice() {
        return dprice;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setDprice(Double dprice) {
        this.dprice = dprice;
    }

    public CaeAppPrice(String appId, String groupId,
                       Double dprice){
        this.appId = appId;
        this.groupId = groupId;
        this.dprice = dprice;
    }

    // JPA needs this no-argument constructor to load rows, and the fields start null.
    public CaeAppPrice() {
        super();
    }
}
