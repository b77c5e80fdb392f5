/*
 * Stand-in for the OpenVPN for Android library, which no registry serves: a small replacement
 * written from this app's calls. Keeps the profiles by UUID and persists them in the app's
 * private storage, so they outlive the process.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.util.Log;

import de.blinkt.openvpn.VpnProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.LinkedHashMap;

public class ProfileManager {
	private static final String PROFILES_FILE = "vpnprofiles";
	private static ProfileManager instance;

	private LinkedHashMap<String, VpnProfile> profiles = new LinkedHashMap<String, VpnProfile>();

	public static synchronized ProfileManager getInstance(Context context) {
		if (instance == null) {
			instance = new ProfileManager();
			instance.loadProfiles(context);
		}
		return instance;
	}

	@SuppressWarnings("unchecked")
	private void loadProfiles(Context context) {
		File file = new File(context.getFilesDir(), PROFILES_FILE);
		if (!file.exists())
			return;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			profiles = (LinkedHashMap<String, VpnProfile>) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			Log.e("ProfileManager", "profiles not loaded", e);
		}
	}

	public Collection<VpnProfile> getProfiles() {
		return profiles.values();
	}

	/** Adds the profile, or replaces the one with its UUID, and writes the whole list. */
	public void saveProfile(Context context, VpnProfile profile) {
		profiles.put(profile.getUUID().toString(), profile);
		// Writes the whole map to one file on each save; the library keeps each profile in a file
		// of its own.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), PROFILES_FILE)))) {
			out.writeObject(profiles);
		} catch (IOException e) {
			Log.e("ProfileManager", "profiles not saved", e);
		}
	}

	public static VpnProfile get(String uuid) {
		return instance.profiles.get(uuid);
	}
}
