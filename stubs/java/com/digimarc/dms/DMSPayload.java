/*
 * Plain stand-in for the Digimarc watermark reader SDK (a reader that cannot be had here): a read
 * payload. Payloads presented to the stand-in are already in the form the resolver takes, so
 * getPayloadForResolver gives the payload itself. Only the members that the app calls.
 */
package com.digimarc.dms;

public class DMSPayload {

    private final String data;

    DMSPayload(final String data) {
        this.data = data;
    }

    public DMSPayload getPayloadForResolver() {
        return this;
    }

    public String getPayloadDataAsString() {
        return data;
    }
}
