/*
 * Abstract base that requires each subclass to implement a no-argument connect method.
 */
package com.norvalio.main.api.model.billing.monitor;

public abstract class Connector {

    public abstract void connect();


}
