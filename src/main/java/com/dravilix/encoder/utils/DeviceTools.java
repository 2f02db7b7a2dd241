/*
 * Answers device-capability questions from static calls with no shared state: whether the platform
 * audio effects for echo cancelling, noise suppression and gain control are available, whether to
 * encode in software based on the SDK level and the Xiaomi model name, and fixed version strings.
 */
package com.dravilix.encoder.utils;

import android.annotation.SuppressLint;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

public class DeviceTools {

	public static String TAG = "DeviceTools";
	/**
	 * Read once when the class loads.
	 */
	public static final int SDK_VERSION = android.os.Build.VERSION.SDK_INT;

	private static Object[] defaults = new Object[] { "", -1, "" };
	 
	private static String catPath = "/system/bin/cat";
	private static String cpuMaxFreqPath = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";

	public static boolean enabled = true;

	/**
	 * 判断是否支持回声消除
	 */
	@SuppressLint("NewApi")
	public static boolean isAcousticEchoCancelerAvailable() {
		return AcousticEchoCanceler.isAvailable();
	}

	/**
	 * 判断是否支持噪音去除
	 */
	@SuppressLint("NewApi")
	public static boolean isNoiseSuppressorAvailable() {
		return NoiseSuppressor.isAvailable();
	}

	/**
	 * 判断是否支持音频AGC增益控制
	 */
	@SuppressLint("NewApi")
	public static boolean isAutomaticGainControlAvailable() {
		return AutomaticGainControl.isAvailable();
	}

	/**
	 * 判断是否使用软编码
	 */
	public static boolean shouldUseSfEncoder() {
		// Below KitKat the answer is always true, before any model check.
		if (SDK_VERSION < android.os.Build.VERSION_CODES.KITKAT) {
			return true;
		}
		String model = android.os.Build.MODEL;
		String manufacturer = android.os.Build.MANUFACTURER;

		Log.d(TAG, "MODEL:" + model);
		Log.d(TAG, "MANUFACTURER:" + manufacturer);

		// The manufacturer is matched exactly and case-sensitively, and every other maker gets
		// false.
		if ("Xiaomi".equals(manufacturer)) {
			// For example "Redmi 2" returns true here, while "Redmi Note 3" goes on to the MI
			// check.
			if (model.contains("Redmi") && !model.contains("Note")) {
				Log.d(TAG, "force using sf encoder");
				return true;
			}
			try {
				// The check is case-sensitive, so "MI 2S" yields the group "2", which is under 4
				// and returns true, while "MI 4LTE" yields 4 and returns false.
				if (model.contains("MI")) {// 4代以下，用软编码
					// Non-digits become commas, so "MI 3W" yields a group "3". The empty pieces
					// are skipped below.
					String[] numbers = model.replaceAll("[^0-9]", ",")
							.split(",");
					for (String str : numbers) {
						if (str.length() > 0) {
							// A digit group too long for an int throws here, and the empty catch
							// then leads to false.
							int number = Integer.parseInt(str);
							if (number < 4) {
								return true;
							}
						}
					}
				}
			} catch (Exception e) {
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * 取得SDK版本信息
	 */
	public static String getVersionInfo() {
		// The prefix is fixed, so the result is "74:" followed by the version name.
		return "74:" + getVersionName();
	}

	/**
	 * 获取SDK版本名称
	 */
	public static String getVersionName() {
		return "4.7.8";
	}
}
