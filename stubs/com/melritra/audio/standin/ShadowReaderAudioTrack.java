package com.melritra.audio.standin;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the card reader's ear (the reader is a device these machines lack): Robolectric's
 * AudioTrack leaves out native_write_short, so this adds it and hands the left channel of what the
 * phone plays to the plugged-in StandInReader, taking about as long as that audio lasts.
 */
@Implements(AudioTrack.class)
public class ShadowReaderAudioTrack extends ShadowAudioTrack {
	
	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts,
			int format, boolean isBlocking) {
		StandInReader reader = StandInReader.plugged;
		
		if(reader != null)
			reader.hear(audioData, offsetInShorts, sizeInShorts);
		
		try {
			Thread.sleep(sizeInShorts * 1000L / 2 / 44100);
		} catch (InterruptedException e) {
		}
		return sizeInShorts;
	}
}
