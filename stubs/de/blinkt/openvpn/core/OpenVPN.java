/*
 * Stand-in for the OpenVPN for Android library, which no registry serves: a small replacement
 * written from this app's calls. Hands each connection state to the registered listeners.
 */
package de.blinkt.openvpn.core;

import java.util.Vector;

public class OpenVPN {
	public enum ConnectionStatus {
		LEVEL_CONNECTED,
		LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
		LEVEL_NOTCONNECTED
	}

	public interface StateListener {
		void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
	}

	private static final Vector<StateListener> stateListener = new Vector<StateListener>();

	private static String mLaststate;
	private static String mLaststatemsg;
	private static int mLastStateresid;
	private static ConnectionStatus mLastLevel;

	/** A listener added after a state was reported gets that last state at once. */
	public static synchronized void addStateListener(StateListener sl) {
		if (!stateListener.contains(sl)) {
			stateListener.add(sl);
			if (mLaststate != null)
				sl.updateState(mLaststate, mLaststatemsg, mLastStateresid, mLastLevel);
		}
	}

	public static synchronized void removeStateListener(StateListener sl) {
		stateListener.remove(sl);
	}

	public static synchronized void updateState(String state, String msg, int resid, ConnectionStatus level) {
		mLaststate = state;
		mLaststatemsg = msg;
		mLastStateresid = resid;
		mLastLevel = level;
		for (StateListener sl : stateListener)
			sl.updateState(state, msg, resid, level);
	}
}
