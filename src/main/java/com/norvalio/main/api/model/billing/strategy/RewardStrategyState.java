/*
 * Hibernate entity for table c_reward_strategy_state, storing a month and a recordTime for each
 * resourceId. The table is indexed on resourceId for lookup by resource, and rows are cached in
 * Hibernate's second-level cache with READ_WRITE concurrency.
 */
package com.norvalio.main.api.model.billing.strategy;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * 策略状态列表（用于限制一些只能生效一次的策略）
 */
@Entity
@Table(
    name = "c_reward_strategy_state",
    uniqueConstraints = @UniqueConstraint(columnNames = {"id"}),
    indexes = {@Index(columnList = "resourceId")}
)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class RewardStrategyState extends IdColumn {
    public String getResourceId() {
        return resourceId;
    }

    public int getMonth() {
        return month;
    }

    public Long getRecordTime() {
        return recordTime;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setRecordTime(Long recordTime) {
        this.recordTime = recordTime;
    }

    // Sets all three columns; the id comes from the IdColumn superclass.
    public RewardStrategyState(String resourceId, int month, Long recordTime) {
        this.resourceId = resourceId;
        this.month = month;
        this.recordTime = recordTime;
    }

    public RewardStrategyState() {
    }

    @Column
    private String resourceId;

    // Primitive int, so an unset month defaults to 0 rather than null, while recordTime is a boxed
    // Long and can be null.
    @Column
    private int month;

    @Column
    private Long recordTime;

}
