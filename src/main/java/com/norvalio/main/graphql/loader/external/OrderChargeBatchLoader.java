/*
 * Resolves coupon model ids to CouponModel records with one filter query and returns them in the
 * order of the requested keys. Null keys are dropped before the query and answered with null. The
 * result therefore has exactly one entry per key, matched by position.
 */
package com.norvalio.main.graphql.loader.external;

import com.norvalio.main.api.model.billing.account.CouponModel;
import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.module.billing.CouponModelManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class OrderChargeBatchLoader extends GraphQLBatchDataLoader<String, CouponModel> {

    @Autowired
    private CouponModelManager couponModelManager;

    @Override
    public List<CouponModel> queryData(List<String> keys) {
        List<CouponModel> result = new ArrayList<>();
        List<String> newKeys = new ArrayList<>();
        // Null keys are kept out of the filter string, and their positions in the result are
        // filled in later.
        for (String key : keys) {
            if (key != null){
                newKeys.add(key);
            }
        }
        List<CouponModel> couponModels = couponModelManager.getByFilter("id#IN#" + StringUtil.join(newKeys));
        // Grouped by id so that each key is resolved with one map lookup instead of a scan of the
        // query result.
        Map<String, List<CouponModel>> listMap = couponModels.stream().collect(Collectors.groupingBy(IdColumn::getId));
        for (String id : keys) {
            // A null key gets null directly and is never looked up in the map.
            if(id == null){
                result.add(null);
            } else {
                if (listMap.containsKey(id)) {
                    // If several records share an id, the first one in the query result is used.
                    result.add(listMap.get(id).get(0));
                } else {
                    result.add(null);
                }
            }
        }
        return result;
    }
}
