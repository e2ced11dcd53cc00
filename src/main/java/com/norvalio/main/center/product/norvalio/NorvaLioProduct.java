/*
 * Models a product tied to one WiseServer, whose display name and detail are templates filled with
 * that server's name. Orders go through two actions: "request" creates the server assignment and
 * "extension" prolongs it.
 */
package com.norvalio.main.center.product.norvalio;

import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.product.Product;
import com.norvalio.main.api.service.order.ProductAction;
import com.norvalio.main.center.product.norvalio.actions.ExtensionNorvaLioAction;
import com.norvalio.main.center.product.norvalio.actions.RequestNorvaLioAction;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NorvaLioProduct extends Product {

	private Logger logger = LoggerFactory.getLogger(NorvaLioProduct.class);
	private Map<String, ProductAction> actions =  new HashMap<String, ProductAction>();
	/**
	 * Fetched from the Spring context when the product is built, so the context must be ready
	 * before any instance is constructed.
	 */
	private WiseServerManager wiseServerManager = SpringContextHelper.getBean(WiseServerManager.class);
	
	public NorvaLioProduct(String productCode, String productName, String productDetail, String productImage){
		super(productCode, productName, productDetail, productImage);
		
		actions.put("request", new RequestNorvaLioAction());
		actions.put("extension", new ExtensionNorvaLioAction());
	}
	
	@Override
	public String getRealProductName(String resourceId, String setting) {
		WiseServer wiseServer = wiseServerManager.getById(resourceId);
		
		// MessageFormat puts the server name into the {0} slot of the stored name, e.g. "Cloud
		// {0}" with server "srv-1" gives "Cloud srv-1".
		return MessageFormat.format(getProductName(), wiseServer.getName());
	}

	@Override
	public String getRealProductDetail(String resourceId, String setting) {
		WiseServer wiseServer = wiseServerManager.getById(resourceId);	

		return MessageFormat.format(getProductDetail(), wiseServer.getName());
	}

	@Override
	public Map<String, ProductAction> getProductActions() {
		// Returns the field itself rather than a copy.
		return actions;
	}

}
