/*
 * Runs on a looper thread and handles both instructions posted by AudioMessager and answers handed
 * back by the audio threads. send arms an OvertimeTimer that holds a prepared failure message,
 * then encodes the command on the AudioTrackThread. onAnswer cancels that timer and turns the
 * reply into a result for the AudioHandler. START must come first, because the sending cases and
 * SET_VOLUME use the threads it creates.
 */
package com.melritra.audio;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;

/**
 * Worker on the looper thread: carries out the instructions that AudioMessager posts, sends their
 * commands to the reader and turns its answers into results for the AudioHandler.
 */
final class AudioMessageHandler extends Handler {
	
	private AudioHandler uiHandler;
	
	private AudioTrackThread trackThread;
	
	private AudioRecordThread recordThread;
	
	private OvertimeTimer timer;
	
	/**
	 * Toggled by each CONFIG, so two CONFIGs restore the normal polarity.
	 */
	private boolean inverted = false;
	
	public AudioMessageHandler(AudioHandler uiHandler) {
		this.uiHandler = uiHandler;
	}
	
	@Override
	public void handleMessage(Message msg) {
		
		switch (msg.what) {
		case Messages.Instruction.START:
			trackThread = new AudioTrackThread(this);
			recordThread = new AudioRecordThread(this);
			trackThread.start();
			recordThread.start();
			break;
		// Overtime here sends RESULT_START with arg1 1, while a GET_NAME answer sends it with arg1
		// 0, so one result code carries both outcomes.
		case 65282:
			// 录音开始，发送查询指令；超时则开启失败
			send(new byte[] {Messages.Instruction.GET_NAME}, 0,
					uiHandler.obtainMessage(Messages.Result.RESULT_START, 1, -1));
			break;
		case 65281:
			onAnswer((byte[])msg.obj);
			break;
		case Messages.Instruction.GET_VERSION:
		case Messages.Instruction.GET_KSN:
			// The instruction code is itself the one-byte command, so both queries share this
			// branch.
			send(new byte[] {(byte) msg.what}, 0, uiHandler.obtainMessage(Messages.Result.RESULT_FAILURE));
			break;
		case Messages.Instruction.SET_KEY_KSN:
			KeyKsn k = (KeyKsn)msg.obj;
			// The command is laid out as the code, then old key, new key and KSN, in that order.
			ByteArrayOutputStream command = new ByteArrayOutputStream();
			command.write(Messages.Instruction.SET_KEY_KSN);
			command.write(k.getOldKey(), 0, k.getOldKey().length);
			command.write(k.getNewKey(), 0, k.getNewKey().length);
			command.write(k.getKns(), 0, k.getKns().length);
			send(command.toByteArray(), 0, uiHandler.obtainMessage(Messages.Result.RESULT_FAILURE));
			break;
		case Messages.Instruction.GET_CARD_DATA:
			// arg1 is the swipe timeout in seconds
			send(new byte[] {Messages.Instruction.GET_CARD_DATA}, msg.arg1,
					uiHandler.obtainMessage(Messages.Result.RESULT_FAILURE));
			break;
		case Messages.Instruction.SET_VOLUME:
			trackThread.setVolume((Boolean)msg.obj);
			// No command is sent here: power on is reported at once, without waiting for the
			// reader.
			uiHandler.sendEmptyMessage(Messages.Result.RESULT_POWER_ON);
			break;
		case Messages.Instruction.CONFIG:
			inverted = !inverted;
			AudioRecordThread.setInverted(inverted);
			break;
		case Messages.Instruction.STOP:
			// The timer is cancelled so no overtime fires after the stop. Quitting the looper
			// drops any messages still queued.
			trackThread.stopPlaying();
			recordThread.stopRecording();
			shutdownTimer();
			getLooper().quit();
			uiHandler.sendEmptyMessage(Messages.Result.RESULT_STOP);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Plays command to the reader; overtime goes to the AudioHandler if no answer comes within
	 * seconds (0 keeps the timer's default).
	 */
	private void send(byte[] command, int seconds, final Message overtime) {
		// Only the newest command may time out; a pending timer is cancelled first.
		shutdownTimer();
		
		timer = new OvertimeTimer(new Runnable() {
			@Override
			public void run() {
				overtime.sendToTarget();
			}
		}, seconds);
		
		trackThread.encode(command);
	}
	
	/**
	 * 应答：首字节为所应答的指令，其后为数据
	 */
	private void onAnswer(byte[] answer) {
		// Cancelled first, so the answered command cannot also time out.
		shutdownTimer();
		
		// The answer without its command byte; for example {7, 1, 2} becomes {1, 2}.
		byte[] data = ByteCrypto.subBytes(answer, 1, answer.length - 1);
		
		switch (answer[0]) {
		case Messages.Instruction.GET_NAME:
			uiHandler.obtainMessage(Messages.Result.RESULT_START, 0, -1).sendToTarget();
			break;
		case Messages.Instruction.GET_VERSION:
		case Messages.Instruction.GET_KSN:
			// Forwarded with the command byte as the message code and the raw data as obj.
			uiHandler.obtainMessage(answer[0], data).sendToTarget();
			break;
		case Messages.Instruction.SET_KEY_KSN:
			// & 0xff reads the key version unsigned, so 0xFE gives 254.
			uiHandler.obtainMessage(Messages.Result.RESULT_SET_KEY_KSN, data[0] & 0xff, -1).sendToTarget();
			break;
		case Messages.Instruction.GET_CARD_DATA:
			// 首字节为0时刷卡成功，否则为错误码
			if(data[0] == 0)
				uiHandler.obtainMessage(Messages.Result.RESULT_GET_CARD_DATA,
						new CardData(ByteCrypto.subBytes(data, 1, data.length - 1))).sendToTarget();
			else
				uiHandler.obtainMessage(Messages.Result.RESULT_GET_CARD_DATA, data[0] & 0xff, -1).sendToTarget();
			break;
		default:
			break;
		}
	}
	
	private void shutdownTimer() {
		if(timer != null) {
			timer.shutdown();
			timer = null;
		}
	}
}
