package com.norvalio.main.api.model.product;

import com.norvalio.main.api.service.order.ProductAction;

import java.util.Map;

/**
 * A product that can be ordered: its code, display texts and the order actions it supports.
 */
abstract public class Product {
    private String productCode;
    private String productName;
    private String productDetail;
    private String productImage;

    public Product(String productCode, String productName, String productDetail, String productImage) {
        this.productCode = productCode;
        this.productName = productName;
        this.productDetail = productDetail;
        this.productImage = productImage;
    }

    /**
     * Order name for the given resource and order payload.
     */
    abstract public String getRealProductName(String resourceId, String setting);

    /**
     * Order description for the given resource and order payload.
     */
    abstract public String getRealProductDetail(String resourceId, String setting);

    /**
     * Actions by order action name (e.g. "request").
     */
    abstract public Map<String, ProductAction> getProductActions();

    public String getProductCode() {
        return productCode;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductDetail() {
        return productDetail;
    }

    public String getProductImage() {
        return productImage;
    }
}
