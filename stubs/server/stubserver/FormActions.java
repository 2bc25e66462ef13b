/*
 * Part of the replacement of the app's server (see StubServer): what a form submission does once
 * its fields have passed the form's checks, by the action the form names in data.json. Register
 * and login live in AccountApi; the areas that own other forms add their actions here.
 */
package stubserver;

import com.google.gson.JsonObject;

final class FormActions {

    private FormActions() {
    }

    static StubServer.Response run(final StubServer server, final String action, final State.Account account,
            final JsonObject values) {
        switch (action) {
            case "linkBank":
                return WalletApi.linkBank(server, account, values);
            case "giveThresholdDetails":
                // The details the threshold annotation asks for are kept with the account; it stops.
                final String field = server.state.data.getAsJsonObject("threshold").get("field").getAsString();
                account.fields.add(field, values.get(field));
                return StubServer.Response.json("{}");
            default:
                return StubServer.Response.json("{}");
        }
    }
}
