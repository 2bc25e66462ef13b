/*
 * Plain stand-in for the Digimarc watermark reader SDK (a reader that cannot be had here):
 * what a session reports a read with. Only the members that the app calls.
 */
package com.digimarc.dms;

public class DMSMessage {

    private final DMSPayload payload;

    DMSMessage(final DMSPayload payload) {
        this.payload = payload;
    }

    public DMSPayload getPayload() {
        return payload;
    }
}
