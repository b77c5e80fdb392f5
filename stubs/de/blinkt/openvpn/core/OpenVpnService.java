/*
 * Stand-in for the OpenVPN for Android library's VPN service. The tunnel itself (the OpenVPN
 * process and the device's tun interface) can't run here: started for a profile, this plain
 * stand-in only reports the states that a connection goes through.
 */
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.meltavio.vpn.R;

import de.blinkt.openvpn.core.OpenVPN.ConnectionStatus;

public class OpenVpnService extends Service {
	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public OpenVpnService getService() {
			return OpenVpnService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns the local binder for any intent; the library's service does so only for its
		// start action.
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String server = ProfileManager.get(intent.getStringExtra("de.blinkt.openvpn.profileUUID")).getName();
		OpenVPN.updateState("CONNECTING", server, R.string.state_connecting, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
		OpenVPN.updateState("CONNECTED", server, R.string.state_connected, ConnectionStatus.LEVEL_CONNECTED);
		return START_NOT_STICKY;
	}
}
