/*
 * Mutable holder for an old key, a new key and a byte array named kns, passed to
 * AudioMessager.setKsn. The setters store the array references as given.
 */
package com.melritra.audio;

public class KeyKsn {
	
	private byte[] oldKey;
	private byte[] newKey;
	private byte[] kns;
	
	public byte[] getOldKey() {
		return oldKey;
	}
	
	public void setOldKey(byte[] oldKey) {
		this.oldKey = oldKey;
	}
	
	public byte[] getNewKey() {
		return newKey;
	}
	
	public void setNewKey(byte[] newKey) {
		this.newKey = newKey;
	}
	
	public byte[] getKns() {
		return kns;
	}
	
	public void setKns(byte[] kns) {
		this.kns = kns;
	}
}
