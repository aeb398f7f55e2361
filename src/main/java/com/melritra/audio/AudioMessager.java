/*
 * Gives callers a command API that posts instruction codes to an AudioMessageHandler running on a
 * dedicated LooperThread, and results come back through the AudioHandler passed in. startDevice
 * must run first: it starts the thread, waits until the worker handler exists, then sends START.
 * Every other command returns silently while the thread is not alive, so commands issued before
 * startDevice are dropped.
 */
package com.melritra.audio;

public class AudioMessager{
	
	private LooperThread looperThread;
	
	private AudioMessageHandler looperHandler;
	
	public AudioMessager(AudioHandler uiHandler) {
		looperThread = new LooperThread(uiHandler);
	}
	
	/**
	 * 开启刷卡头
	 */
	public void startDevice() {
		
		// A second call while the thread is running does nothing.
		if(looperThread.isAlive())
			return;
		
		looperThread.start();
		
		// Blocks the caller until the worker is built, so looperHandler is set before the first
		// send.
		looperHandler = looperThread.awaitWorker();
		
		sendCommand(Messages.Instruction.START);
	}
	
	public void executeConfig() {
		
		if(!looperThread.isAlive())
			return;
		
		sendCommand(Messages.Instruction.CONFIG);
	}
	
	/**
	 * 关闭刷卡头
	 */
	public void stopDevice() {
		
		if(!looperThread.isAlive())
			return;
		
		sendCommand(Messages.Instruction.STOP);
	}
	
	/**
	 * 获取版本号
	 */
	public void getVersion() {
		
		if(!looperThread.isAlive())
			return;
		
		sendCommand(Messages.Instruction.GET_VERSION);
	}
	
	/**
	 * 获取KSN
	 */
	public void getKsn() {
		if(!looperThread.isAlive())
			return;
		
		sendCommand(Messages.Instruction.GET_KSN);
	}
	
	/**
	 * 设置KSN
	 * @param k k
	 */
	public void setKsn(KeyKsn k) {
		
		if(!looperThread.isAlive())
			return;
		
		sendCommand(Messages.Instruction.SET_KEY_KSN, k);
	}
	
	/**
	 * 刷卡
	 * @param timeout 超时时间
	 */
	public void waitForSwipe(int timeout) {
		if(!looperThread.isAlive())
			return;
		
		// The timeout travels in arg1, with arg2 set to -1.
		looperHandler.obtainMessage(Messages.Instruction.GET_CARD_DATA, timeout, -1).sendToTarget();
	}
	
	/**
	 * 打开/关闭刷卡头
	 * @param state
	 */
	public void powerOn(boolean state) {
		if(!looperThread.isAlive())
			return;
		
		// The boolean travels as obj: true turns the head on, false turns it off.
		sendCommand(Messages.Instruction.SET_VOLUME, state);
	}
	
	
	private void sendCommand(int instruction) {
		looperHandler.sendEmptyMessage(instruction);
	}
	
	private void sendCommand(int instruction, Object obj) {
		looperHandler.obtainMessage(instruction, obj).sendToTarget();
	}
}
