/*
 * Static helpers for device identity, hex and byte conversion, SQL placeholder and list strings,
 * size formatting, the current time, locale codes and network checks.
 * putDeviceIdAndIMEIinPreferences stores the getDeviceId and getIMEI results under "device_id" and
 * "imei". When READ_PHONE_STATE is not granted, both getters read those stored values back instead
 * of asking the TelephonyManager. Android services are reached through Application.getContext().
 */
package com.garteren.navigation.app.util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.BuildConfig;
import com.garteren.navigation.app.PermissionsHandler;
import com.garteren.navigation.sdk.GPSData;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.Log;

import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Utils {

	private static char nibble2char(byte b) {
		// Only the low four bits count, giving a lowercase hex digit: 11 becomes 'b'.
		int i = (byte)(b & 0x0F);
		if (i < 10)
		    return (char) ('0' + i);
		else
		    return (char) ('a' + (i - 10));
	}
	
	public static byte[] getBytes(Long value) {
	    final ByteBuffer bb = ByteBuffer.allocate(8);
	    // Least significant byte first: 1L gives {1,0,0,0,0,0,0,0}.
	    bb.order(ByteOrder.LITTLE_ENDIAN);
	    bb.putLong(value);
	    return bb.array();
	}

    private static String getFallbackDeviceUUIDString() {
        String serialNumber = Build.SERIAL;
        String androidId = Settings.Secure.getString(Application.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        // The serial number is used unless it is null, empty or "unknown"; then the Android ID is
        // used; with neither, a RuntimeException ends the call. The prefixes keep a serial and an
        // ID with equal text from producing the same string.
        if (serialNumber == null || serialNumber.isEmpty() || serialNumber.compareTo("unknown") == 0) {
            if (androidId == null || androidId.isEmpty()) {
                Log.e("PTV Navigator", "No valid UUID creatable");
                throw new RuntimeException("No valid UUID creatable");
            }
            return "ANDROID_ID" + androidId;
        }
        else {
            return "SERIAL" + serialNumber;
        }
    }

	public static String getDeviceId() {
        // A build-time device ID, when configured, overrides all device lookups.
        if (BuildConfig.DUMMY_DEVICE_ID != null)
            return BuildConfig.DUMMY_DEVICE_ID;
        else {
            String deviceId = null;
            String deviceUID;

            // With READ_PHONE_STATE the telephony device ID is used; an empty or missing one falls
            // through to the serial/Android ID fallback below.
            if (PermissionsHandler.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager telephonyManager = (TelephonyManager) Application.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                String imeiNumber = "";
                if (telephonyManager != null)
                    imeiNumber = telephonyManager.getDeviceId();

                if (imeiNumber == null || imeiNumber.isEmpty()) {
                    deviceId = null;
                } else {
                    deviceId = "IMEI" + imeiNumber;
                }
            } else {
                String sharedPreferencesDeviceId = PreferenceManager.getDefaultSharedPreferences(Application.getContext())
                        .getString("device_id", "");

                // Without the permission, a value stored by putDeviceIdAndIMEIinPreferences is
                // returned as-is with no hashing, since it already holds an earlier result of this
                // method.
                if (!sharedPreferencesDeviceId.isEmpty())
                    return sharedPreferencesDeviceId;
            }

            if (deviceId == null)
                deviceId = getFallbackDeviceUUIDString();

            // A name-based (MD5, version 3) UUID of the prefixed string, so the same input always
            // yields the same ID; getBytes uses the platform default charset.
            deviceUID = UUID.nameUUIDFromBytes(deviceId.getBytes()).toString();

            return deviceUID;
        }
	}

	public static String getIMEIWithDefault(String securityId) {
		String imei = getIMEI();

		// Null means neither the telephony service nor the preferences gave an identifier, so the
		// caller's value is used instead.
		if (imei == null)
			return securityId;

		return imei;
	}

    // IMEI user identifier
	public static String getIMEI() {

        if (PermissionsHandler.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager telephonyManager = (TelephonyManager) Application.getContext().getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager == null)
                return null;

            // getImei exists only from API 26 (O); older versions use getDeviceId.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return telephonyManager.getImei();
            } else {
                return telephonyManager.getDeviceId();
            }
        } else {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
            // Without the permission only a previously cached value can be returned, or null when
            // none was stored.
            String imeiFromSharedPreferences = defaultSharedPreferences.getString("imei", null);

            if (imeiFromSharedPreferences != null)
                return imeiFromSharedPreferences;

        }

        return null;
	}

    public static void putDeviceIdAndIMEIinPreferences() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(Application.getContext());

        // The device ID is written only once; later calls keep the first stored value, which
        // getDeviceId then returns whenever the permission is missing.
        if (!defaultSharedPreferences.contains("device_id")) {
            SharedPreferences.Editor editorSharedPrefs = defaultSharedPreferences.edit();

            editorSharedPrefs.putString("device_id", getDeviceId());
            editorSharedPrefs.commit();
        }

        // The IMEI is stored only when the key is absent and getIMEI gives non-null; without the
        // permission getIMEI only reads this same key, so nothing new is written then.
        if (!defaultSharedPreferences.contains("imei") && null != getIMEI()) {
            SharedPreferences.Editor editorSharedPrefs = defaultSharedPreferences.edit();

            editorSharedPrefs.putString("imei", getIMEI());
            editorSharedPrefs.commit();
        }
    }

    /**
     * Builds comma-separated "?" placeholders: 3 gives "?,?,?", while 0 or a negative count still
     * gives a single "?".
     */
    public static String getCommaSeparatedQuestionmarks(int anzahl) {
        final StringBuilder sql = new StringBuilder();
        sql.append('?');
        for (int i = 1; i < anzahl; i++) {
          sql.append(",");
          sql.append('?');
        }
        return sql.toString();
    }
	
    public static String intArrayToCommaSeparatedString(int[] values) {
        final StringBuilder sql = new StringBuilder();
        // Index 0 is read without a length check, so an empty array throws
        // ArrayIndexOutOfBoundsException; {1,2,3} gives "1,2,3".
        sql.append(values[0]);
        for (int i = 1; i < values.length; i++) {
          sql.append(",");
          sql.append(values[i]);
        }
        return sql.toString();
    }

    public static String integerArrayToCommaSeparatedString(Integer[] values) {
        final StringBuilder sql = new StringBuilder();
        // Works like the int version; null elements print as "null".
        sql.append(values[0]);
        for (int i = 1; i < values.length; i++) {
            sql.append(",");
            sql.append(values[i]);
        }
        return sql.toString();
    }	
	
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			// Each two hex characters form one byte, high nibble first: "0aff" gives {0x0a,
			// (byte)0xff}. The length must be even, since an odd length reads past the end at
			// charAt(i + 1).
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}
		return data;
	}
	
	public static String toHexString(byte[] bytes) {
		if (bytes == null)
			return null;

		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < bytes.length; i++) {
			byte b = bytes[i];
			// Masking before shifting keeps the sign bit out, so both nibbles are 0 to 15; e.g.
			// (byte)0xAB gives 10 and 11, printed "ab".
			byte b_hi = (byte)((b & 0xF0) >> 4);
			byte b_lo = (byte)(b & 0x0F);

			sb.append(nibble2char(b_hi));
			sb.append(nibble2char(b_lo));
		}
		return sb.toString();
	}

	public static String getRoundedMegaBytes(long sizeInBytes) {
	    // Divides by 1048576 (2^20); e.g. 1572864 bytes gives "1.5 MB", with the default locale's
	    // decimal separator.
	    return String.format("%.1f",  sizeInBytes / 1048576f) + " MB";
	}

    public static String getRoundedMegaOrKiloBytes(int inputInKiloBytes) {
        float outputSize = inputInKiloBytes;
        String unit = " kB";

        // From 1024 kB on, the value is shown in MB: 512 gives "512.0 kB" and 2048 gives "2.0 MB".
        if (inputInKiloBytes >= 1024) {
            outputSize = outputSize / 1024f;
            unit = " MB";
        }

        return String.format("%.1f",  outputSize) + unit;
    }

	public static String getMACAddress(String interfaceName) {
	    try {
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces) {
	            // With a null name the first enumerated interface is used; otherwise interfaces
	            // are skipped until the name matches, ignoring case, and the first match decides
	            // the result.
	            if (interfaceName != null) {
	                if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
	            }
	            byte[] mac = intf.getHardwareAddress();
	            // An interface without a hardware address yields "" rather than continuing the
	            // search.
	            if (mac==null) return "";
	            StringBuilder buf = new StringBuilder();
	            for (int idx=0; idx<mac.length; idx++)
	                buf.append(String.format("%02X:", mac[idx]));       
	            // Drops the trailing colon left by the "%02X:" pattern, giving e.g.
	            // "0A:1B:2C:3D:4E:5F".
	            if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
	            return buf.toString();
	        }
	    } catch (Exception ex) { } // exceptions are ignored
	    return "";
	}

	public static int getCurrentDate()
	{
		Calendar calendar = Calendar.getInstance();
		Date currentDate = calendar.getTime();
		// Seconds since the epoch, narrowed to int; this device-clock value is returned unless the
		// GPS data below qualifies.
		int result = (int)(calendar.getTime().getTime() / 1000);

		if (Kernel.getInstance() != null && Kernel.getInstance().getGPSService() != null) {
			GPSData gpsData = Kernel.getInstance().getGPSService().getLastGPSData();

			// Both the GPS time and the GPS date must be present to be considered.
			if (gpsData.getTime() != null && gpsData.getDate() != null) {
				Date ptvDate = new Date(100, 0, 0);
				Date currentGpsDate = gpsData.getDate();
				// The GPS date replaces the device clock only when it differs from the fixed date
				// above and lies after the device's current time.
				if (!currentGpsDate.equals(ptvDate) && currentGpsDate.after(currentDate)) {
					Date gpsDateWithTime = currentGpsDate;
					java.sql.Time gpsTime = gpsData.getTime();
					// set time
					gpsDateWithTime.setHours(gpsTime.getHours());
					gpsDateWithTime.setMinutes(gpsTime.getMinutes());
					// Only hours and minutes are applied from the GPS time, so any seconds part
					// comes from the GPS date.
					result = (int)(gpsDateWithTime.getTime() / 1000);
				}
			}
		}

		return result;
	}

	/**
	 * Keys are upper-case two-letter language codes, and values are the codes returned by
	 * getPTVIsocodeFromAndroidIsocode; several differ, such as "SV" → "SE" and "EN" → "GB".
	 */
	public static Map<String, String> localeMap = new HashMap<>();
	static {
		localeMap.put("BG", "BG");
		localeMap.put("CA", "ES");
		localeMap.put("CS", "CZ");
		localeMap.put("DA", "DK");
		localeMap.put("DE", "DE");
		localeMap.put("EN", "GB");
		localeMap.put("ES", "ES");
		localeMap.put("FR", "FR");
		localeMap.put("HU", "HU");
		localeMap.put("IT", "IT");
		localeMap.put("NB", "NO");
		localeMap.put("NL", "NL");
		localeMap.put("PL", "PL");
		localeMap.put("PT", "PT");
		localeMap.put("RO", "RO");
		localeMap.put("RU", "RU");
		localeMap.put("SK", "SK");
		localeMap.put("SL", "SI");
		localeMap.put("SV", "SE");
		localeMap.put("TR", "TR");
	}
	
	public static String getPTVIsocodeFromAndroidIsocode(String androidIsocode) {
		String ptvIsocode = localeMap.get(androidIsocode);
		// The lookup is exact and case-sensitive, so any key not present, lower-case ones and null
		// included, gets "gb".
		if (ptvIsocode == null)
			ptvIsocode = "gb";

		return ptvIsocode;
	}

    public static boolean forceWLANForDownloads() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
        // Downloads are restricted to WLAN unless false has been stored for this key.
        return defaultSharedPreferences.getBoolean("download_force_use_wlan", true);
    }

    public static boolean connectionIsValid(boolean onlyWLAN, boolean wlanAllowedByRI) {
        ConnectivityManager cm = (ConnectivityManager) Application.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as no valid connection.
        if (cm == null)
            return false;

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null)
            return false;

        final boolean isWiFi = (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
        // Connectedness is checked only for non-Wi-Fi networks.
        final boolean isOtherNetwork = isWiFi ? false : activeNetwork.isConnected();
        // On Wi-Fi, only the combination of onlyWLAN true and wlanAllowedByRI false is refused.
        // Wi-Fi connectedness itself is not checked.
        if (isWiFi) {
            if (onlyWLAN && wlanAllowedByRI)
                return true;
            else if (onlyWLAN && !wlanAllowedByRI)
                return false;
            else if (!onlyWLAN && wlanAllowedByRI)
                return true;
            else if (!onlyWLAN && !wlanAllowedByRI)
                return true;
        } else {
            // A connected non-Wi-Fi network is accepted only when onlyWLAN is false; e.g. mobile
            // data with onlyWLAN true gives false.
            if (isOtherNetwork) {
                if (onlyWLAN)
                    return false;
                else
                    return true;   // use other network
            } else
                return false;
        }

        return false;
    }

}
