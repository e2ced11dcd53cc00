/*
 * Mutable holder passed into and returned from Strategy.preAccount, carrying a source price and a
 * target price as BigDecimal, plus a list of messages.
 */
package com.norvalio.main.api.model.billing.strategy;

import java.math.BigDecimal;
import java.util.List;

public class StrategyPayload {
    private BigDecimal sourcePrice;
    private BigDecimal targetPrice;
    private List<String> messages;



    public BigDecimal getSourcePrice() {
        return sourcePrice;
    }

    public BigDecimal getTargetPrice() {
        return targetPrice;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setSourcePrice(BigDecimal sourcePrice) {
        this.sourcePrice = sourcePrice;
    }

    public void setTargetPrice(BigDecimal targetPrice) {
        this.targetPrice = targetPrice;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    public StrategyPayload(BigDecimal sourcePrice, BigDecimal targetPrice, List<String> messages) {
        this.sourcePrice = sourcePrice;
        this.targetPrice = targetPrice;
        this.messages = messages;
    }

    /**
     * Leaves both prices and the message list null, so messages must be set before anything is
     * added to it.
     */
    public StrategyPayload() {
    }
}
