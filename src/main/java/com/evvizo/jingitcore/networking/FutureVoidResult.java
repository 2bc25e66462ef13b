package com.evvizo.jingitcore.networking;

import java.util.Map;

/**
 * Implementation of FutureWebResult where no actual object needs to be returned.
 *
 */
public final class FutureVoidResult extends FutureWebResult {

    @Override
    public Object interpret(final String serverResponse, final Map headerFields) throws InterpretException {
        // The data is always null, so success callbacks receive null and getWithCallback always
        // takes the waiting path.
        return null;
    }

}
