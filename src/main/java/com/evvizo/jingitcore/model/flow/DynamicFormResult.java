package com.evvizo.jingitcore.model.flow;

/**
 * This represents the outcome of a form submission. By default this could be an empty object
 * (null) - or it can represent something else such as an AuthToken.
 * These objects should be POJOs.
 */
public interface DynamicFormResult {
    /* no methods needed - just using class hierarchy to type this */
}
