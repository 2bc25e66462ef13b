/*
 * Checked exception that carries only a message, with no cause.
 */
package com.evvizo.jingitcore;

public class InvalidLocationException extends Exception {
    public InvalidLocationException(String aMessage) {
        super(aMessage);
    }
}
