/*
 * Checks how AudioActivity reacts to headset-plug broadcasts, using JackActivity, whose hooks do
 * nothing except count onNoDevicePluggedIn calls.
 */
package com.melritra.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioActivityTest {
	
	public static class JackActivity extends AudioActivity {
		int unplugged = 0;
		protected void _OnCreate(Bundle savedInstanceState) {}
		protected void _onDestroy() {}
		public void onNoDevicePluggedIn() { unplugged++; }
	}
	
	/**
	 * Idles the main looper after sending, so the receiver has run before the caller asserts. A
	 * null state omits the extra entirely.
	 */
	private void plug(JackActivity activity, Integer state) {
		Intent intent = new Intent("android.intent.action.HEADSET_PLUG");
		if(state != null)
			intent.putExtra("state", state);
		activity.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	@Test
	public void headsetPlugBroadcasts() {
		JackActivity activity = Robolectric.buildActivity(JackActivity.class).create().get();
		plug(activity, 1);
		assertTrue(activity.getPluggedInState());
		plug(activity, null);
		// A broadcast with no state extra leaves the plugged state as it was.
		assertTrue(activity.getPluggedInState());
		plug(activity, 0);
		assertFalse(activity.getPluggedInState());
		// The three broadcasts together produced exactly one onNoDevicePluggedIn call.
		assertEquals(1, activity.unplugged);
	}
}
