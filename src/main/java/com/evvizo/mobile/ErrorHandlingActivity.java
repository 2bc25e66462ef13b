package com.evvizo.mobile;

import com.evvizo.jingitcore.networking.FutureWebResult;

import java.util.List;

/**
 * A common interface definition for error handling
 */
public interface ErrorHandlingActivity {
  /**
   * Callers pass every collected error reason at once, plus a Runnable for the implementation to
   * use.
   */
  void displayError(final List<FutureWebResult.ErrorReason> errors, final Runnable action);
}
