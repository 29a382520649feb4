/*
 * Checks that the channel id derived from the application's manifest channel is "5" and that the
 * finalService string resource holds a loopback address on port 18080.
 */
package com.fenlera;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelIdTest {

	@Test
	public void channelIdComesFromTheManifestChannel() {
		assertEquals("5", ChannelId.getChannelIdByChannelName(RuntimeEnvironment.getApplication()));
		assertEquals("http://127.0.0.1:18080/", RuntimeEnvironment.getApplication().getString(R.string.finalService));
	}
}
