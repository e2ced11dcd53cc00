/*
 * Maps one row of c_user_dis_price as a cached JPA entity: an account id, a group id, a scale, and
 * the six amounts price, lowprice, mprice, lowmprice, dprice and lowdprice. The class stores each
 * value as given and computes or checks nothing between them. It is filled through the
 * nine-argument constructor, the setters, or row loading via the empty constructor.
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
 * The unique constraint names an id column that this class does not declare. Only accountId is
 * indexed, so no index is declared for queries by groupId. With READ_WRITE caching, a cached entry
 * is locked during a Hibernate update, and edits that go around Hibernate are not seen until that
 * entry is evicted.
 */
@Entity
@Table(name = "c_user_dis_price", uniqueConstraints = {
        @UniqueConstraint(columnNames = "id")
}, indexes = {
        @Index(columnList = "accountId")
})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class UserDisPrice extends IdColumn {
    // The index names this column with the literal accountId, so renaming the field requires
    // changing that string as well.
    @Column
    private String accountId;
    @Column
    private String groupId;
    // A boxed Double that stays null until set, so it needs a null check before unboxing.
    @Column
    private Double scale;
    @Column
    private Double price;
    // Held independently of price, and no code here compares or adjusts the two.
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

    public String getAccountId() {
        return accountId;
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

    public void setAccountId(String accountId) {
        this.accountId = accountId;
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

    // Seven positional Double parameters let a swapped argument compile silently. The order is
    // scale, price, lowprice, mprice, lowmprice, dprice, lowdprice.
    public UserDisPrice(String accountId, String groupId, Double scale, Double price, Double lowprice, Double mprice, Double lowmprice, Double dprice, Double lowdprice) {
        this.accountId = accountId;
        this.groupId = groupId;
        this.scale = scale;
        this.price = price;
        this.lowprice = lowprice;
        this.mprice = mprice;
        this.lowmprice = lowmprice;
        this.dprice = dprice;
        this.lowdprice = lowdprice;
    }

    // Called by the persistence provider when loading rows, and all nine fields begin null.
    public UserDisPrice() {

    }

}
