/*
 * Runs the reader through a fixed chain in which each ReaderHandler callback writes a line on the
 * TextView and makes the next controller call: start, power on, version, KSN, wait for a swipe,
 * then stop after a card. The controller field is shared with the inner handler and is set in
 * _OnCreate before startDevice, so every callback can use it. Failures, swipe errors and overtime
 * only write a line and make no further call, which ends the chain there.
 */
package com.melritra.audio.example;

import android.os.Bundle;
import android.widget.TextView;

import com.melritra.audio.AudioActivity;
import com.melritra.audio.AudioHandler;
import com.melritra.audio.AudioMessager;
import com.melritra.audio.CardData;
import com.melritra.audio.DeviceFactory;

/**
 * Example app: starts the reader, asks for its version and KSN, waits for a card, and writes a line
 * on its screen for each answer.
 */
public class ReaderActivity extends AudioActivity {
	
	private TextView screen;
	
	private AudioMessager controller;
	
	@Override
	protected void _OnCreate(Bundle savedInstanceState) {
		screen = new TextView(this);
		setContentView(screen);
		
		// Callbacks reach ReaderHandler, which chains the next request from inside each one.
		controller = DeviceFactory.getController(new ReaderHandler());
		controller.startDevice();
	}
	
	@Override
	protected void _onDestroy() {
		controller.stopDevice();
	}
	
	@Override
	public void onNoDevicePluggedIn() {
		show("No reader plugged in");
	}
	
	private void show(String line) {
		screen.append(line + "\n");
	}
	
	private class ReaderHandler extends AudioHandler {
		
		@Override
		protected void onStartSuccess() {
			show("Reader started");
			controller.powerOn(true);
		}
		
		@Override
		protected void onStartFailure() {
			show("Reader did not answer");
		}
		
		@Override
		protected void onPowerOn() {
			show("Reader powered on");
			controller.getVersion();
		}
		
		@Override
		protected void handleGetVersionResult(String version) {
			show("Version: " + version);
			controller.getKsn();
		}
		
		@Override
		protected void handleGetKsnResult(byte[] ksn) {
			StringBuilder hex = new StringBuilder();
			// Two uppercase hex digits per byte, so {1, 10} prints as "010A".
			for (byte b : ksn)
				hex.append(String.format("%02X", b));
			show("KSN: " + hex);
			// 20 is the swipe timeout handed to the controller; if no card comes, handleOvertime
			// runs instead.
			controller.waitForSwipe(20);
		}
		
		@Override
		protected void onSwipeCompleted(CardData card) {
			show("Card: " + new String(card.getTracks()));
			// Stops the reader once a card is read, so only one swipe is taken per run.
			controller.stopDevice();
		}
		
		@Override
		protected void onSwipeError(int error) {
			show("Swipe error " + error);
		}
		
		@Override
		protected void handleOvertime() {
			show("No answer in time");
		}
		
		@Override
		protected void handleSetKSN(int keyVersion) {
			show("Key version " + keyVersion);
		}
		
		@Override
		protected void handleStopResult() {
			show("Reader stopped");
		}
	}
}
