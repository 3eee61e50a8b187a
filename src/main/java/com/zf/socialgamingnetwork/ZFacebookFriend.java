package com.zf.socialgamingnetwork;

/**
 * One friend handed to the engine by friendsListLoaded.
 */
public class ZFacebookFriend {
	private final String id;
	private final String name;

	public ZFacebookFriend(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
