package com.evvizo.jingitcore.networking;

/**
 * Unchecked so a callback's onAnnotation can throw it without declaring it; FutureWebResult
 * catches it, logs it and still calls onFinish.
 */
public class AnnotationNotHandledException extends RuntimeException {

    /**
     * Constructs a new {@code RuntimeException} that includes the current stack trace and the defined detail message.
     *
     * @param detailMessage the detail message for this exception.
     */
    public AnnotationNotHandledException(String detailMessage) {
        super(detailMessage);
    }
}
