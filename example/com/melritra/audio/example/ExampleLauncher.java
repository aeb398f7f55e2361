/*
 * Runs ReaderActivity under Robolectric against a StandInReader. The reader is plugged in before
 * the activity is built, and a plug broadcast reports the jack. The card is swiped ahead of time,
 * so the reader answers as soon as card data is requested. The loop then runs the main looper
 * until the card line shows or about twenty seconds (2000 × 10 ms) pass.
 */
package com.melritra.audio.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melritra.audio.standin.StandInReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example in Robolectric as the phone would: plugs in the stand-in reader, starts
 * ReaderActivity, swipes the card given as -Dcard, and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
	
	@Test
	public void run() throws InterruptedException {
		StandInReader reader = new StandInReader(false);
		reader.plugIn();
		
		ActivityController<ReaderActivity> app = Robolectric.buildActivity(ReaderActivity.class).setup();
		app.get().sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1));
		
		// The loop below waits for "Card: " followed by exactly this text.
		String card = System.getProperty("card", ";4000001234567899=30121010000000000000?");
		reader.swipe(card.getBytes());
		
		ViewGroup content = app.get().findViewById(android.R.id.content);
		TextView screen = (TextView) content.getChildAt(0);
		for (int i = 0; i < 2000 && !screen.getText().toString().contains("Card: " + card); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Printed whether or not the card line arrived, so a timeout shows how far the chain got.
		System.out.print(screen.getText());
		
		app.destroy();
	}
}
