package com.melritra.audio;

/**
 * 字节数组工具类
 */
final class ByteCrypto {
	
	private ByteCrypto(){}
	
	/**
	 * 截取字节数组
	 * @param source 源数据
	 * @param start 起始位置
	 * @param length 长度
	 */
	public static byte[] subBytes(byte[] source, int start, int length) {
		byte[] bytes = new byte[length];
		
		System.arraycopy(source, start, bytes, 0, length);
		
		return bytes;
	}
}
