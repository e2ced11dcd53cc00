/*
 * Describes the CAE application product: it maps the action keys request, install and extension to
 * their order-handling actions, and fills its name and detail templates with the CaeApp found by
 * resource id. The templates go through MessageFormat, so placeholder {0} receives the app name,
 * or for the detail the name and description joined by a comma.
 */
package com.norvalio.main.center.product.cae;

import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.api.model.product.Product;
import com.norvalio.main.api.service.order.ProductAction;
import com.norvalio.main.center.product.cae.actions.ExtensionCaeAppAction;
import com.norvalio.main.center.product.cae.actions.InstallCaeAppAction;
import com.norvalio.main.center.product.cae.actions.RequestCaeAppAction;
import com.norvalio.main.module.paracloud.CaeAppManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p> The class <Code>CaeProduct</Code> 描述:
 * <p/>
 * CAE应用产品
 */
public class CaeProduct extends Product {

    private Logger logger = LoggerFactory.getLogger(CaeProduct.class);

    private Map<String, ProductAction> actions = new HashMap<String, ProductAction>();

    /**
     * Fetched from the Spring context while the product is being constructed, so the context must
     * be up before any CaeProduct is created.
     */
    private CaeAppManager caeAppManager = SpringContextHelper.getBean(CaeAppManager.class);

    public CaeProduct(String productCode, String productName, String productDetail, String productImage) {
        super(productCode,productName,productDetail,productImage);

        // Each key gets one action instance, created once per product, and these are the instances
        // getProductActions hands out.
        this.actions.put("request",new RequestCaeAppAction());
        this.actions.put("install",new InstallCaeAppAction());
        this.actions.put("extension",new ExtensionCaeAppAction());
    }

    @Override
    public String getRealProductName(String resourceId,String setting) {
        CaeApp caeApp = caeAppManager.getById(resourceId);
        // The setting argument is not used; e.g. template "CAE {0}" with app name "Solver" yields
        // "CAE Solver".
        return MessageFormat.format(this.getProductName(),caeApp.getName());
    }

    @Override
    public String getRealProductDetail(String resourceId,String setting) {
        CaeApp caeApp = caeAppManager.getById(resourceId);
        return MessageFormat.format(this.getProductDetail(),caeApp.getName() + ","+caeApp.getDescription());
    }

    @Override
    public Map<String, ProductAction> getProductActions() {
        // Returns the live map rather than a copy, so changes by a caller affect this product.
        return this.actions;
    }
}
