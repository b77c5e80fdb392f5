/*
 * Stand-in for the OpenVPN for Android library, which no registry serves: a small replacement
 * written from this app's calls. Starts OpenVpnService for the profile of the given UUID.
 */
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.blinkt.openvpn.core.OpenVpnService;
import de.blinkt.openvpn.core.ProfileManager;

public class LaunchVPN extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String uuid = getIntent().getStringExtra("de.blinkt.openvpn.shortcutProfileUUID");
		ProfileManager.getInstance(this);
		// Skips the VpnService permission step that the library's LaunchVPN takes first.
		if (ProfileManager.get(uuid) != null)
			startService(new Intent(this, OpenVpnService.class).putExtra("de.blinkt.openvpn.profileUUID", uuid));
		finish();
	}
}
