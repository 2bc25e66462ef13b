package com.evvizo.jingitcore.model.flow;

/**
 * Result class for ResponseType.EMPTY, used when no response type is given or it is "null".
 */
public final class DynamicFormEmptyResult implements DynamicFormResult {
    /* no data, no problems */
}
