/*
 * Records mono 16-bit PCM from the microphone on its own thread and decodes it into framed bytes,
 * posting each frame whose checksum matches to the handler. run picks a supported sample rate,
 * starts recording and posts a query message. It then feeds every read buffer to processSamples
 * until stopRecording clears the running flag. The decoder classifies the gaps between zero
 * crossings as 0 or 1 bits, waits for a run of ones and then reads 8-bit characters framed by
 * start and stop bits. Decoded bytes build a frame from a two-byte header, a length byte, the
 * payload and a checksum. Most decoder state is static, so all instances share it and it carries
 * over between runs.
 */
package com.melritra.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

final class AudioRecordThread extends Thread {

	private static final String tag = null;
	
	private AudioRecord recorder;
	/**
	 * 采样频率
	 */
	private static int sampleRate = 22050;
	/**
	 * 缓存区大小
	 */
	private int bufferSize;
	/**
	 * 是否运行
	 */
	private volatile boolean running = true;
	/**
	 * 缓冲区
	 */
	private short[] buffer = null;
	
	private Handler handler;
	
	public AudioRecordThread(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * Static, so it changes which edge every instance counts as a crossing.
	 */
	public static void setInverted(boolean inverted) {
		AudioRecordThread.inverted = inverted;
	}
	
	/**
	 * The loop ends after the current read returns, and run then stops and releases the recorder.
	 */
	public final void stopRecording(){
		running = false;
	}
	
	/**
	 * 读取音频
	 */
	@Override
	public final void run() {
		
		// 获得缓冲区大小
		bufferSize = AudioRecord.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

		// Rates are tried in the order 22050, 44100, 32000, and only ERROR_BAD_VALUE moves on to
		// the next one. A fallback rate stays in the static field for later threads.
		if (bufferSize == AudioRecord.ERROR_BAD_VALUE) {
			sampleRate = 44100;
			
			bufferSize = AudioRecord.getMinBufferSize(sampleRate,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			
			if (bufferSize == AudioRecord.ERROR_BAD_VALUE) {
				sampleRate = 32000;
				
				bufferSize = AudioRecord.getMinBufferSize(sampleRate,
						AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				
				if (bufferSize == AudioRecord.ERROR_BAD_VALUE) {
					Log.e(tag, "not support the frequency!"+sampleRate);
					// run returns without creating a recorder or posting any message to the
					// handler.
					return;
				}
			}
		}
		
		// 实例化AudioRecord
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
				bufferSize * 2);

		// 定义缓冲变量
		buffer = new short[bufferSize];

		// 开始录音
		recorder.startRecording();
		
		// 发送查询指令
		handler.obtainMessage(65282, 47, -1).sendToTarget();
		
		Log.e("AudioRecordThread", "run() AudioRecordThread");

		// 判断是否往下执行
		while (running) {

			// 读取音讯到缓冲区

			int bufferReadResult = recorder.read(buffer, 0, bufferSize);

			// Reads of zero or a negative error code are skipped, and the loop reads again.
			if (bufferReadResult > 0) {

				processSamples(buffer, bufferReadResult);

			}

		}

		// 循环结束
		recorder.stop();
		recorder.release();

		// The thread was built without a Runnable, so this call does nothing.
		super.run();
	}
	
	// 音频采样和解码相关变量
	private static short sample = 0;
	/**
	 * Counts the samples since the last crossing, capped at 50.
	 */
	private static int pulseLength = 0;
	private static int bitPosition = 0;
	private static short prevPrevSample = 0;
	private static short prevSample = 0;
	private static short lastSample = 0;
	/**
	 * Sliding window of the last four decoded bytes, newest at index 0, used to spot the header.
	 */
	private byte[] header = new byte[4];
	/**
	 * Index 0 holds the length byte and the payload starts at index 1; a length of up to 255 fits.
	 */
	private byte[] frame = new byte[512];
	private static int frameIndex = 0;
	private static int frameLength = 0;
	private static int dataCount = 0;
	private static boolean frameStarted = false;
	private static boolean inverted = false;
	private static boolean transition = false; // 是否过零
	private static byte currentByte = 0;
	private static int streakCount = 0;
	private static int preambleState = 0;
	private static int bitValue = 0;
	
	/**
	 * 对读取到的数据进行解码处理
	 * 
	 * @param samples
	 * @param count 读到的样本数
	 */
	private void processSamples(final short[] samples, int count) {
		for (int i = 0; i < count; i++) {
			sample = samples[i];
			// 前两个样本符号不同时，当前样本取前一个样本
			if (prevPrevSample < 0 && prevSample >= 0 || prevPrevSample >= 0
					&& prevSample < 0) {

				// When the two older samples differ in sign, both sample and lastSample take
				// prevSample. After the shift below, all three history values are then equal, so
				// the same crossing is not counted again on the next sample.
				sample = prevSample;
				lastSample = prevSample;
			}

			if (inverted) {

				// 这一点控制我们是上升沿还是下降沿
				transition = prevPrevSample > 0 && prevSample <= 0;

			} else {
				// Normally a crossing means going from negative to non-negative; when inverted, it
				// means going from positive to non-positive.
				transition = prevPrevSample < 0 && prevSample >= 0;

			}
			if (transition) {
				// For example, a crossing 5 samples after the previous one is a 0 bit and one 12
				// samples after is a 1. Gaps under 3 or over 15 samples reset the preamble search.
				if (pulseLength >= 3 && pulseLength <= 8) {
					bitValue = 0;
				} else if (pulseLength > 8 && pulseLength <= 15) {
					bitValue = 1;
				} else {
					preambleState = 0;
					streakCount = 0;
					bitValue = 0;
				}
				pulseLength = 0;

				// 搜索报头数据
				if (preambleState == 0) {
					if (bitValue == 1) {
						streakCount++;

						// The tenth consecutive 1 bit switches to reading data.
						if (streakCount > 9) {
							preambleState = 1;
							streakCount = 0;
							bitPosition = 0;
							pulseLength = 0;
						}
					} else {
						streakCount = 0;
					}
				} else {
					if (bitPosition == 0) {
						// In the data state a 0 bit acts as the start bit; 1 bits seen while
						// waiting for it are ignored.
						if (bitValue == 0) {
							bitPosition = 1;
							currentByte = 0;
						}
					} else {
						if (bitPosition < 9) {
							// Bits arrive least significant first: each bit shifts the byte right
							// and a 1 sets the top bit. For example, the bits 1,0,0,0,0,0,0,0 give
							// 0x01.
							currentByte = (byte) ((currentByte & 0xff) >> 1);
							bitPosition++;
							if (bitValue == 1) {
								currentByte |= 0x80;
							}
						} else {
							// At position 9 a 1 is the stop bit and completes the byte; a 0 drops
							// back to the preamble search.
							if (bitValue == 1) {
								bitPosition++;
							} else {
								preambleState = 0;
								streakCount = 0;
							}
						}
					}

				}
			} else {
				// The cap stops long stretches without crossings from overflowing; anything over
				// 15 resets the search anyway.
				if (pulseLength < 50) {
					pulseLength++;
				}

			}
			// 更新之前的样本
			prevPrevSample = prevSample;
			prevSample = lastSample;
			lastSample = sample;

			// 是否收到8位数据
			if (bitPosition > 9) {
				// The preamble state is kept, so the next byte needs only its start bit and no new
				// run of ones.
				bitPosition = 0;
				if (frameStarted) {
					dataCount++;
				}
				byte b = currentByte;

				if (frameStarted == false) {
					int j = 3;
					while (j > 0) {
						header[j] = header[j - 1];
						j--;
					}
					header[0] = b;
					// The header is 0x65 followed by 0x56, and the byte after them is the payload
					// length. A length below 2 does not start a frame.
					if (header[2] == 0x65 && header[1] == 0x56) {
						frameIndex = 0;
						frameLength = header[0] & 0xff;
						frame[0] = (byte) frameLength;
						frameStarted = frameLength >= 2;
					}

				}
				// On the byte that starts a frame, this stores the length at frame[0] again. After
				// that come frameLength payload bytes, and the byte at index frameLength + 1 is
				// the checksum.
				if (frameStarted == true && frameLength >= 2) {
					if (frameIndex < frameLength + 1) {
						frame[frameIndex++] = b;

					} else if (frameIndex == frameLength + 1) {

						// The checksum is 0x33 XOR the length XOR every payload byte. For length 2
						// and payload 01 02: 0x33^0x02^0x01^0x02 = 0x32.
						byte crc = 0x33;
						crc ^= frameLength;
						int idx = 0;
						while (idx < frameLength) {
							crc ^= frame[idx + 1];
							idx++;
						}
						if (crc == b) {
							// arg2 carries the checksum folded with the header, the length and
							// fixed constants. obj carries the payload taken from frame starting
							// at index 1, and arg1 is 15.
							crc = (byte) (b ^ 0x65 ^ 0x56 ^ frameLength ^ 0xa6 ^ 0xaa ^ 0xff);
							handler.obtainMessage(65281, 15, crc,
									ByteCrypto.subBytes(frame, 1, frameLength)).sendToTarget();
						}

						// The frame state resets whether or not the checksum matched, so a bad
						// frame is dropped without any message.
						frameLength = 0;
						frameIndex = 0;
						frameStarted = false;

					}

				}
			}
		}
	}
}
