/*
 * Holds app-wide string keys, mode and ringtone names, a default invalid value, an alert color and
 * the permission groups requested at runtime. Every string here is public static, and only the
 * color and the two permission arrays are final.
 */
package model;

import android.Manifest;
import android.graphics.Color;

public abstract class Constants
{
	/**
	 * The mode names are plain display strings, and any code comparing against them must use the
	 * exact casing and punctuation.
	 */
	public static String modeAntiThief = "Anti-thief";
	public static String modeEAlarm =  "E-alarm";
	public static String modeRadar = "Radar";
	public static String modeMute = "Mute";
	public static String modeHappy = "Happy";

	/**
	 * -1 is the marker value for "not set".
	 */
	public static int invalidValue = -1;
	
	/**
	 * These keys are public static but not final, so any class can reassign them.
	 */
	public static String keyIphoneVoice = "LINKE_NOTICE_IPHONE_VOICE";
	public static String keyVibrationSwitches =  "VIBRATION_SWITCHES";
	public static String keyCallAlarming =  "CALL_ALARMING";
	public static String keyRingingName = "KEY_RINGING_NAME";
	public static String keyScopeLost = "SCOPE_LOST";
	public static String keyMapChoose = "MAP_CHOOSE";
	public static String keyDevicesName = "KEY_DEVICES_NAME";
	public static String keyDevicesMac = "KEY_DEVICES_MAC";
	public static String keyEnableLocating = "KEY_ENABLE_LOCATING";

	/**
	 * Several ringtone names contain spaces and apostrophes, so they must be matched exactly as
	 * written.
	 */
	public static String ringtoneHappy =  "Happy";
	public static String ringtoneJingle =  "Jingle";
	public static String ringtoneGuitar1 =  "Guitar_1";
	public static String ringtoneGuitar2 =  "Guitar_2";
	public static String ringtonePiano =  "Piano";
	public static String ringtoneForAlice =  "For Alice";
	public static String ringtoneLittleStar =  "Little Star";
	public static String ringtoneOdeToJoy =  "Ode to joy";
	public static String ringtoneAlarmSound =  "Alarm the sound";
	public static String ringtoneDrum1 =  "Drum_1";
	public static String ringtoneStrings1 =  "Strings_1";
	public static String ringtoneStrings2 =  "Strings_2";
	public static String ringtoneDontLeaveMe =  "Don't leave me alone";
	public static String ringtoneImHere =  "I'm here";
	public static String ringtoneImHome =  "I'm home";
	public static String ringtoneDing =  "Ding";
	public static String ringtoneSingalLight =  "Singal light";

	/**
	 * The color is parsed once, when the class loads, into an ARGB int.
	 */
	public static final int colorAlert = Color.parseColor("#FF2200");
	
	/**
	 * The location group also includes the BLUETOOTH permission, so one request covers both.
	 */
	public static final String[] locationPermissions = new String[] 
	{
		Manifest.permission.ACCESS_COARSE_LOCATION,
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.BLUETOOTH
	};
	
	/**
	 * The storage group requests both read and write access together.
	 */
	public static final String[] storagePermissions = new String[]
	{
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
}
