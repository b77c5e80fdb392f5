/*
 * Stand-in for the OpenVPN for Android library's management connection, which no registry
 * serves. With no OpenVPN process here, stopping the VPN stops the service and reports that no
 * process runs.
 */
package de.blinkt.openvpn.core;

import android.net.LocalServerSocket;

import com.meltavio.vpn.R;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPN.ConnectionStatus;

public class OpenVpnManagementThread {
	private final OpenVpnService mOpenVPNService;

	public OpenVpnManagementThread(VpnProfile profile, LocalServerSocket mgmtsocket, OpenVpnService openVpnService) {
		// The profile and socket are ignored; the library's thread manages OpenVPN through that
		// socket.
		mOpenVPNService = openVpnService;
	}

	public void stopVPN() {
		mOpenVPNService.stopSelf();
		OpenVPN.updateState("NOPROCESS", "No process running.", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);
	}
}
