/*
 * Stand-in for the OpenVPN for Android library, which no registry serves: a small replacement
 * written from this app's calls. Imports the OpenVPN config file that the intent's file: URI names
 * as a profile named after the file, and hands back its UUID.
 */
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import de.blinkt.openvpn.core.ProfileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ConfigConverter extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File config = new File(getIntent().getData().getPath());
		// Only opens the file; the library's converter parses the config into the profile's
		// settings.
		try (InputStream in = new FileInputStream(config)) {
			VpnProfile profile = new VpnProfile(config.getName().replaceFirst("\\.conf$", ""));
			ProfileManager.getInstance(this).saveProfile(this, profile);
			setResult(RESULT_OK, new Intent().putExtra("de.blinkt.openvpn.profileUUID", profile.getUUID().toString()));
		} catch (IOException e) {
			Log.e("ConfigConverter", "cannot read " + config, e);
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
