/*
 * Stand-in for the OpenVPN for Android library, which no registry serves: a small replacement
 * written from this app's calls. A server profile, named and known by its UUID.
 */
package de.blinkt.openvpn;

import java.io.Serializable;
import java.util.UUID;

public class VpnProfile implements Serializable {
	private static final long serialVersionUID = 1L;

	public String mName;
	private UUID mUuid;

	public VpnProfile(String name) {
		mName = name;
		mUuid = UUID.randomUUID();
	}

	public String getName() {
		return mName;
	}

	public UUID getUUID() {
		return mUuid;
	}
}
