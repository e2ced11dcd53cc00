/*
 * Defines the CAD application product: its name and detail are templates filled with data from the
 * RdApp named by the resource id, and it exposes three order actions keyed by name. The action map
 * is built once per product and handed out as is.
 */
package com.norvalio.main.center.product.cad;

import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.product.Product;
import com.norvalio.main.api.service.order.ProductAction;
import com.norvalio.main.center.product.cad.actions.ExtensionAppAction;
import com.norvalio.main.center.product.cad.actions.InstallAppAction;
import com.norvalio.main.center.product.cad.actions.RequestAppAction;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cad应用商品类，在这里获取商品名和描述时要加上应用自己的名字或描述
 */
public class CadProduct extends Product {

    private Logger logger = LoggerFactory.getLogger(CadProduct.class);

    private Map<String, ProductAction> actions = new HashMap<>();

    private RdAppManager rdAppManager;

    /**
     * Reads RdAppManager from the Spring context, so the context must be ready before this
     * constructor runs.
     */
    public CadProduct(String productCode, String productName, String productDetail, String productImage) {
        super(productCode, productName, productDetail, productImage);
        this.rdAppManager = SpringContextHelper.getBean(RdAppManager.class);
        //将本Cad产品支持的所有动作放到这里
        actions.put("request", new RequestAppAction());
        actions.put("install", new InstallAppAction());
        actions.put("extension", new ExtensionAppAction());
    }

    @Override
    public String getRealProductName(String resourceId, String setting) {
        //在这里要对商品名进行填充
        RdApp rdApp = rdAppManager.getById(resourceId);
        // The product name is a MessageFormat template whose {0} receives the app name, e.g. "CAD
        // {0}" with app "Draw" gives "CAD Draw".
        return MessageFormat.format(getProductName(),
                new Object[]{rdApp.getName()});
    }

    @Override
    public String getRealProductDetail(String resourceId, String setting) {
        //在这里要对商品描述进行填充
        RdApp rdApp = rdAppManager.getById(resourceId);

        // Here {0} receives the name and note joined by a comma.
        return MessageFormat.format(getProductDetail(),
                new Object[]{rdApp.getName() + "," + rdApp.getNote()});
    }

    @Override
    public Map<String, ProductAction> getProductActions() {
        // The same mutable map instance is returned, so changes by a caller affect this product.
        return actions;
    }


}
