/*
 * Checks the launcher screen: both tabs exist, the activity is started, and the start-up
 * subscription dialog opens with its checkbox. The test's subscription service answers with an
 * expired status and a renew URL, which AppUpdate keeps.
 */
package com.wp.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallerIDTest {

	@Test
	public void launcherOpensTabsBindsListenerAndShowsRefusedSubscription() throws Exception {
		CallerID main = Phone.launch();

		assertNotNull(shadowOf(main.getTabHost()).getSpecByTag("Call List"));
		assertNotNull(shadowOf(main.getTabHost()).getSpecByTag("Reverse Phone"));
		assertTrue(main.isStarted());

		Intent dialog = Phone.nextActivity();
		assertEquals(AppUpdateDialogView.class.getName(), dialog.getComponent().getClassName());
		assertTrue(dialog.getBooleanExtra("showCheckBox", false));
		AppUpdate update = AppUpdate.getInstance(main, null);
		// EXPIRED is also the initial value. It is the non-null URL that shows the check got an
		// answer.
		assertEquals(IAppUpdateListener.EXPIRED, update.getAppStatus());
		assertEquals("http://localhost:47086/renew", update.getAppUpdateUrl());
	}
}
