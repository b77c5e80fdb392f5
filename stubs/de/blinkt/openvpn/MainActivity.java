/*
 * Stand-in for the OpenVPN for Android library, which no registry serves: a small replacement
 * written from this app's calls. The server list: the stored profiles by name; a pick hands the
 * profile to the login screen as "vpnobj".
 */
package de.blinkt.openvpn;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.blinkt.openvpn.core.ProfileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainActivity extends ListActivity {
	private List<VpnProfile> profiles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		profiles = new ArrayList<VpnProfile>(ProfileManager.getInstance(this).getProfiles());
		Collections.sort(profiles, new Comparator<VpnProfile>() {
			@Override
			public int compare(VpnProfile lhs, VpnProfile rhs) {
				return lhs.getName().compareTo(rhs.getName());
			}
		});
		List<String> names = new ArrayList<String>();
		for (VpnProfile profile : profiles)
			names.add(profile.getName());
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent().setClassName(this, "com.meltavio.vpn.PvpnLogin");
		intent.putExtra("vpnobj", profiles.get(position));
		startActivity(intent);
		finish();
	}
}
