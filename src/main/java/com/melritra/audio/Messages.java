/*
 * Integer codes for commands sent to the worker handler (Instruction) and for results reported
 * back to AudioHandler (Result). Each result code has the same value as its matching instruction,
 * for example GET_KSN and RESULT_GET_KSN are both 7. Instruction 6 has no result code.
 */
package com.melritra.audio;

public class Messages {
	
	private Messages(){}
	
	public class Instruction{
		public static final int CANCEL = 0;
		public static final int START = 1;	// 开启刷卡头
		public static final int STOP = 2;	//关闭刷卡头
		public static final int CONFIG = 3; // 配置audio
		public static final int GET_NAME = 4;
		public static final int GET_VERSION = 5;
		public static final int SET_VOLUME = 6; // 打开/关闭刷卡头
		public static final int GET_KSN = 7;
		public static final int SET_KEY_KSN = 8;
		public static final int SET_FREQUENCY = 11;
		public static final int GET_CARD_DATA = 12;
		
	}
	
	public class Result {
		public static final int RESULT_FAILURE = 0;
		public static final int RESULT_START = 1;
		public static final int RESULT_STOP = 2;
		public static final int RESULT_POWER_ON = 3;
		public static final int RESULT_GET_NAME = 4;
		public static final int RESULT_GET_VERSION = 5;
		
		public static final int RESULT_GET_KSN = 7;
		public static final int RESULT_SET_KEY_KSN = 8;
		public static final int RESULT_SET_FREQUENCY = 11;
		public static final int RESULT_GET_CARD_DATA = 12;
	}
}
