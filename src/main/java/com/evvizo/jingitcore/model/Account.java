package com.evvizo.jingitcore.model;

/**
 * An individual Wallet inside an account
 *
 */
public final class Account {
	 /**
	  * The anonymous class resolves to this enclosing class, so the line reads the same in any
	  * file.
	  */
	 @SuppressWarnings("unused")
	private static final String LOGTAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();
}
