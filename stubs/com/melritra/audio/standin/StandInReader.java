package com.melritra.audio.standin;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Stand-in for the card reader on the headset jack, a device these machines lack. It hears the
 * phone's tones (through ShadowReaderAudioTrack), decodes them into commands, and answers on the
 * microphone as Robolectric's AudioRecord source, in the framing that AudioRecordThread decodes.
 * A card is swiped by calling swipe. See shared/design.md.
 */
public class StandInReader implements ShadowAudioRecord.AudioRecordSource {
	
	/** The reader on the jack; null when none is. */
	static StandInReader plugged;
	
	public String name = "STAND-IN";
	public String version = "V1.0";
	public byte[] ksn = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
	public byte[] key = new byte[16];
	public int keyVersion = 1;
	
	/** Wired inverted: what it sends is negated. */
	private final boolean inverted;
	
	// What it hears: windows of 32 frames, 15 windows a byte.
	private boolean listening = false;
	private short last;
	private int frames;
	private int changes;
	private int bits;
	private int current;
	private final ByteArrayOutputStream command = new ByteArrayOutputStream();
	
	private boolean waitingForCard = false;
	private boolean swiped = false;
	private byte[] card;
	
	/** Samples it sends on the microphone, not read yet. */
	private final ArrayDeque<Short> speech = new ArrayDeque<Short>();
	
	public StandInReader(boolean inverted) {
		this.inverted = inverted;
	}
	
	public final void plugIn() {
		plugged = this;
		ShadowAudioRecord.setSource(this);
	}
	
	/** Pulls the reader out: the phone's tones reach nothing and the microphone hears silence. */
	public static void unplug() {
		plugged = null;
		ShadowAudioRecord.setSource(new StandInReader(false));
	}
	
	/** Holds a card to the reader, which reads it when asked for card data; null is a bad read. */
	public final synchronized void swipe(byte[] tracks) {
		card = tracks;
		swiped = true;
		if(waitingForCard)
			answerCard();
	}
	
	final synchronized void hear(short[] audio, int offset, int size) {
		for (int i = offset; i < offset + size; i += 2) {
			short sample = audio[i];
			if(!listening) {
				// The idle wave is exactly +-32767; a command starts with the first other sample.
				if(sample == 32767 || sample == -32767)
					continue;
				listening = true;
				frames = 0;
				changes = 0;
				bits = 0;
				current = 0;
				command.reset();
			} else if((sample < 0) != (last < 0)) {
				changes++;
			}
			last = sample;
			if(++frames == 32) {
				// About 16 sign changes for 11025 Hz, 8 for 5512 Hz, 3 for the idle wave.
				window(changes >= 12 ? 1 : changes >= 5 ? 0 : -1);
				frames = 0;
				changes = 0;
			}
		}
	}
	
	private void window(int tone) {
		if(bits == 0 && tone != 0) {
			// No start bit: the command is over.
			listening = false;
			obey(command.toByteArray());
			return;
		}
		if(bits >= 1 && bits <= 8 && tone == 1)
			current |= 1 << (bits - 1);
		if(++bits == 15) {
			command.write(current);
			bits = 0;
			current = 0;
		}
	}
	
	private void obey(byte[] command) {
		if(command.length == 0)
			return;
		switch (command[0]) {
		case 4:
			answer(4, name.getBytes());
			break;
		case 5:
			answer(5, version.getBytes());
			break;
		case 7:
			answer(7, ksn);
			break;
		case 8:
			// [8, old key (16), new key (16), KSN (10)]
			key = Arrays.copyOfRange(command, 17, 33);
			ksn = Arrays.copyOfRange(command, 33, 43);
			answer(8, new byte[] {(byte) ++keyVersion});
			break;
		case 12:
			waitingForCard = true;
			if(swiped)
				answerCard();
			break;
		default:
			break;
		}
	}
	
	private void answerCard() {
		waitingForCard = false;
		swiped = false;
		if(card == null) {
			answer(12, new byte[] {1});
		} else {
			byte[] data = new byte[card.length + 1];
			System.arraycopy(card, 0, data, 1, card.length);
			answer(12, data);
		}
	}
	
	private void answer(int result, byte[] data) {
		byte[] payload = new byte[data.length + 1];
		payload[0] = (byte) result;
		System.arraycopy(data, 0, payload, 1, data.length);
		say(frame(payload));
	}
	
	/** 0x65 0x56, the payload's length, the payload, then 0x33 ^ length ^ each payload byte. */
	public static byte[] frame(byte[] payload) {
		byte[] frame = new byte[payload.length + 4];
		frame[0] = 0x65;
		frame[1] = 0x56;
		frame[2] = (byte) payload.length;
		byte crc = (byte) (0x33 ^ payload.length);
		for (int i = 0; i < payload.length; i++) {
			frame[i + 3] = payload[i];
			crc ^= payload[i];
		}
		frame[frame.length - 1] = crc;
		return frame;
	}
	
	/**
	 * Sends bytes on the microphone: a preamble of 1 bits, then each byte as a 0 start bit, eight
	 * data bits low first and a 1 stop bit; one square cycle a bit, 6 samples for a 0, 12 for a 1.
	 */
	public final synchronized void say(byte[] bytes) {
		for (int i = 0; i < 20; i++)
			cycle(1);
		for (byte b : bytes) {
			cycle(0);
			for (int bit = 0; bit < 8; bit++)
				cycle((b >> bit) & 1);
			cycle(1);
		}
		for (int i = 0; i < 4; i++)
			cycle(1);
	}
	
	private void cycle(int bit) {
		int half = bit == 1 ? 6 : 3;
		short high = (short) (inverted ? -20000 : 20000);
		for (int i = 0; i < half * 2; i++)
			speech.add(i < half ? high : (short) -high);
	}
	
	@Override
	public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts,
			boolean isBlocking) {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
		}
		synchronized (this) {
			for (int i = 0; i < sizeInShorts; i++) {
				Short sample = speech.poll();
				audioData[offsetInShorts + i] = sample == null ? 0 : sample;
			}
		}
		return sizeInShorts;
	}
}
