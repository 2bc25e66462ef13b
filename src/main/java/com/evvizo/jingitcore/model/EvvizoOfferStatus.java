/*
 * Holds an offer id with its status string; both are set by the constructor and only read
 * afterwards.
 */
package com.evvizo.jingitcore.model;

public final class EvvizoOfferStatus {
	private int id;
	private String status;

	public EvvizoOfferStatus(int id, String status) {
		this.id=id;
		this.status=status;
	}

	public final int getId() {
		return id;
	}

	public final String getStatus() {
		return status;
	}
}
