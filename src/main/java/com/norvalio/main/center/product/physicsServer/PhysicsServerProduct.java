/*
 * Describes a physical server product that can be ordered. It registers request and extension
 * actions and builds the display name and detail by filling the inherited templates. The setting
 * argument picks the source: when it is null the resource id names a physical server, otherwise it
 * names an app server model.
 */
package com.norvalio.main.center.product.physicsServer;

import com.norvalio.main.api.model.console.AppServerModel;
import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.product.Product;
import com.norvalio.main.api.service.order.ProductAction;
import com.norvalio.main.center.product.physicsServer.actions.ExtensionPhysicsServerAction;
import com.norvalio.main.center.product.physicsServer.actions.RequestPhysicsServerAction;
import com.norvalio.main.module.console.AppServerModelManager;
import com.norvalio.main.module.console.PhysicsServerManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhysicsServerProduct extends Product {
    private Logger logger = LoggerFactory.getLogger(PhysicsServerProduct.class);
    private Map<String, ProductAction> actions = new HashMap<>();
    /**
     * Both managers are looked up once per instance, when it is constructed.
     */
    private AppServerModelManager appServerModelManager = SpringContextHelper.getBean(AppServerModelManager.class);
    private PhysicsServerManager physicsServerManager = SpringContextHelper.getBean(PhysicsServerManager.class);

    public PhysicsServerProduct(String productCode, String productName, String productDetail, String productImage) {
        super(productCode, productName, productDetail, productImage);

        actions.put("request", new RequestPhysicsServerAction());
        actions.put("extension", new ExtensionPhysicsServerAction());
    }

    @Override
    public String getRealProductName(String resourceId, String setting) {
        if (setting == null) {
            PhysicsServer physicsServer = physicsServerManager.getById(resourceId);
            // A null setting means an existing physical server, so its host name fills the first
            // placeholder; otherwise the model's server model text fills it.
            return MessageFormat.format(getProductName(), physicsServer.getHostName());
        } else {
            AppServerModel appServerModel = appServerModelManager.getById(resourceId);
            return MessageFormat.format(getProductName(), appServerModel.getServerModel());
        }
    }

    @Override
    public String getRealProductDetail(String resourceId, String setting) {
        if (setting == null) {
            PhysicsServer physicsServer = physicsServerManager.getById(resourceId);
            // The wise server manager is looked up on every call of this branch, to get the
            // location name for the server's wise server id.
            WiseServer wiseServer = SpringContextHelper.getBean(WiseServerManager.class).getById(physicsServer.getWiseServerId());
            // Host name and location are joined into one argument, so the template needs only one
            // placeholder: host "h1" and location "A" give "h1, 服务器位置：A".
            return MessageFormat.format(getProductDetail(), physicsServer.getHostName() + ", 服务器位置：" + wiseServer.getName());
        } else {
            AppServerModel appServerModel = appServerModelManager.getById(resourceId);
            // For a model, the detail uses its server type, while the name uses its server model.
            return MessageFormat.format(getProductDetail(), appServerModel.getServerType());
        }
    }

    @Override
    public Map<String, ProductAction> getProductActions() {
        return this.actions;
    }
}
