/*
 * Carries purchase arguments as a plain mutable bean with a getter and setter per field; nothing
 * here validates or defaults a value, so object-typed fields stay null until set, while the two
 * boolean flags read false.
 */
package com.norvalio.main.graphql.input;

/**
 * Input of createOrder and extensionOrder: which product action a user buys, how it is charged
 * and for which resource.
 */
public class PurchaseInput {
    private String userId;
    private String productCode;
    private String productAction;
    private String chargeType;
    /**
     * Boxed, so an absent period is null and can be told apart from zero.
     */
    private Integer period;
    private String resourceId;
    private String payload;
    /**
     * Boxed like period: null means no amount was given, which differs from 0.0.
     */
    private Double money;
    /**
     * Primitive flags: if never set, both read false, the same as an explicit false.
     */
    private boolean preOrder;
    private boolean trail;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getProductAction() {
        return productAction;
    }

    public void setProductAction(String productAction) {
        this.productAction = productAction;
    }

    public String getChargeType() {
        return chargeType;
    }

    public void setChargeType(String chargeType) {
        this.chargeType = chargeType;
    }

    public Integer getPeriod() {
        return period;
    }

    public void setPeriod(Integer period) {
        this.period = period;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public Double getMoney() {
        return money;
    }

    public void setMoney(Double money) {
        this.money = money;
    }

    public boolean isPreOrder() {
        return preOrder;
    }

    public void setPreOrder(boolean preOrder) {
        this.preOrder = preOrder;
    }

    /**
     * The getter follows the boolean isX convention, so bean introspection names this property
     * trail.
     */
    public boolean isTrail() {
        return trail;
    }

    public void setTrail(boolean trail) {
        this.trail = trail;
    }
}
