/*
 * Resolves user resource ids to external orders in three batched lookups: link rows map each
 * resource to a detail id, the subclass's details and externalOrderId turn detail ids into order
 * ids, and ExternalOrderManager loads the orders. The three maps are then chained per resource
 * before convertResult gets the original keys.
 */
package com.norvalio.main.graphql.loader.resource;

import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.external.ExternalOrderResource;
import com.norvalio.main.module.external.ExternalOrderManager;
import com.norvalio.main.module.external.ExternalOrderResourceManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * External order of each user resource id: the link row (ExternalOrderResource) gives the order's detail row
 * of the resource's kind, whose externalOrderId gives the order. null where the resource is not linked.
 */
public abstract class UserResourceExternalOrderBatchLoader<D extends IdColumn> extends GraphQLBatchDataLoader<String, ExternalOrder> {

    @Autowired
    private ExternalOrderResourceManager externalOrderResourceManager;

    @Autowired
    private ExternalOrderManager externalOrderManager;

    /** The detail rows of this kind matching the filter string. */
    protected abstract List<D> details(String filter);

    /**
     * The returned value becomes the key looked up in the orders map.
     */
    protected abstract String externalOrderId(D detail);

    @Override
    public List<ExternalOrder> queryData(List<String> keys) {
        Map<String, String> detailIds = new HashMap<>();
        for (ExternalOrderResource resource : externalOrderResourceManager.getByFilter("userResourceId#IN#" + StringUtil.join(keys))) {
            // One entry per resource id; if a resource has several link rows, only the last one's
            // detail id is kept.
            detailIds.put(resource.getUserResourceId(), resource.getOrderDetailId());
        }
        Map<String, String> orderIds = new HashMap<>();
        for (D detail : details("id#IN#" + StringUtil.join(detailIds.values()))) {
            orderIds.put(detail.getId(), externalOrderId(detail));
        }
        Map<String, ExternalOrder> orders = new HashMap<>();
        for (ExternalOrder order : externalOrderManager.getByFilter("id#IN#" + StringUtil.join(orderIds.values()))) {
            orders.put(order.getId(), order);
        }
        Map<String, ExternalOrder> dataMap = new HashMap<>();
        detailIds.forEach((resourceId, detailId) -> {
            // A break anywhere in the chain gives null here. For example, resource r1 linked to
            // detail d1 with no d1 row gives orderIds.get(d1) = null, then orders.get(null) =
            // null, so r1 is left out of dataMap.
            ExternalOrder order = orders.get(orderIds.get(detailId));
            if (order != null) {
                dataMap.put(resourceId, order);
            }
        });
        return convertResult(keys, dataMap, null);
    }
}
