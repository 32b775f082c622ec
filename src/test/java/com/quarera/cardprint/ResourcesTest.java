package com.quarera.cardprint;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's resources, made by aapt, are read through R under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void appResourcesAreReadThroughR() {
		assertEquals("Card Print", RuntimeEnvironment.getApplication().getString(R.string.app_name));
		assertEquals("com.quarera.cardprint", RuntimeEnvironment.getApplication().getPackageName());
	}
}
