/*
 * Gives data access to WaterBills records, plus one native MySQL report that totals bill money per
 * day for a set of sales users.
 */
package com.norvalio.main.dao.billing.account;

import com.norvalio.main.api.model.billing.account.WaterBills;
import com.norvalio.main.dao.common.BaseRepository;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;

/**
 * 充扣次记录仓库
 */
public interface WaterBillsRepository extends BaseRepository<WaterBills> {

    /**
     * Joins bills to external orders on user_id = account, keeps bills of type ?1 created between
     * ?2 and ?3 (inclusive) whose order's sales is in ?4, then groups them by day. Each row is the
     * day as text followed by the day's sum rounded to two places, in ascending order. For
     * example, bills of 10.5 and 4.25 on one day give a single row with a total of 14.75. A bill
     * matching two qualifying order rows is counted twice.
     */
    @Query(value = "SELECT * from (SELECT\n" +
            "\tDATE_FORMAT( d.create_time, '%Y-%m-%d' ) AS create_time,\n" +
            "\tround(sum( d.money ),2) \n" +
            "FROM\n" +
            "\t(\n" +
            "\tSELECT\n" +
            "\t\ta.money,\n" +
            "\t\ta.create_time,\n" +
            "\t\ta.user_id,\n" +
            "\t\ta.ctype,\n" +
            "\t\tb.sales \n" +
            "\tFROM\n" +
            "\t\tc_water_bills a\n" +
            "\t\tJOIN c_external_order b ON a.user_id = b.account \n" +
            "\tWHERE\n" +
            "\t\tb.sales IN ( ?4 ) \n" +
            "\t\tAND ( a.create_time BETWEEN ?2 AND ?3 ) \n" +
            "\t\tAND a.ctype = ?1 \n" +
            "\t\t\tORDER BY a.create_time ASC \n" +
            "\t) d \n" +
            "GROUP BY\n" +
            "\tDATE_FORMAT(\n" +
            "\td.create_time,\n" +
            "\t'%Y-%m-%d')) d ORDER BY create_time ASC",nativeQuery = true)
    Optional<List>getSumWaterbillsByType(String ctype, String beginTime, String endTime, List<String> user_ids);
}
