/*
 * Maps a row of c_disk_dis_price to a JPA entity that holds, for a diskId and groupId, a scale
 * value and the pairs price/lowprice, mprice/lowmprice and dprice/lowdprice. Hibernate fills it
 * through the no-argument constructor and the setters, and callers can use the nine-argument
 * constructor. The table is indexed on diskId, and instances are cached read-write in Hibernate's
 * second-level cache.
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
 * The unique constraint on id and the diskId index refer to columns by string, so renaming the
 * diskId field needs a matching edit here.
 */
@Entity
@Table(name="c_disk_dis_price", uniqueConstraints= @UniqueConstraint(columnNames={"id"}),
        indexes = @Index(columnList="diskId"))
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class DiskDisPrice extends IdColumn{

    @Column
    private String diskId;

    @Column
    private String groupId;

    @Column
    private Double scale;

    // Each base figure sits next to its low counterpart. The class stores them independently and
    // checks no relation between them, and any of them can be null.
    @Column
    private Double price;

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

    public  String getGroupId(){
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

    public void setGroupId(String groupId) {this.groupId = groupId;}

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

    // After the two ids, the arguments follow field order: scale, price, lowprice, mprice,
    // lowmprice, dprice, lowdprice. All are Double, so a swapped pair compiles.
    public DiskDisPrice(String diskId, String groupId,
                        Double scale, Double price, Double lowprice, Double mprice, Double lowmprice,
                        Double dprice, Double lowdprice){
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

    // JPA requires this constructor to create instances when loading rows, and all fields start as
    // null.
    public DiskDisPrice() {
        super();
    }
}
