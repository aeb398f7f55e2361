/*
 * Turns result messages into abstract callbacks on the handler's thread, choosing by msg.what and
 * reading arg1 or obj as each result carries them. Subclasses implement every callback, and the
 * base Handler still sees each message afterwards.
 */
package com.melritra.audio;

import android.os.Handler;
import android.os.Message;

public abstract class AudioHandler extends Handler{
	@Override
	public void handleMessage (final Message msg) {
		
		switch (msg.what) {
		// Failures are handled as timeouts.
		case Messages.Result.RESULT_FAILURE:
			handleOvertime();
			break;
		case Messages.Result.RESULT_START:
			// arg1 0 means the device started; any other value goes to onStartFailure.
			if(msg.arg1 == 0) {
				onStartSuccess();
			} else {
				onStartFailure();
			}
			break;
		case Messages.Result.RESULT_STOP:
			handleStopResult();
			break;
		case Messages.Result.RESULT_POWER_ON:
			onPowerOn();
			break;
		case Messages.Result.RESULT_GET_VERSION:
			// obj must be a byte array; it is decoded with the platform default charset.
			handleGetVersionResult(new String((byte[])msg.obj));
			break;
		case Messages.Result.RESULT_GET_KSN:
			handleGetKsnResult((byte[])msg.obj);
			break;
		case Messages.Result.RESULT_GET_CARD_DATA:
			// A non-null obj is the CardData of a good swipe; otherwise arg1 carries the error
			// code.
			if(msg.obj != null)
				onSwipeCompleted((CardData)msg.obj);
			else
				onSwipeError(msg.arg1);
			break;
		case Messages.Result.RESULT_SET_KEY_KSN:
			handleSetKSN(msg.arg1);
			break;
		// Codes without a case, such as RESULT_GET_NAME and RESULT_SET_FREQUENCY, get no callback.
		default:
			break;
		}
		
		super.handleMessage(msg);
	}
	
	protected abstract void handleOvertime();
	
	protected abstract void onPowerOn();
	
	protected abstract void onStartSuccess();
	
	protected abstract void onStartFailure();
	
	protected abstract void handleStopResult();
	
	protected abstract void handleGetVersionResult(String version);
	
	protected abstract void handleGetKsnResult(byte[] ksn);
	
	/**
	 * 刷卡成功信息
	 * @param card 卡信息
	 */
	protected abstract void onSwipeCompleted(CardData card);
	
	/**
	 * 刷卡错误信息
	 * @param error 错误码
	 */
	protected abstract void onSwipeError(int error);
	
	protected abstract void handleSetKSN(int keyVersion);
}
