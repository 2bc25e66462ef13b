/*
 * Collects per-item balances keyed by item id and lets threads block until the expected number
 * have arrived. The latch opens once setExpectedBalanceCount has set a count other than -1 and the
 * map holds at least that many entries; this is checked after each put, each count change and each
 * wait.
 */
package com.evvizo.jingitcore.model.wallet;

import com.evvizo.jingitcore.model.Money;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class WalletBalances implements Serializable {

  private static final String LOGTAG = WalletBalances.class.getSimpleName();
  private Map<String, WalletItemBalance> balances;
  private transient CountDownLatch waitForBalances;
  private int expectedBalances;

  public WalletBalances() {
    this.balances = new HashMap<String, WalletItemBalance>();
    this.waitForBalances = new CountDownLatch(1);
    // -1 means the count is not known yet, so the latch stays closed however many balances arrive.
    this.expectedBalances = -1;
  }

  public final void put(final String walletItemId, final WalletItemBalance itemBalance) {
    // A repeat put for the same id replaces the entry without growing the size, so it does not
    // count toward the expected total.
    this.balances.put(walletItemId, itemBalance);
    this.tryReleaseLatch();
  }

  public final void setExpectedBalanceCount(final int expectedBalances) {
    this.expectedBalances = expectedBalances;
    this.tryReleaseLatch();
  }

  public final void waitForBalances() throws InterruptedException {
    // Rechecks first so that a deserialized object, whose latch is new, opens at once if its
    // balances are already complete.
    this.tryReleaseLatch();
    this.waitForBalances.await();
  }

  private void tryReleaseLatch() {
    if (this.expectedBalances != -1 && this.balances.size() >= this.expectedBalances) {
      waitForBalances.countDown();
    }
  }

  public final Money getBalance(final WalletItem item) {
    final WalletItemBalance walletItemBalance = this.balances.get(item.getId());
    return (walletItemBalance != null) ? walletItemBalance.getTotalBalance() : null;
  }

  public final boolean hasBalance(final WalletItem i) {
    return this.balances.containsKey(i.getId());
  }

  public final Date getLastUpdate(final WalletItem item) {
    final WalletItemBalance walletItemBalance = this.balances.get(item.getId());
    return (walletItemBalance == null) ? null : walletItemBalance.getLastBalanceUpdateTime();
  }

  private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    // The latch is transient, so it is rebuilt in the closed state after deserialization.
    this.waitForBalances = new CountDownLatch(1);
  }
}
