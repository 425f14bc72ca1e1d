/*
 * Shared constants: KEY_SMS_ID is the Intent extra key BroadcastMms uses to pass a new message id
 * to ServiceMessenger.
 */
package com.obterix.imesenger.constant;

public class Constant {
	public final static int SELECT_IMAGE = 1;
	public final static int TAKE_PICTURE = 2;
	public final static int SOUND_DEFAULT = 0;

	public final static String KEY_LOGIN = "key_login";
	public final static String KEY_SMS_ID = "key_sms_id";
	public final static String THREAD_ID = "thread_id";
	public final static String THEME_DEFAULT = "theme_default";
	public final static int SELECT_BACKGROUND = 6;
}
