/*
 * Plays a 44100 Hz stereo 16-bit stream on its own thread. It repeats an idle square wave, and
 * after encode supplies a waveform it writes that once before going back to the idle wave. run
 * builds the idle buffer, starts the track and posts a start message to the handler. It then
 * loops, calling continuousWrite while the continuous flag is set and otherwise writing the idle
 * buffer. encode and continuousWrite are synchronized and share pending and continuous.
 * stopPlaying ends the loop after the current write, and the track is then stopped and released.
 */
package com.melritra.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

final class AudioTrackThread extends Thread {
	
	private AudioTrack track;
	
	private Handler handler;
	
	private int bufferSize;
	
	private short[] buffer;
	
	/**
	 * encode assigns STARTBIT, NEXTBIT and SAMEBIT. SAMEBIT reaches the default branch, so the
	 * samples built for a bit are reused for all of its frames.
	 */
	enum BitPhase {
		STARTBIT, SAMEBIT, NEXTBIT, STOPBIT, STARTBIT_FALL, DECODE,
		DECODENEW
	}
	
	private volatile boolean continuous = false;
	/**
	 * 是否运行
	 */
	private volatile boolean running = true;
	
	private short[] pending = null;

	private static int highTone  = 11025;
	/**
	 * At 44100 Hz a bit lasts 32 frames. That is 8 cycles of the 11025 Hz high tone at 4 frames
	 * per cycle, or 4 cycles of the low tone.
	 */
	private static int samplesPerBit = 32;
	/**
	 * Integer division makes this 5512 Hz.
	 */
	private static int lowTone = highTone / 2;
	
