package com.evvizo.jingitcore.model.engagement;

import com.evvizo.jingitcore.model.Money;

import java.util.List;

/**
 * A single entity tagged for payment, given by the server
 */
public interface PayableExperience {

    /**
     * Returns the payouts the server attached to this entity.
     */
    List<Money> getPayouts();
}
