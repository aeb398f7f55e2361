/*
 * Runs a Looper on its own thread and creates the AudioMessageHandler on that thread after
 * Looper.prepare. awaitWorker blocks on a one-count latch that is released once the handler
 * exists.
 */
package com.melritra.audio;

import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

class LooperThread extends Thread{

	private AudioHandler handler;
	
	private final CountDownLatch readyLatch;
	
	private AudioMessageHandler worker;
	
	private static final String TAG = LooperThread.class.getSimpleName();
	
	public LooperThread(AudioHandler handler) {
		this.handler = handler;
		readyLatch = new CountDownLatch(1);
	}
	
	public final AudioMessageHandler awaitWorker() {
		try {
			// If interrupted, the method returns worker as it stands, which can still be null.
			readyLatch.await();
		} catch (InterruptedException ex) {

		}
		return worker;
	}
	
	@Override
	public void run() {
		Log.d(TAG, "Thread Enter");
		
		Looper.prepare();
		
		worker = new AudioMessageHandler(handler);
		
		// The count-down comes after the handler is built and before loop blocks, so waiting
		// callers see a non-null worker.
		readyLatch.countDown();
		
        Looper.loop();
        
        Log.d(TAG, "Thread Exit");
		super.run();
	}
	
}
