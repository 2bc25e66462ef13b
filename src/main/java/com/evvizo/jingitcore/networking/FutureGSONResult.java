package com.evvizo.jingitcore.networking;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evvizo.jingitcore.CrashlyticsHelper;

import java.util.List;
import java.util.Map;

/**
 * Holds the result of an HTTP request that will be transformed as a Java object.  Implements the
 * <code>Future</code> pattern.
 *
 * @param <T> type into which to interpret the result.
 */
public class FutureGSONResult<T> extends FutureWebResult<T> {

    /**
     * Resolves to the simple name of the enclosing class, "FutureGSONResult", without repeating
     * the class literal.
     */
    private static final String LOGTAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();
    private Class<T> mType;

    public FutureGSONResult(final Class<T> aType) {
        this.mType = aType;
    }

    @Override
    public T interpret(final String serverResponse, final Map<String, List<String>> headerFields) throws InterpretException {
        try {
            final GsonBuilder gsonBuilder = new GsonBuilder();
            // Date fields are read with this day-only pattern; values in any other format fail the
            // parse.
            gsonBuilder.setDateFormat("yyyy-MM-dd");
            final Gson gson = gsonBuilder.create();
            return gson.fromJson(serverResponse, this.mType);
        } catch (final Exception e) {
            CrashlyticsHelper.log(Log.WARN, LOGTAG, "Failed to parse json:", e);
            throw new InterpretException(e);
        }
    }

}
