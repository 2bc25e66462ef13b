/*
 * Part of the replacement of the app's server (see StubServer): its state in memory, seeded from
 * data.json.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public final class State {

    /** The data file as read. */
    public final JsonObject data;
    /** App versions below this one are told they are deprecated. */
    public String minimumVersion;
    /** Every device launch posted: its deviceInfo object. */
    public final List<JsonObject> launches = new ArrayList<>();

    State(final JsonObject data) {
        this.data = data;
        minimumVersion = data.getAsJsonObject("version").get("minimum").getAsString();
    }
}
