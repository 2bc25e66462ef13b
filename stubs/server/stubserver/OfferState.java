/*
 * Part of the replacement of the app's server (see StubServer): the state of the offers area,
 * what each account reserved and redeemed and the receipts uploaded. Held by State.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class OfferState {

    /** Reservations by account id, then offer id: when each one expires (ms). Expired ones stay. */
    public final Map<Integer, Map<Integer, Long>> reservations = new HashMap<>();
    /** Offers each account redeemed with a receipt, by account id: they are pending review. */
    public final Map<Integer, Set<Integer>> redeemed = new HashMap<>();
    /** Upload slots handed out with the offer list, to the id of their account. */
    public final Map<String, Integer> receiptSlots = new HashMap<>();
    /** Receipts uploaded, by their slot. */
    public final Map<String, byte[]> receipts = new HashMap<>();
    /** Events posted about offers, by offer id, in the order received. */
    public final Map<Integer, List<JsonObject>> events = new HashMap<>();

    /** The account's reservations, offer id to expiry. */
    public Map<Integer, Long> reservationsOf(final State.Account account) {
        return reservations.computeIfAbsent(account.id, id -> new HashMap<>());
    }

    public Set<Integer> redeemedBy(final State.Account account) {
        return redeemed.computeIfAbsent(account.id, id -> new HashSet<>());
    }
}
