/*
 * Describes the virtual-machine product and registers its order actions. The constructor fills a
 * map with three actions under the keys "request", "extension" and "reassign", and
 * getProductActions hands that same map out. The two getReal methods parse an order's setting JSON
 * as a RequestVmAction.Payload and put values from its first bussdata entry into the {0}
 * placeholder of the stored name or detail pattern. Any failure while parsing or reading falls
 * back to an empty argument, so both methods return a string instead of throwing.
 */
package com.norvalio.main.center.product.vm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvalio.main.api.model.product.Product;
import com.norvalio.main.api.service.order.ProductAction;
import com.norvalio.main.center.product.vm.actions.ExtensionVmAction;
import com.norvalio.main.center.product.vm.actions.ReassignVmAction;
import com.norvalio.main.center.product.vm.actions.RequestVmAction;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmProduct extends Product {
    private Logger logger = LoggerFactory.getLogger(VmProduct.class);
    /**
     * Keyed by action name; getProductActions returns this instance itself, so callers share it.
     */
    private Map<String, ProductAction> actions = new HashMap<String, ProductAction>();
    private VirtualMachineManager virtualMachineManager = SpringContextHelper.getBean(
            VirtualMachineManager.class);

    public VmProduct(String productCode, String productName, String productDetail, String productImage) {
        super(productCode, productName, productDetail, productImage);

        actions.put("request", new RequestVmAction());
        actions.put("extension", new ExtensionVmAction());
        actions.put("reassign", new ReassignVmAction());
    }

    @Override
    public String getRealProductName(String resourceId, String setting) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            RequestVmAction.Payload payload = objectMapper.readValue(setting,
                    RequestVmAction.Payload.class);
            // Only the first bussdata entry is read; for example a pattern "VM {0}" with
            // templateOsType "linux" gives "VM linux".
            return MessageFormat.format(this.getProductName(),
                    payload.getParams().getBussdata().get(0).getTemplateOsType());
        } catch (Exception ex) {
            // Reached on any exception, such as setting text that is not valid JSON or an empty
            // bussdata list; the placeholder is then filled with "".
            return MessageFormat.format(this.getProductName(), "");
        }
    }

    @Override
    public String getRealProductDetail(String resourceId, String setting) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            RequestVmAction.Payload payload = objectMapper.readValue(setting,
                    RequestVmAction.Payload.class);
            // Uses the first bussdata entry and its first disk; cores 4, RAM 8 and disk 100 fill
            // the placeholder with "CPU:4 MEM:8 DISK:100".
            return MessageFormat.format(this.getProductDetail(),
                    "CPU:" + payload.getParams().getBussdata().get(0).getModelCpuCore()
                            + " MEM:" + payload.getParams().getBussdata().get(0).getModelRamSize()
                            + " DISK:" +
                            payload.getParams().getBussdata().get(0).getDisks().get(0).getDisksize()
            );

        } catch (Exception ex) {
            return MessageFormat.format(this.getProductDetail(), "");
        }
    }

    /**
     * 返回当前产品的所有动作
     */
    @Override
    public Map<String, ProductAction> getProductActions() {
        return actions;
    }
}
