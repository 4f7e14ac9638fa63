/*
 * Starts the app as a launcher would and saves a picture of each screen it opens, printing what it
 * sees along the way. The order matters: the subscription dialog is fetched after the call list
 * tab opens, and Reverse Phone's own check comes after that. Native graphics mode lets the
 * screenshots draw real pixels.
 */
package com.wp.callerid;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app as a phone's launcher does, with the stand-in server, and saves a
 * picture of each screen it opens under target/screens. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		CallerID main = Phone.launch();
		System.out.println("Started " + main.getClass().getName() + " with the tabs " + main.getString(R.string.call_list) + " and " + main.getString(R.string.reverse_phone));
		System.out.println("ListenerService bound: " + (main.mService != null) + ", listening: " + main.isStarted());

		Activity calls = Phone.openTab(main, main.getString(R.string.call_list));
		// The decor view captures the whole window, not just the content.
		System.out.println("Saved " + Phone.screenshot(calls.getWindow().getDecorView(), "call_list"));

		Intent dialog = Phone.nextActivity();
		// The subscription status is read after the dialog was asked for, so it reflects the
		// finished check.
		System.out.println("Subscription check answered: status " + AppUpdate.getInstance(main, null).getAppStatus() + ", opened " + dialog.getComponent().getShortClassName());
		System.out.println("Saved " + Phone.screenshot(Phone.start(dialog).getWindow().getDecorView(), "subscription_dialog"));

		Activity reverse = Phone.openTab(main, main.getString(R.string.reverse_phone));
		System.out.println("Saved " + Phone.screenshot(reverse.getWindow().getDecorView(), "reverse_phone"));
		// Reverse Phone runs its own check; null after 10 s means it opened nothing.
		Intent gate = Phone.nextActivity();
		if (gate != null)
			System.out.println("Reverse Phone opened " + gate.getComponent().getShortClassName() + " (subscription expired)");
	}
}
