/*
 * Base type whose subclasses turn a given cloud order into a returned order.
 */
package com.norvalio.main.api.service.order;

import com.norvalio.main.api.model.billing.CloudOrder;

public abstract class ProductAction {
    public abstract CloudOrder processOrder(CloudOrder cloudOrder);
}
