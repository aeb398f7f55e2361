/*
 * Tracks whether something is plugged into the headset jack by registering a receiver for headset
 * plug broadcasts in onCreate and unregistering it in onDestroy. Subclasses implement _OnCreate
 * and _onDestroy instead of overriding the lifecycle methods, and the base calls them after
 * registering and after unregistering. The inner receiver writes the pluggedIn flag that
 * getPluggedInState reads, and it calls onNoDevicePluggedIn for any reported state other than 1.
 */
package com.melritra.audio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

public abstract class AudioActivity extends Activity{
	/**
	 * Holds false until the receiver handles a broadcast that carries a state extra.
	 */
	private boolean pluggedIn = false;
	private HeadsetPlugReceiver headsetReceiver;
	
	/**
	 * 子类重写{@link #onCreate(Bundle)} 改为重写 _OnCreate(Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		headsetReceiver = new HeadsetPlugReceiver();
		
		IntentFilter filter = new IntentFilter();
		
		filter.addAction("android.intent.action.HEADSET_PLUG");
		
		// Registering before _OnCreate means subclass setup runs with the receiver already active.
		registerReceiver(headsetReceiver, filter);
		
		_OnCreate(savedInstanceState);
	}
	
	protected abstract void _OnCreate(Bundle savedInstanceState);
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(headsetReceiver);
		
		_onDestroy();
	}
	
	/**
	 * 自定义 onDestroy
	 */
	protected abstract void _onDestroy();
	
	public boolean getPluggedInState() {
		return pluggedIn;
	}
	
	public abstract void onNoDevicePluggedIn();
	
	public class HeadsetPlugReceiver extends BroadcastReceiver {

		private AudioActivity activity;
		
		public HeadsetPlugReceiver() {
			activity = AudioActivity.this;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without a state extra are ignored and leave the flag unchanged.
			if(intent.hasExtra("state")) {
				// Only state 1 counts as plugged in; 0 or any other value clears the flag and
				// triggers onNoDevicePluggedIn.
				if(intent.getIntExtra("state", 0) == 1) {
					activity.pluggedIn = true;
					
					Log.d("AudioActivity", "state = " + intent.getIntExtra("state", 0));
				} else {
					activity.pluggedIn = false;
					
					activity.onNoDevicePluggedIn();
					
					Log.d("AudioActivity", "state = " + intent.getIntExtra("state", 0));
				}
			}
		}
		
	}
}
