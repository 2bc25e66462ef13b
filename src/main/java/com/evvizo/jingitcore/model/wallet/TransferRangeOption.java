/*
 * Holds a JSON-mapped minimum and maximum Money pair and tests whether an amount falls between
 * them.
 */
package com.evvizo.jingitcore.model.wallet;

import com.google.gson.annotations.SerializedName;
import com.evvizo.jingitcore.model.Money;

import java.io.Serializable;

public class TransferRangeOption implements Serializable {

  @SerializedName("minAmount")
  private Money min;

  @SerializedName("maxAmount")
  private Money max;

  public final Money getMin() {
    return min;
  }

  public final Money getMax() {
    return max;
  }

  /**
   * Both bounds are inclusive, so with min 5 and max 50 both 5 and 50 pass.
   */
  public final boolean isInRange(final Money toCheck) {
    return toCheck.compareTo(min) >= 0 && toCheck.compareTo(max) <= 0;
  }
}
