/*
 * Keeps the given track bytes; getTracks returns that same array.
 */
package com.melritra.audio;

/**
 * 刷卡信息：磁道数据，与刷卡头所发一致
 */
public class CardData {
	
	private byte[] tracks;
	
	CardData(byte[] tracks) {
		this.tracks = tracks;
	}
	
	public byte[] getTracks() {
		return tracks;
	}
}
