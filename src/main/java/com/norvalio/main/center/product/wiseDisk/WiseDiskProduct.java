/*
 * Models the storage quota product: the name is rendered with an empty argument, the detail shows
 * the ordered size, and "request" is the only action. The size comes from the order's setting
 * JSON, taken either from a disk package's stored size or from a size given directly.
 */
package com.norvalio.main.center.product.wiseDisk;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvalio.main.api.model.console.DiskPackage;
import com.norvalio.main.api.model.product.Product;
import com.norvalio.main.api.service.order.ProductAction;
import com.norvalio.main.center.product.wiseDisk.actions.RequestWiseDiskAction;
import com.norvalio.main.module.console.DiskPackageManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WiseDiskProduct extends Product {

	private Logger logger = LoggerFactory.getLogger(WiseDiskProduct.class);
	private Map<String, ProductAction> actions =  new HashMap<String, ProductAction>();
	
	public WiseDiskProduct(String productCode, String productName, String productDetail, String productImage){
		super(productCode, productName, productDetail, productImage);
		
		actions.put("request", new RequestWiseDiskAction());
	}
	
	@Override
	public String getRealProductName(String resourceId, String setting) {
		// The {0} slot of the stored name is filled with nothing, and the resource and setting
		// arguments are not used.
		return MessageFormat.format(getProductName(), "");
	}

	@Override
	public String getRealProductDetail(String resourceId, String setting) {
		DiskPackageManager diskPackageManager = SpringContextHelper.getBean(DiskPackageManager.class);
		ObjectMapper objectMapper = new ObjectMapper();
		
		String size = "";
		RequestWiseDiskAction.DiskConfig diskConfig = null;
		try{
			diskConfig = objectMapper.readValue(setting, RequestWiseDiskAction.DiskConfig.class);
			// A package id takes precedence over a direct size, so a package of size 1024 gives
			// "1024 MB".
			if(diskConfig.getDiskPackageId() != null)
			{
				DiskPackage diskPackage = diskPackageManager.getById(diskConfig.getDiskPackageId());
				size = diskPackage.getSize().toString() + " MB";
			}else{
				size = diskConfig.getSize().toString() + " MB";
			}
		}catch(JsonProcessingException e){
			
		}

		// If the setting fails to parse, size stays empty and the detail is rendered without a
		// size.
		return MessageFormat.format(getProductDetail(), size);
	}

	@Override
	public Map<String, ProductAction> getProductActions() {
		return actions;
	}

}
