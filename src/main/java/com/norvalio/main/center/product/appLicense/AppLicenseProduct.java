/*
 * Product whose names and details describe an application server record: it registers the same
 * request and extension actions that AppServerProduct uses, and formats its name and detail
 * patterns from the AppServer found by resource id. Only calls without a setting produce text; any
 * setting yields an empty name and a null detail.
 */
package com.norvalio.main.center.product.appLicense;

import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.product.Product;
import com.norvalio.main.api.service.order.ProductAction;
import com.norvalio.main.center.product.appServer.actions.ExtensionAppServerAction;
import com.norvalio.main.center.product.appServer.actions.RequestAppServerAction;
import com.norvalio.main.module.console.AppLicenseModelManager;
import com.norvalio.main.module.console.AppServerManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppLicenseProduct extends Product {

    private Logger logger = LoggerFactory.getLogger(AppLicenseProduct.class);

    private Map<String, ProductAction> actions = new HashMap<>();
    private AppLicenseModelManager appLicenseModelManager;
    /**
     * Resolved through SpringContextHelper while the object is constructed, so the Spring context
     * has to be available before this product is created.
     */
    private AppServerManager appServerManager = SpringContextHelper.getBean(AppServerManager.class);

    public AppLicenseProduct(String productCode, String productName, String productDetail, String productImage) {
        super(productCode, productName, productDetail, productImage);

        // 需要把该产品对应的方法定义出来
        actions.put("request", new RequestAppServerAction());
        actions.put("extension", new ExtensionAppServerAction());
    }

    // 根据传入的数据动态决定产品名称
    @Override
    public String getRealProductName(String resourceId, String setting) {

        // Without a setting, the resource id is looked up as an AppServer id and that server's
        // name fills {0}.
        if (setting == null) {
            // 获取应用服务器名称
            AppServer appServer = appServerManager.getById(resourceId);

            return MessageFormat.format(this.getProductName(), appServer.getName());
        } else {
            return "";
        }
    }

    @Override
    public String getRealProductDetail(String resourceId, String setting) {

        if (setting == null) {
            AppServer appServer = appServerManager.getById(resourceId);
            WiseServer wiseServer = SpringContextHelper.getBean(WiseServerManager.class).getById(appServer.getWiseServerId());

            // The single placeholder receives the server name and the location name joined into
            // one string, for example srv-a, 服务器位置：room-1.
            return MessageFormat.format(this.getProductDetail(), appServer.getName()+", 服务器位置："+wiseServer.getName());
        } else {
            return null;
        }
    }

    @Override
    public Map<String, ProductAction> getProductActions() {
        return actions;
    }
}
