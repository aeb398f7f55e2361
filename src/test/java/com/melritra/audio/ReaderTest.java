/*
 * Exercises the library end to end. Each AudioHandler callback appends a string to events, and
 * next() runs the main looper until a new entry appears or about 25 seconds pass. Tests plug in a
 * StandInReader and call start(), which expects "started". The @After hook stops the device,
 * expects "stopped", and resets the decoding polarity and track buffer size that single tests
 * change.
 */
package com.melritra.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melritra.audio.standin.StandInReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every job of the library through DeviceFactory's controller, with the stand-in reader on the jack.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
	
	/**
	 * Callback names in the order they arrived; tests compare against exact strings.
	 */
	private final List<String> events = new ArrayList<String>();
	
	private final AudioHandler handler = new AudioHandler() {
		protected void handleOvertime() { events.add("overtime"); }
		protected void onPowerOn() { events.add("power on"); }
		protected void onStartSuccess() { events.add("started"); }
		protected void onStartFailure() { events.add("start failed"); }
		protected void handleStopResult() { events.add("stopped"); }
		protected void handleGetVersionResult(String version) { events.add("version " + version); }
		protected void handleGetKsnResult(byte[] ksn) { events.add("ksn " + Arrays.toString(ksn)); }
		protected void onSwipeCompleted(CardData card) { events.add("card " + new String(card.getTracks())); }
		protected void onSwipeError(int error) { events.add("swipe error " + error); }
		protected void handleSetKSN(int keyVersion) { events.add("key version " + keyVersion); }
	};
	
	private final AudioMessager controller = DeviceFactory.getController(handler);
	
	private final StandInReader reader = new StandInReader(false);
	
	/** Runs the main looper until the next callback comes, and returns it. */
	private String next() throws InterruptedException {
		int seen = events.size();
		// 2500 rounds of 10 ms: roughly 25 seconds before the assertion fails.
		for (int i = 0; i < 2500 && events.size() == seen; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("no callback", events.size() > seen);
		// Returns the first entry added after this call began.
		return events.get(seen);
	}
	
	private void start() throws InterruptedException {
		reader.plugIn();
		controller.startDevice();
		assertEquals("started", next());
	}
	
	@After
	public void stopReader() throws InterruptedException {
		controller.stopDevice();
		assertEquals("stopped", next());
		AudioRecordThread.setInverted(false);
		ShadowAudioTrack.setMinBufferSize(1024);
	}
	
	@Test
	public void startWithoutReaderFails() throws InterruptedException {
		// The microphone now hears only silence, so the start query gets no answer and its
		// overtime reports failure.
		StandInReader.unplug();
		controller.startDevice();
		assertEquals("start failed", next());
	}
	
	@Test
	public void instructionsBeforeStartAreDropped() throws InterruptedException {
		// Neither call may leave a callback, so after start the list must hold only "started".
		controller.getVersion();
		controller.stopDevice();
		start();
		assertEquals(Arrays.asList("started"), events);
	}
	
	@Test
	public void commandFillingWholeTrackBuffersIsPlayedWhole() throws InterruptedException {
		// The one-byte query takes 960 shorts, exactly one buffer.
		ShadowAudioTrack.setMinBufferSize(960);
		start();
	}
	
	@Test
	public void powerOn() throws InterruptedException {
		start();
		controller.powerOn(true);
		assertEquals("power on", next());
	}
	
	@Test
	public void versionAndKsn() throws InterruptedException {
		start();
		controller.getVersion();
		assertEquals("version V1.0", next());
		controller.getKsn();
		assertEquals("ksn " + Arrays.toString(reader.ksn), next());
	}
	
	@Test
	public void setKsn() throws InterruptedException {
		start();
		KeyKsn k = new KeyKsn();
		// The old key must match the reader's current one. The reader answers keyVersion + 1,
		// which is 2 from its initial 1.
		k.setOldKey(reader.key);
		k.setNewKey("0123456789ABCDEF".getBytes());
		k.setKns(new byte[] {9, 8, 7, 6, 5, 4, 3, 2, 1, 0});
		controller.setKsn(k);
		assertEquals("key version 2", next());
		// The reader stored the new key, and a later KSN query returns the new KSN.
		assertArrayEquals(k.getNewKey(), reader.key);
		controller.getKsn();
		assertEquals("ksn " + Arrays.toString(k.getKns()), next());
	}
	
	@Test
	public void waitForSwipe() throws InterruptedException {
		start();
		// The request comes first and the card second, so the reader answers from swipe().
		controller.waitForSwipe(10);
		reader.swipe(";6011000990139424=2512?".getBytes());
		assertEquals("card ;6011000990139424=2512?", next());
		controller.waitForSwipe(10);
		// A null card is a bad read; the reader answers error byte 1.
		reader.swipe(null);
		assertEquals("swipe error 1", next());
		// No swipe follows, so the one-second wait ends in overtime.
		controller.waitForSwipe(1);
		assertEquals("overtime", next());
	}
	
	@Test
	public void executeConfigHearsInvertedReader() throws InterruptedException {
		// This reader negates every sample it sends; executeConfig flips the decoding polarity so
		// the start answer is still heard.
		new StandInReader(true).plugIn();
		controller.startDevice();
		controller.executeConfig();
		assertEquals("started", next());
	}
	
	@Test
	public void frameWithWrongChecksumOrTooShortIsDropped() throws InterruptedException {
		start();
		byte[] bad = StandInReader.frame(new byte[] {5, 'b', 'a', 'd'});
		// Flipping the low bit of the checksum byte makes the frame fail its check.
		bad[bad.length - 1] ^= 1;
		reader.say(bad);
		// a header whose length byte is below 2, as line noise may give
		reader.say(new byte[] {0x65, 0x56, 1});
		// Only this valid frame reaches the handler; its first payload byte 5 is answered as a
		// version.
		reader.say(StandInReader.frame(new byte[] {5, 'o', 'k'}));
		assertEquals("version ok", next());
	}
}
