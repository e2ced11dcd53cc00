/*
 * Product entry for application servers that turns a resource id into a display name and detail
 * and supplies the request and extension order actions. The setting argument decides how the
 * resource id is read: null means an existing AppServer, anything else means an AppServerModel,
 * and both the name method and the detail method follow that same split. Both managers are taken
 * from the Spring context when the product is constructed.
 */
package com.norvalio.main.center.product.appServer;

import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.api.model.console.AppServerModel;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.product.Product;
import com.norvalio.main.api.service.order.ProductAction;
import com.norvalio.main.center.product.appServer.actions.ExtensionAppServerAction;
import com.norvalio.main.center.product.appServer.actions.RequestAppServerAction;
import com.norvalio.main.module.console.AppServerManager;
import com.norvalio.main.module.console.AppServerModelManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppServerProduct extends Product {

    private Logger logger = LoggerFactory.getLogger(AppServerProduct.class);

    /**
     * Keyed by action name; getProductActions hands out this same map, so changes a caller makes
     * reach every later lookup.
     */
    private Map<String, ProductAction> actions = new HashMap<>();
    private AppServerModelManager appServerModelManager = SpringContextHelper.getBean(AppServerModelManager.class);
    private AppServerManager appServerManager = SpringContextHelper.getBean(AppServerManager.class);

    public AppServerProduct(String productCode, String productName, String productDetail, String productImage) {
        super(productCode, productName, productDetail, productImage);

        // 需要把该产品对应的方法定义出来
        actions.put("request", new RequestAppServerAction());
        actions.put("extension", new ExtensionAppServerAction());
    }

    // 根据传入的数据动态决定产品名称：无设置时取应用服务器名称，否则取服务器型号
    @Override
    public String getRealProductName(String resourceId, String setting) {

        if (setting == null) {
            AppServer appServer = appServerManager.getById(resourceId);

            return MessageFormat.format(this.getProductName(), appServer.getName());
        } else {
            AppServerModel appServerModel = appServerModelManager.getById(resourceId);

            // The setting's value is never read; only its presence switches to the model lookup,
            // so pattern 应用服务器-{0} with model M1 gives 应用服务器-M1.
            return MessageFormat.format(this.getProductName(), appServerModel.getServerModel());
        }
    }

    @Override
    public String getRealProductDetail(String resourceId, String setting) {

        if (setting == null) {
            AppServer appServer = appServerManager.getById(resourceId);
            WiseServer wiseServer = SpringContextHelper.getBean(WiseServerManager.class).getById(appServer.getWiseServerId());

            // Name and location are joined before formatting, so the pattern needs only one
            // placeholder.
            return MessageFormat.format(this.getProductDetail(), appServer.getName()+", 服务器位置："+wiseServer.getName());
        } else {
            AppServerModel appServerModel = appServerModelManager.getById(resourceId);

            // The detail uses the model's server type, while the name uses its server model.
            return MessageFormat.format(this.getProductDetail(), appServerModel.getServerType());
        }
    }

    @Override
    public Map<String, ProductAction> getProductActions() {
        return actions;
    }
}
