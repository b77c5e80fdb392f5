/*
 * Launches the app the way the launcher does and does what Robolectric leaves undone: it binds the
 * service, runs the activities the screen starts and passes their results back. Its test prints
 * the server label, the shown buttons, the status text and the profile count. The static helpers
 * serve PvpnLoginTest. The service is kept in a static field and rebuilt whenever the Application
 * changes, which Robolectric does for each test.
 */
package com.meltavio.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import de.blinkt.openvpn.ConfigConverter;
import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.core.OpenVpnService;
import de.blinkt.openvpn.core.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Starts the app under Robolectric, its host, as Android starts it, and prints what the login
 * screen shows: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * Its helpers do the host's part for the tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	/** The running VPN service, whose binder the host hands to bindService. */
	static OpenVpnService service;

	@Test
	public void start() {
		PvpnLogin login = launch(launcherIntent()).get();
		System.out.println("server:  " + ((TextView) login.findViewById(R.id.connected_country)).getText());
		System.out.println("buttons: " + shown(login, R.id.connection_btn, "connect") + shown(login, R.id.cancel_btn, "cancel")
				+ shown(login, R.id.disconnect_btn, "disconnect"));
		System.out.println("state:   " + ((TextView) login.findViewById(R.id.textView4)).getText());
		System.out.println("servers: " + ProfileManager.getInstance(login).getProfiles().size());
	}

	static Intent launcherIntent() {
		Application app = RuntimeEnvironment.getApplication();
		// Takes the manifest's launcher entry, so tests start the same activity a user would.
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/** Binds the screen to a real OpenVpnService, creates it with the intent and runs its imports. */
	static ActivityController<PvpnLogin> launch(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		// A service from an earlier test belongs to another Application, so it is rebuilt rather
		// than reused.
		if (service == null || service.getApplication() != app)
			service = Robolectric.setupService(OpenVpnService.class);
		// This must be set before setup runs the screen's lifecycle, so that its bindService for
		// OpenVpnService receives this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVpnService.class), service.onBind(null));
		ActivityController<PvpnLogin> login = Robolectric.buildActivity(PvpnLogin.class, intent).setup();
		// Runs the imports started during setup, so the profiles exist when launch returns.
		runForResults(login.get());
		return login;
	}

	/** Runs each import that the screen started for a result and hands its result back. */
	static void runForResults(Activity activity) {
		IntentForResult started;
		while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
			// Robolectric lists plain starts here too, with no request code.
			if (started.requestCode < 0)
				continue;
			ConfigConverter converter = Robolectric.buildActivity(ConfigConverter.class, started.intent).setup().get();
			// setup runs each converter to completion, so its result code and intent are ready to
			// pass back.
			shadowOf(activity).receiveResult(started.intent, shadowOf(converter).getResultCode(), shadowOf(converter).getResultIntent());
		}
	}

	/** Runs the LaunchVPN that the screen started, and hands the service the start that it asks for. */
	static void runLaunchVPN(Intent launch) {
		// Robolectric lists the screen's binds among the started services.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		Robolectric.buildActivity(LaunchVPN.class, launch).setup();
		// Only the first started service is passed on; the LaunchVPN stub starts at most one.
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (start != null)
			service.onStartCommand(start, 0, 1);
	}

	private static String shown(Activity activity, int id, String name) {
		// Each visible name gets a trailing space, so the joined line reads as a list.
		return activity.findViewById(id).getVisibility() == View.VISIBLE ? name + " " : "";
	}
}