	public AudioTrackThread(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	public final void run() {
		
		buffer = new short[20000];

		// 声音缓冲区大小
		bufferSize = AudioTrack.getMinBufferSize(44100,
				AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT);

		// 初始化audioTrack
		track = new AudioTrack(AudioManager.STREAM_MUSIC,
				44100, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize,
				AudioTrack.MODE_STREAM);

		// 定义缓冲：每10个采样点翻转一次符号
		for (int i = 0, j = 0, sign = 1; i < bufferSize; i += 2) {
			// j counts stereo frames, and the sign flips every 10 frames. A full period is
			// therefore 20 frames, giving a 2205 Hz square wave with the right channel opposite in
			// sign to the left.
			j++;
			if (j % 10 == 0) {

				sign = -sign;
			}
			buffer[i] = (short) (sign * 32767);
			buffer[i + 1] = (short) (-sign * 32767);
		}

		Log.e("AudioTrackThread", "init");
		float max = AudioTrack.getMaxVolume();
		// 设置当前音量大小
		track.setStereoVolume(max, max);

		// 开始播放
		track.play();
		
		// 通知主线程开启成功
		handler.obtainMessage(65283, 31, -1).sendToTarget();
		
		Log.e("AudioTrackThread", "run() AudioTrackThread");
		// 判断是否播放音频
		while (running) {
			// encode sets this flag; continuousWrite clears it once the pending samples are
			// written.
			if (continuous == true) {
				continuousWrite();
			} else {
				track.write(buffer, 0, bufferSize);
			}

		}
		// 停止播放
		track.stop();
		track.release();
		super.run();
	}
	
	private synchronized void continuousWrite() {
		Log.e("AudioTrackThread", "continuousWrite");
		// temp starts as a copy of the idle buffer, so a short final chunk is padded with idle
		// samples.
		short[] temp = new short[bufferSize];
		System.arraycopy(buffer, 0, temp, 0, bufferSize);
		
		// With nothing pending, the flag is cleared and the loop goes back to idle writes.
		if(pending == null || pending.length == 0) {
			continuous = false;
			return;
		}
		
		int length = pending.length; 
		// For example, with a bufferSize of 4000 and 2880 pending shorts, count is 0 and then 1,
		// and temp is written once: 2880 encoded samples plus 1120 idle ones. With 9000 pending,
		// there are two full writes and then temp holding a tail of 1000.
		int count=length / bufferSize;
		// count表示存在这个比例因子就要写入的次数
		int remaining = length;
		//remaining表示剩余要写入的数据数量。刚开始就等于pending.length
		if(length%bufferSize>0)
		{
			System.arraycopy(pending, length-length%bufferSize, temp, 0, length%bufferSize);
			//把不足一次写入量的尾部数据拷贝到temp开头。
		}
		if(length%bufferSize>0)
		{
			count=count+1;
			//比例因子表面必须写一次，才能把剩余的数据一次性写完（即使小于一次性写入的最小要求数据量）。
		}
		for(int i=0;i<count;i++)
		{
			if(remaining>=bufferSize)
			{
				track.write(pending, length-remaining, bufferSize);
				remaining=remaining-bufferSize;
				//被写入的数据被记录location后就会被省略掉。
			}
			else
				track.write(temp, 0, bufferSize);
		}
		// Because both methods are synchronized, an encode call made during the writes waits until
		// the samples are cleared here.
		pending = null;
		continuous = false;
	}
	
	public final synchronized void encode(byte[] frame) {
		
		// A null frame is ignored and the pending data is left as it is.
		if(frame == null)
			return;
		
		Log.e("AudioTrackThread", "progress");
		
		int inputLength = frame.length;

		int sampleCount = 0;

		int samplesPerBitNow = samplesPerBit;
		
		int bitsIndex = 0;

		byte currentByte = 0;
		
		byte lastSent = 0x01;
		
		int nextByte = 0;

		float[] sample = new float[samplesPerBit];// 采样点

		// 长度由输入的信号长度决定
		int outputLength = frame.length * 15 * samplesPerBit << 1;
		// Two shorts per frame and 15 bits of samplesPerBit frames per input byte: 3 bytes give
		// 3 * 15 * 32 << 1 = 2880 shorts.
		short[] output = new short[outputLength];

		// Starting in STARTBIT loads frame[0] on the first iteration.
		BitPhase phase = BitPhase.STARTBIT;

		for (int i = 0; i < outputLength; i += 2) {

			// Every 32 frames the next bit starts, and after 15 bits (indexes 0 to 14) the next
			// byte is loaded.
			if (sampleCount >= samplesPerBitNow) {

				if (bitsIndex >= 15) {
					phase = BitPhase.STARTBIT;
				} else {
					phase = BitPhase.NEXTBIT;
				}
			}

			switch (phase) {
			case STARTBIT:
				currentByte = frame[nextByte++];

				if (nextByte >= inputLength) {
					// nextByte wraps to 0 after the last byte. The output covers exactly 15 bits
					// for each input byte, so the loop ends before the wrapped index is used.
					nextByte = 0;
				}

				// There is no break here, so a new byte goes straight on to emit its bit 0.
				bitsIndex = 0;
			case NEXTBIT:
				byte currentBit;
				// Each byte is sent as 15 bits: a 0 start bit, eight data bits least significant
				// first, then six 1 bits. For 0x01 that is 0,1,0,0,0,0,0,0,0,1,1,1,1,1,1.
				if (bitsIndex == 0) {
					currentBit = 0;
				} else if (bitsIndex >= 9) {
					currentBit = 1;
				} else {
					currentBit = (byte) (1 & (currentByte >> (bitsIndex - 1)));
				}
				if (currentBit == lastSent) {

					// A 0 bit always uses lowTone and a 1 bit highTone, and each sample comes from
					// sin(2π·f/44100·(t+1)).
					if (currentBit == 0) {
						for (byte t = 0; t < samplesPerBit; t++) {

							sample[t] = (float) Math
									.sin((Math.PI * 2 / 44100 * lowTone) * (t + 1));

						}
					} else {
						for (byte t = 0; t < samplesPerBit; t++) {

							sample[t] = (float) Math
									.sin((Math.PI * 2 / 44100 * highTone) * (t + 1));

						}
					}

				} else {
					if (currentBit == 0) {
						for (byte t = 0; t < samplesPerBit; t++) {

							sample[t] = (float) Math
									.sin((Math.PI * 2 / 44100 * lowTone) * (t + 1));
						}
					} else {
						for (byte t = 0; t < samplesPerBit; t++) {

							sample[t] = (float) Math
									.sin((Math.PI * 2 / 44100 * highTone) * (t + 1));

						}
					}
				}
				lastSent = currentBit;
				bitsIndex++;
				phase = BitPhase.SAMEBIT;
				sampleCount = 0;
				samplesPerBitNow = samplesPerBit;
				break;
			case STOPBIT:
			default:
				break;
			}
			// The right channel is the negated left channel, and the modulo keeps the sample index
			// within one bit.
			output[i] = (short) (sample[sampleCount % samplesPerBit] * 32767);
			output[i + 1] = (short) (sample[sampleCount % samplesPerBit] * -32767);

			sampleCount++;
		}
		
		// Setting pending before the flag means the play loop finds the data when it sees
		// continuous.
		pending = output;
		
		continuous = true;
	}
	
	public final void stopPlaying(){
		 
		running = false;
	}
	
	public final void setVolume(boolean state) {
		float max = AudioTrack.getMaxVolume();
		float min = AudioTrack.getMinVolume();
		// true sets the track to maximum volume and false to minimum, on both channels.
		if(state) {
			track.setStereoVolume(max, max);
		} else {
			track.setStereoVolume(min, min);
		}
	}
}
