/*
 * Runs reports on external orders through two native MySQL queries, plus whatever BaseRepository
 * supplies. Both queries join c_external_order to its c_business_flow rows and keep only flows
 * whose order's sales value is in the given list and whose create_time is between the two bounds.
 * Both return raw result rows, not ExternalOrder entities.
 */
package com.norvalio.main.dao.external;

import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.dao.common.BaseRepository;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;

public interface ExternalOrderRepository extends BaseRepository<ExternalOrder> {

    /**
     * Returns one row per day (create_time as 'yyyy-mm-dd', then count) with the number of
     * distinct accounts that had a flow of the given req_type that day, in ascending day order.
     * Days with no matching flow are left out. Example: account A has two flows on one day and
     * account B has one, so that day's count is 2. The ?1 to ?4 placeholders bind to the
     * parameters in declaration order, so reordering the parameters changes what the query filters
     * on.
     */
    @Query(value = "SELECT *" +
            " from " +
            "(SELECT" +
            "\nDATE_FORMAT( c.create_time, '%Y-%m-%d' ) AS create_time, \t\n" +
            "\tCOUNT( DISTINCT c.account ) AS count" +
            "\nFROM" +
            "\n\t(" +
            "\n\tSELECT" +
            "\n\t\ta.account," +
            "\n\t\tb.create_time " +
            "\n\tFROM" +
            "\n\t\tc_external_order a" +
            "\n\t\tJOIN c_business_flow b ON a.id = b.external_order_id " +
            "\n\tWHERE" +
            "\n\t\ta.sales IN ( ?4 ) " +
            "\n\t\tAND b.req_type = ?1 " +
            "\n\t\tAND b.create_time BETWEEN ?2 " +
            "\n\t\tAND ?3 " +
            "\n\t) c " +
            "\nGROUP BY" +
            "\n\tDATE_FORMAT(" +
            "\n\t\tc.create_time," +
            "\n\t'%Y-%m-%d' " +
            "\n\t)" +
            ") d ORDER BY create_time ASC",
            nativeQuery = true)
    Optional<List> getExternalOrdersByType(String reqType, String startTime, String endTime, List<String> sales);

    /**
     * Lists each matching flow with its order's account, company, contact and id, and the flow day
     * as createTime, in ascending createTime order. The issue join is a LEFT JOIN and the
     * issue_type test sits in its ON clause, so flows whose order has no issue of that type still
     * appear, with feedbackTime and issue_desc null. An order with several issues of that type
     * repeats the flow once per issue.
     */
    @Query(value = "SELECT" +
            "\n\tc.account," +
            "\n\tDATE_FORMAT( c.create_time, '%Y-%m-%d' ) AS createTime," +
            "\n\tDATE_FORMAT( d.create_time, '%Y-%m-%d' ) AS feedbackTime," +
            "\n\tc.company," +
            "\n\tc.contact," +
            "\n\tc.id," +
            "\n\td.issue_desc" +
            "\nFROM" +
            "\n\t(" +
            "\n\tSELECT" +
            "\n\t\ta.account," +
            "\n\t\tb.create_time," +
            "\n\t\ta.company," +
            "\n\t\ta.contact," +
            "\n\t\ta.id," +
            "\n\t\tb.req_type" +
            "\n\tFROM" +
            "\n\t\tc_external_order a" +
            "\n\t\tJOIN c_business_flow b ON a.id = b.external_order_id " +
            "\n\tWHERE" +
            "\n\t\ta.sales IN ( ?4 )" +
            "\n\t\tAND" +
            "\n\t\t b.req_type IN ( ?1 )" +
            "\n\t\tAND b.create_time BETWEEN ?2 " +
            "\n\t\tAND ?3 " +
            "\n\t) c LEFT JOIN c_external_order_issues d ON c.id = d.external_order_id AND d.issue_type = ?5 " +
            "\nORDER BY" +
            "\n\tcreateTime ASC",
            nativeQuery = true)
    Optional<List> getRecycledExternalOrders(List<String> reqType, String startTime, String endTime,
                                    List<String> sales, String issueType);
}
