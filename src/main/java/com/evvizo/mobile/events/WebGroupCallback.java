/*
 * Receives a WebGroupHandler group's outcome: commit posts onSuccess or onFailure, then
 * onAnnotation with the first annotation, if any, then onFinish.
 */
package com.evvizo.mobile.events;

import com.evvizo.jingitcore.model.ServerAnnotation;
import com.evvizo.jingitcore.networking.AnnotationNotHandledException;
import com.evvizo.jingitcore.networking.FutureWebResult;

import java.util.List;

public abstract class WebGroupCallback {

    public abstract void onSuccess();

    public abstract void onFailure(List<FutureWebResult.ErrorReason> errorReasons);

    public abstract void onFinish();

    /**
     * Throws unless overridden; commit catches and logs this exception, then still calls onFinish.
     */
    public void onAnnotation(ServerAnnotation serverAnnotation) {
        throw new AnnotationNotHandledException("Annotation not implemented for WebGroupCallback " + this);
    }
}
