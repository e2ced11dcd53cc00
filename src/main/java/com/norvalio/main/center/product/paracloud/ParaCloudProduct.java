/*
 * Describes a para cloud product that can be ordered. The constructor registers a request action
 * and an extension action under the keys "request" and "extension". The two real-text methods fill
 * the inherited name or detail template with the name of the para cloud found by resource id.
 */
package com.norvalio.main.center.product.paracloud;

import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.api.model.product.Product;
import com.norvalio.main.api.service.order.ProductAction;
import com.norvalio.main.center.product.paracloud.actions.ExtensionParaCloudAction;
import com.norvalio.main.center.product.paracloud.actions.RequestParaCloudAction;
import com.norvalio.main.module.paracloud.ParaCloudManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParaCloudProduct extends Product {
    private Logger logger = LoggerFactory.getLogger(ParaCloudProduct.class);
    /**
     * Keyed by action name; getProductActions hands out this same map, so a change a caller makes
     * alters this product's actions.
     */
    private Map<String, ProductAction> actions = new HashMap<>();
    private ParaCloudManager paraCloudManager = SpringContextHelper.getBean(ParaCloudManager.class);

    public ParaCloudProduct(String productCode, String productName, String productDetail, String productImage) {
        super(productCode, productName, productDetail, productImage);

        actions.put("request", new RequestParaCloudAction());
        actions.put("extension", new ExtensionParaCloudAction());
    }

    @Override
    public String getRealProductName(String resourceId, String setting) {
        ParaCloud paraCloud = paraCloudManager.getById(resourceId);

        // The setting argument is not used here; the template's first placeholder gets the cloud
        // name, so "Cloud {0}" with name "A" yields "Cloud A".
        return MessageFormat.format(getProductName(), paraCloud.getName());
    }

    @Override
    public String getRealProductDetail(String resourceId, String setting) {
        ParaCloud paraCloud = paraCloudManager.getById(resourceId);

        return MessageFormat.format(getProductDetail(), paraCloud.getName());
    }

    @Override
    public Map<String, ProductAction> getProductActions() {
        return this.actions;
    }
}
