package com.parse;

/** Takes the queue of saveEventually off and on the network, as the device's connectivity does. */
public final class SaveEventuallyNetwork {
	public static void setConnected(boolean connected) {
		Parse.getEventuallyQueue().setConnected(connected);
	}

	public static int pendingCount() {
		return Parse.getEventuallyQueue().pendingCount();
	}
}
