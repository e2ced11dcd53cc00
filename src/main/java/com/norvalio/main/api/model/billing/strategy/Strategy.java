/*
 * Abstract base for billing strategies. It holds descriptive metadata plus the products and bill
 * types a strategy applies to, and isStrategySupport checks a product and bill type against them.
 * newInstance builds a configured copy from a config string by calling parseConfig on a fresh
 * object of the same subclass. Subclasses implement preAccount, which takes and returns a
 * StrategyPayload, postAccount and getConfigJson.
 */
package com.norvalio.main.api.model.billing.strategy;

import java.util.Arrays;

abstract public class Strategy {
    private String name;
    private String descri;
    private String[] products;
    private String type;
    private String[] supportBillTypes;
    private String settingSample;


    public Strategy(String name, String descri, String[] products, String type, String[] supportBillTypes) {
        this.name = name;
        this.descri = descri;
        this.products = products;
        this.type = type;
        this.supportBillTypes = supportBillTypes;
    }

    /**
     * Matching ignores case: product "VM" matches an entry "vm", and then billType must match some
     * entry of supportBillTypes. An empty list on either side returns false. A null array or a
     * null argument throws NullPointerException.
     */
    public boolean isStrategySupport(String product, String billType) {

        if (Arrays.stream(products).filter(type1 -> type1.compareToIgnoreCase(product) == 0).count() == 0) return false;

        return Arrays.stream(supportBillTypes).filter(type1 -> type1.compareToIgnoreCase(billType) == 0).count() > 0;
    }

    /**
     * Reflection needs an accessible no-argument constructor in the runtime subclass. Any failure,
     * including an exception from parseConfig, is printed and null is returned, so callers must
     * check the result. The copy's name and other metadata come only from that constructor.
     */
    public Strategy newInstance(String config) {
        Strategy newStrategy = null;
        try {
            newStrategy = this.getClass().newInstance();
            newStrategy.parseConfig(config);
            return newStrategy;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }



    abstract public void postAccount(Object account);

    abstract public StrategyPayload preAccount(StrategyPayload payload, Object resource);

    abstract public void parseConfig(String config) throws Exception;

    abstract public String getConfigJson();

    public String getName() {
        return name;
    }

    public String getDescri() {
        return descri;
    }

    public String[] getProducts() {
        return products;
    }

    public String getType() {
        return type;
    }

    public String[] getSupportBillTypes() {
        return supportBillTypes;
    }

    public String getSettingSample() {
        return settingSample;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescri(String descri) {
        this.descri = descri;
    }

    public void setProducts(String[] products) {
        this.products = products;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSupportBillTypes(String[] supportBillTypes) {
        this.supportBillTypes = supportBillTypes;
    }

    public void setSettingSample(String settingSample) {
        this.settingSample = settingSample;
    }
}
