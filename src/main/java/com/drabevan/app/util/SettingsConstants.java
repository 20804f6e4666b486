/*
 * Holds boolean defaults for the preferences that Settings registers. The final fields are
 * compile-time constants inlined into any class that reads them, so changing one needs those
 * classes recompiled.
 */
package com.drabevan.app.util;

public class SettingsConstants {
	public static final boolean PING_DISABLED = false;
	public static final boolean ALLOW_HOST_LEAVE_TABLE = false;
	
	public static final boolean SIGN_OUT_ON_LEAVE_TABLE = true;
	public static final boolean AUTO_JOIN_TABLE = true;
	public static final boolean USE_TEST_PURCHASE = true;
	public static final boolean AUTO_PLAY = false;
	public static final boolean SHOW_DEV_OPTIONS = false;
	public static final boolean SOUND = true;
	public static final boolean VIBRATION = true;
	public static final boolean AUTO_MUCK = true;
	public static final boolean AUTO_CONNECT = true;
	public static final boolean SAVE_STATE = false;

	public static final boolean DOUBLE_TAP_CHECK = true;
	public static final boolean DOUBLE_SWIPE_FOLD = true;
	/**
	 * Boxed, so it is null until assigned, and Settings unboxes it when constructed; it must be
	 * non-null before Settings.create runs.
	 */
	public static Boolean SETTINGS_DEFAULT_VALUE_SHAKE_GESTURE;

	/**
	 * Not initialized here; Settings reads these once in its constructor, so later changes do not
	 * affect defaults already registered.
	 */
	public static boolean SETTINGS_DEFAULT_VALUE_SOUND;
	public static boolean SETTINGS_DEFAULT_VALUE_VIBRATION;
	public static boolean SETTINGS_DEFAULT_VALUE_CHECK_GESTURE;
	public static boolean SETTINGS_DEFAULT_VALUE_FOLD_GESTURE;
	public static boolean SETTINGS_DEFAULT_VALUE_AUTO_MUCK;
	public static boolean SETTINGS_DEFAULT_VALUE_AUTO_CONNECT;
	public static boolean SETTINGS_DEFAULT_VALUE_FOUR_COLORED_DECK;
}
