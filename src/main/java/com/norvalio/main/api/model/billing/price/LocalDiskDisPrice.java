/*
 * Maps one row of c_localdisk_dis_price as a cached JPA entity: a disk id, a group id, a scale,
 * and six amounts held as price, lowprice, mprice, lowmprice, dprice and lowdprice. Nothing in the
 * class derives one value from another or validates a range. Each value is stored as passed to the
 * nine-argument constructor or to the matching setter, and is returned unchanged by its getter.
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

/**
 * The unique constraint refers to an id column that is not declared among these fields. Only
 * diskId is indexed here, so no index is declared for queries by groupId. READ_WRITE caching locks
 * an entry while Hibernate updates it, so any write that bypasses Hibernate is not visible until
 * that entry is evicted.
 */
@Entity
@Table(name = "c_localdisk_dis_price", uniqueConstraints = {
        @UniqueConstraint(columnNames = "id")
}, indexes = {
        @Index(columnList = "diskId")
})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class LocalDiskDisPrice extends IdColumn {
    // The index names this column by the literal diskId, so renaming the field requires the same
    // change in that string.
    @Column
    private String diskId;
    @Column
    private String groupId;
    // A boxed Double left null until set; code that unboxes it must check for null first.
    @Column
    private Double scale;
    @Column
    private Double price;
    // Held independently of price, and nothing here keeps the two consistent.
    @Column
    private Double lowprice;
    @Column
    private Double mprice;
    @Column
    private Double lowmprice;
    @Column
    private Double dprice;
    @Column
    private Double lowdprice;

    public String getDiskId() {
        return diskId;
    }

    public String getGroupId() {
        return groupId;
    }

    public Double getScale() {
        return scale;
    }

    public Double getPrice() {
        return price;
    }

    public Double getLowprice() {
        return lowprice;
    }

    public Double getMprice() {
        return mprice;
    }

    public Double getLowmprice() {
        return lowmprice;
    }

    public Double getDprice() {
        return dprice;
    }

    public Double getLowdprice() {
        return lowdprice;
    }

    public void setDiskId(String diskId) {
        this.diskId = diskId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setScale(Double scale) {
        this.scale = scale;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public void setLowprice(Double lowprice) {
        this.lowprice = lowprice;
    }

    public void setMprice(Double mprice) {
        this.mprice = mprice;
    }

    public void setLowmprice(Double lowmprice) {
        this.lowmprice = lowmprice;
    }

    public void setDprice(Double dprice) {
        this.dprice = dprice;
    }

    public void setLowdprice(Double lowdprice) {
        this.lowdprice = lowdprice;
    }

    // Seven positional Double parameters make a swapped argument compile silently. The order is
    // scale, price, lowprice, mprice, lowmprice, dprice, lowdprice, which matches the other
    // classes in this package that carry a scale.
    public LocalDiskDisPrice(String diskId, String groupId, Double scale, Double price, Double lowprice, Double mprice, Double lowmprice, Double dprice, Double lowdprice) {
        this.diskId = diskId;
        this.groupId = groupId;
        this.scale = scale;
        this.price = price;
        this.lowprice = lowprice;
        this.mprice = mprice;
        this.lowmprice = lowmprice;
        this.dprice = dprice;
        this.lowdprice = lowdprice;
    }

    // Used by the persistence provider when loading rows, and every field begins as null.
    public LocalDiskDisPrice() {

    }

}
