package com.brinodex.moby.data;

/**
 * A school offered by the bookings summary.
 */
public class Scuola {

	private final int id;
	private final String desc;

	public Scuola(int id, String desc) {
		this.id = id;
		this.desc = desc;
	}

	public int getId() {
		return id;
	}

	public String getDesc() {
		return desc;
	}
}
