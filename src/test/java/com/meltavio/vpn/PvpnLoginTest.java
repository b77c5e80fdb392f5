/*
 * Robolectric tests of the PvpnLogin screen. They cover saved credentials and the server label at
 * start, the first-run import of the bundled configs, the server list, and connect, cancel and
 * disconnect. They also cover state updates, the menu and activity results. Each test opens the
 * screen through StartApp.launch, which binds it to an OpenVpnService and runs the imports it
 * starts, so the profiles are already in ProfileManager when a test checks them. OpenVPN and
 * ProfileManager keep static state between tests in the same run, so clearStatics resets them
 * first. Connection states are driven by calling OpenVPN.updateState directly.
 */
package com.meltavio.vpn;

import static com.meltavio.vpn.StartApp.launch;
import static com.meltavio.vpn.StartApp.launcherIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import de.blinkt.openvpn.ConfigConverter;
import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.MainActivity;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPN;
import de.blinkt.openvpn.core.OpenVPN.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PvpnLoginTest {
	/**
	 * Set again before each test, because Robolectric makes a new Application per test; the
	 * helpers read preferences and services through it.
	 */
	private Application app;

	/** Clears the statics that an earlier test left: OpenVPN's listeners and last state, the profiles. */
	@Before
	public void clearStatics() throws Exception {
		app = RuntimeEnvironment.getApplication();
		((Vector<?>) staticField(OpenVPN.class, "stateListener").get(null)).clear();
		// With a last state left over, addStateListener would replay it to the new screen at once,
		// for example a CONNECTED from an earlier test.
		staticField(OpenVPN.class, "mLaststate").set(null, null);
		// Dropping the singleton makes the next getInstance reload from this test's files instead
		// of keeping the last test's profiles.
		staticField(ProfileManager.class, "instance").set(null, null);
	}

	/**
	 * Finds a private static field and opens it for reflection; callers pass null as the instance
	 * when they get or set it.
	 */
	private static Field staticField(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean visible(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Gives the resource id that the flag drawable was created from, read through its Robolectric
	 * shadow, so a test can tell which flag image was set.
	 */
	private static int flagResId(Activity activity) {
		return shadowOf(((ImageView) activity.findViewById(R.id.server_flag)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Sends every state at LEVEL_NOTCONNECTED, whatever its name; tests that need the connected
	 * level call OpenVPN.updateState themselves.
	 */
	private static void state(String state, int resid) {
		OpenVPN.updateState(state, "", resid, ConnectionStatus.LEVEL_NOTCONNECTED);
	}

	/**
	 * A null active network makes ConnectionDetector report no connection.
	 */
	private void offline() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/**
	 * Matches the exact name among the loaded profiles and returns the first match, or null if
	 * none has that name.
	 */
	private VpnProfile stored(String name) {
		for (VpnProfile profile : ProfileManager.getInstance(app).getProfiles())
			if (profile.getName().equals(name))
				return profile;
		return null;
	}

	@Test
	public void opensLoginScreenWithSavedCredentialsAndServer() {
		// Written before launch, so the screen must read them while it is created; the file and
		// key names must match the screen's exactly.
		prefs("purevpn_creadentials").edit().putString("Purevpn_username", "alice").putString("Purevpn_pwd", "secret").commit();
		PvpnLogin login = launch(launcherIntent()).get();
		assertEquals("alice", text(login, R.id.username));
		assertEquals("secret", text(login, R.id.pwd));
		assertEquals("Automatically", text(login, R.id.connected_country));
		assertEquals(R.raw.automatically_icon, flagResId(login));
		assertTrue(visible(login, R.id.connection_btn));
		// Robolectric's default network is connected, so no connection alert may appear.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void firstRunImportsEveryBundledServerOnce() throws Exception {
		PvpnLogin login = launch(launcherIntent()).get();
		// The screen copies each asset under meltavio into its files dir; comparing the sorted
		// name lists checks that every file came across.
		String[] copied = new File(login.getFilesDir(), "meltavio").list();
		String[] bundled = app.getAssets().list("meltavio");
		Arrays.sort(copied);
		Arrays.sort(bundled);
		// There are 35 bundled configs, and every count of 35 in these tests rests on this.
		assertEquals(35, bundled.length);
		assertEquals(Arrays.asList(bundled), Arrays.asList(copied));
		int imports = 0;
		// Each bundled config must have been sent to ConfigConverter with the import action, one
		// start per file.
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; imports++) {
			assertEquals(ConfigConverter.class.getName(), started.getComponent().getClassName());
			assertEquals("de.blinkt.openvpn.IMPORT_PROFILE", started.getAction());
		}
		assertEquals(35, imports);
		// 35 imports give 35 stored profiles. A repeated import would add more, because each
		// ConfigConverter run makes a profile with a new random UUID.
		assertEquals(35, ProfileManager.getInstance(app).getProfiles().size());
		assertNotNull(stored("US-NewYork-1"));

		// Acts like a new process: the statics are cleared, but this test's files and preferences
		// stay. The second launch must therefore see its saved first-run flag and start no
		// imports.
		clearStatics();
		launch(launcherIntent());
		assertNull(shadowOf(app).getNextStartedActivity());
		// The profiles reload from the persisted file and still number 35.
		assertEquals(35, ProfileManager.getInstance(app).getProfiles().size());
	}

	@Test
	public void serverLabelAtStartFollowsTheRules() {
		// The first launch does the imports; the second finds no server chosen and stores the
		// automatic choice.
		launch(launcherIntent());
		PvpnLogin auto = launch(launcherIntent()).get();
		// Even the automatic choice leaves a non-null profile on the screen.
		assertNotNull(auto.profile);
		assertEquals("Automatically", prefs("com.purevpn").getString("server_name", null));

		// The profile is passed as vpnobj, as the server list passes it; the screen must take its
		// label and flag from it.
		PvpnLogin chosen = launch(launcherIntent().putExtra("vpnobj", stored("US-NewYork-1"))).get();
		assertEquals("US-NewYork-1", text(chosen, R.id.connected_country));
		assertEquals("us", prefs("com.purevpn").getString("server_flag", null));
		assertEquals(R.raw.us, flagResId(chosen));

		// res_flag is what pausing while connected writes; with it set, a new vpnobj is ignored
		// and the label stays on the last server.
		prefs("com.purevpn").edit().putBoolean("res_flag", true).commit();
		PvpnLogin connected = launch(launcherIntent().putExtra("vpnobj", stored("DE-Germany-1"))).get();
		assertEquals("US-NewYork-1", text(connected, R.id.connected_country));
	}

	@Test
	public void serverListPickStartsLoginWithThatProfile() {
		PvpnLogin login = launch(launcherIntent()).get();
		// Drops the imports' starts, so the next started activity is the one the click causes.
		shadowOf(app).clearNextStartedActivities();
		login.findViewById(R.id.connecttoserver).performClick();
		Intent list = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), list.getComponent().getClassName());
		assertTrue(login.isFinishing());

		// The list intent is built into a screen by hand, because Robolectric only records starts
		// and does not run them.
		MainActivity servers = Robolectric.buildActivity(MainActivity.class, list).setup().get();
		assertEquals(35, servers.getListView().getCount());
		// The stub list sorts by name, so AU-Australia-1 comes first of the 35.
		assertEquals("AU-Australia-1", servers.getListView().getItemAtPosition(0));
		// Only the position matters; the stub ignores the view and the id.
		servers.getListView().performItemClick(null, 0, 0);
		Intent picked = shadowOf(app).getNextStartedActivity();
		assertEquals(PvpnLogin.class.getName(), picked.getComponent().getClassName());
		assertTrue(servers.isFinishing());
		// The pick intent, launched as a new screen, must show that profile as the server.
		assertEquals("AU-Australia-1", text(launch(picked).get(), R.id.connected_country));
	}

	@Test
	public void serverListRefusedWhileConnected() {
		// Reported before launch, so the screen learns of it through the last-state replay in
		// addStateListener.
		OpenVPN.updateState("CONNECTED", "", R.string.state_connected, ConnectionStatus.LEVEL_CONNECTED);
		PvpnLogin login = launch(launcherIntent()).get();
		shadowOf(app).clearNextStartedActivities();
		login.findViewById(R.id.connecttoserver).performClick();
		assertEquals("Please disconnect VPN first", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		// A refused request leaves the screen open, unlike the normal path, which finishes it.
		assertFalse(login.isFinishing());
	}

	@Test
	public void focusChangeSavesCredentials() {
		PvpnLogin login = launch(launcherIntent()).get();
		EditText username = (EditText) login.findViewById(R.id.username);
		EditText pwd = (EditText) login.findViewById(R.id.pwd);
		username.setText("bob");
		pwd.setText("hunter2");
		// The listeners are called directly because nothing moves focus here. One call loses focus
		// and one gains it, and both values must end up stored.
		username.getOnFocusChangeListener().onFocusChange(username, false);
		pwd.getOnFocusChangeListener().onFocusChange(pwd, true);
		assertEquals("bob", prefs("purevpn_creadentials").getString("Purevpn_username", null));
		assertEquals("hunter2", prefs("purevpn_creadentials").getString("Purevpn_pwd", null));
	}

	@Test
	public void connectLaunchesVpnAndShowsItConnected() {
		PvpnLogin login = launch(launcherIntent()).get();
		shadowOf(app).clearNextStartedActivities();
		((EditText) login.findViewById(R.id.username)).setText("carol");
		((EditText) login.findViewById(R.id.pwd)).setText("pw");
		// Connect runs before any state has been reported, so showing cancel is the screen's own
		// step, not a reaction to an update.
		login.findViewById(R.id.connection_btn).performClick();
		assertEquals("pw", prefs("purevpn_creadentials").getString("Purevpn_pwd", null));
		assertEquals(login.profile.getName(), prefs("com.purevpn").getString("server_name", null));
		assertTrue(visible(login, R.id.cancel_btn));
		Intent launchVpn = shadowOf(app).getNextStartedActivity();
		assertEquals(LaunchVPN.class.getName(), launchVpn.getComponent().getClassName());
		// LaunchVPN finds the profile by this UUID; a UUID that is not in ProfileManager would
		// start no service.
		assertEquals(login.profile.getUUID().toString(), launchVpn.getStringExtra("de.blinkt.openvpn.shortcutProfileUUID"));

		// Plays the host's part: runs LaunchVPN and hands its service start to the bound service,
		// which reports CONNECTING and then CONNECTED.
		StartApp.runLaunchVPN(launchVpn);
		assertEquals("Connection established", text(login, R.id.textView4));
		assertTrue(visible(login, R.id.disconnect_btn));
		assertFalse(visible(login, R.id.connection_btn) || visible(login, R.id.cancel_btn));
		// Once connected, the credential form is hidden entirely, not just dimmed as it is while
		// connecting.
		assertEquals(View.GONE, login.findViewById(R.id.credential_screen).getVisibility());
	}

	@Test
	public void connectNeedsServersCredentialsAndNetwork() {
		// Marks the first run as done, so nothing is imported and no servers exist.
		prefs("import_conff").edit().putBoolean("copied1", true).commit();
		PvpnLogin login = launch(launcherIntent()).get();
		shadowOf(app).clearNextStartedActivities();
		((EditText) login.findViewById(R.id.username)).setText("dave");
		((EditText) login.findViewById(R.id.pwd)).setText("pw");
		login.findViewById(R.id.connection_btn).performClick();
		assertEquals("No VPN server available", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(visible(login, R.id.connection_btn));

		((EditText) login.findViewById(R.id.username)).setText("  ");
		((EditText) login.findViewById(R.id.pwd)).setText("pw");
		// A username of only spaces must count as missing; there are still no servers either.
		login.findViewById(R.id.connection_btn).performClick();
		assertEquals("Please enter username & password", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		offline();
		// The username is still blank and there are still no servers, yet the network alert must
		// show.
		login.findViewById(R.id.connection_btn).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Internet Connection Error", shadowOf(alert).getTitle().toString());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void startWithoutNetworkShowsAlert() {
		offline();
		launch(launcherIntent());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The alert comes up at launch, without any button being pressed.
		assertTrue(alert.isShowing());
		assertEquals("Internet Connection Error", shadowOf(alert).getTitle().toString());
	}

	@Test
	public void stateUpdatesSetTheScreen() {
		ActivityController<PvpnLogin> controller = launch(launcherIntent());
		PvpnLogin login = controller.get();
		state("CONNECTING", R.string.state_connecting);
		assertEquals("Connecting", text(login, R.id.textView4));
		assertTrue(visible(login, R.id.cancel_btn));
		assertEquals(0.4f, login.findViewById(R.id.credential_screen).getAlpha(), 0.001f);
		assertFalse(login.findViewById(R.id.username).isFocusable());

		// BYTECOUNT arrives with the connected string as its resid, yet the status text is cleared
		// and the idle buttons and fields return, so the screen goes by the state name here.
		state("BYTECOUNT", R.string.state_connected);
		assertEquals("", text(login, R.id.textView4));
		assertTrue(visible(login, R.id.connection_btn));
		assertTrue(login.findViewById(R.id.pwd).isFocusable());

		// An unrecognised name falls back to the unknown-state string, with the name filled in.
		state("WEIRD", R.string.unknown_state);
		assertEquals("Unknown state: WEIRD", text(login, R.id.textView4));

		state("AUTH_FAILED", R.string.state_auth_failed);
		assertEquals("Authentication Failed", ShadowToast.getTextOfLatestToast());

		// Pausing while CONNECTED stores res_flag, which later makes a launch keep its saved
		// server.
		OpenVPN.updateState("CONNECTED", "", R.string.state_connected, ConnectionStatus.LEVEL_CONNECTED);
		controller.pause();
		assertTrue(prefs("com.purevpn").getBoolean("res_flag", false));
	}

	@Test
	public void disconnectStopsTheServiceAndGoesIdle() {
		PvpnLogin login = launch(launcherIntent()).get();
		OpenVPN.updateState("CONNECTED", "", R.string.state_connected, ConnectionStatus.LEVEL_CONNECTED);
		// The check is made on the service that launch bound, StartApp.service.
		login.findViewById(R.id.disconnect_btn).performClick();
		assertTrue(shadowOf(StartApp.service).isStoppedBySelf());
		assertEquals("", text(login, R.id.textView4));
		assertTrue(visible(login, R.id.connection_btn));
		assertFalse(visible(login, R.id.disconnect_btn));
		assertEquals(View.VISIBLE, login.findViewById(R.id.credential_screen).getVisibility());
	}

	@Test
	public void cancelStopsOnlyWithNetwork() {
		PvpnLogin login = launch(launcherIntent()).get();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the connected network can be put back after going offline.
		NetworkInfo online = cm.getActiveNetworkInfo();
		state("CONNECTING", R.string.state_connecting);
		// Offline, cancel should only reset the buttons: the service keeps running and the status
		// text stays at Connecting.
		offline();
		login.findViewById(R.id.cancel_btn).performClick();
		assertTrue(visible(login, R.id.connection_btn));
		assertFalse(shadowOf(StartApp.service).isStoppedBySelf());
		assertEquals("Connecting", text(login, R.id.textView4));

		shadowOf(cm).setActiveNetworkInfo(online);
		// CONNECTING is sent again to bring cancel back after the first click reset the buttons.
		state("CONNECTING", R.string.state_connecting);
		login.findViewById(R.id.cancel_btn).performClick();
		// Online, cancel must stop the service and clear the status text.
		assertTrue(shadowOf(StartApp.service).isStoppedBySelf());
		assertEquals("", text(login, R.id.textView4));
	}

	@Test
	public void menuOpensSupportAndAbout() {
		PvpnLogin login = launch(launcherIntent()).get();
		shadowOf(app).clearNextStartedActivities();
		// The info view opens a popup menu; its items are fired by id, as no real popup is shown
		// here.
		login.findViewById(R.id.info).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		menu.getMenu().performIdentifierAction(R.id.support, 0);
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.vpnvendor.example/global-connector/", browser.getDataString());

		menu.getMenu().performIdentifierAction(R.id.about, 0);
		Intent about = shadowOf(app).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		// The about screen's first content child is its summary text.
		TextView summary = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(screen.getString(R.string.about_summary), summary.getText().toString());
	}

	@Test
	public void bindsTheServiceAndUnbindsOnDestroy() {
		ActivityController<PvpnLogin> controller = launch(launcherIntent());
		// mService must be the very object that StartApp bound, so the screen got it through
		// LocalBinder.getService.
		assertSame(StartApp.service, controller.get().mService);
		// Nothing is unbound while the screen lives; destroy must unbind, which Robolectric
		// records.
		assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
		controller.pause().stop().destroy();
		assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
	}

	@Test
	public void activityResultsAreHandled() throws Exception {
		PvpnLogin login = launch(launcherIntent()).get();
		VpnProfile profile = stored("JP-Japan-1");
		// Renamed in memory only, so the saved file still holds JP-Japan-1 until something saves
		// it.
		profile.mName = "JP-Tokyo-1";
		// Request 92 with a profile UUID must save that profile; after the singleton is dropped,
		// the reload from file must have the new name.
		login.onActivityResult(92, Activity.RESULT_OK, new Intent().putExtra("de.blinkt.openvpn.profileUUID", profile.getUUID().toString()));
		staticField(ProfileManager.class, "instance").set(null, null);
		assertNotNull(stored("JP-Tokyo-1"));

		// Request 43 must start an import of the config at that sdcard path.
		login.onActivityResult(43, Activity.RESULT_OK, null);
		Intent started = shadowOf(login).peekNextStartedActivityForResult().intent;
		assertEquals("/storage/sdcard0/meltavio/vpn.conf", started.getData().getPath());
		// Run by hand, because launch only ran the imports started during setup; this import must
		// add no profile.
		StartApp.runForResults(login);
		assertEquals(35, ProfileManager.getInstance(app).getProfiles().size());
		// A cancelled result for 231 must not close the screen.
		login.onActivityResult(231, Activity.RESULT_CANCELED, null);
		assertFalse(login.isFinishing());
	}

	@Test
	public void sortCountryServersIsFalseForShortNames() {
		PvpnLogin login = launch(launcherIntent()).get();
		assertTrue(login.SortCountryServers("DE-Germany-1", "DE"));
		// A name shorter than the code, D against DE, must give false.
		assertFalse(login.SortCountryServers("D", "DE"));
	}
}
