/*
 * Checks the launch route. With no cached city, the splash screen opens city choice marked as
 * first run. Once a CurrentCity entry is cached, it opens MainActivity, whose tab host must show
 * the home, find, inquiry and user fragments in that order.
 */
package com.evlalio.carkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;

import com.evlalio.data.HttpCache;
import com.evlalio.fragment.FindFragment;
import com.evlalio.fragment.HomepageFragment;
import com.evlalio.fragment.InquiryFragment;
import com.evlalio.fragment.UserFragment;

public class LauncherTest extends AppTestBase {
	@Test
	public void opensCityChoiceOnFirstRunAndMainWithFourTabsOnceACityIsCached() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent first = shadowOf(splash).getNextStartedActivity();
		assertEquals(LocCityActivity.class.getName(), first.getComponent().getClassName());
		assertTrue(first.getBooleanExtra("isFirst", false));

		// Caching a city, with the splash activity as context, is what changes the second launch's
		// target.
		new HttpCache().setCache("CurrentCity", "{\"regionId\":\"1\",\"regionName\":\"北京\"}", splash);
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
		Class<?>[] expected = { HomepageFragment.class, FindFragment.class, InquiryFragment.class, UserFragment.class };
		for (int i = 0; i < expected.length; i++) {
			tabs.setCurrentTab(i);
			// Tab switches commit their fragment transactions later, so those transactions are run
			// now, before the fragment is looked up by the tab's tag.
			main.getSupportFragmentManager().executePendingTransactions();
			assertEquals(i, tabs.getCurrentTab());
			assertEquals(expected[i], main.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag()).getClass());
		}
	}
}
