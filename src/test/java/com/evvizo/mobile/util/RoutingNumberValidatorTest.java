package com.evvizo.mobile.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** An ABA routing number's digits, weighted 3, 7, 1 in turn, sum to a multiple of ten. */
public class RoutingNumberValidatorTest {

    @Test
    public void weightedSumDecides() {
        assertTrue(RoutingNumberValidator.isRoutingNumberValid("111000025"));
        assertTrue(RoutingNumberValidator.isRoutingNumberValid("021000021"));
        assertFalse(RoutingNumberValidator.isRoutingNumberValid("021000012"));
    }
}
