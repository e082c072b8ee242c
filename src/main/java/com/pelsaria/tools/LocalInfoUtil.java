/*
 * Wraps SharedPreferences with typed read and write helpers for any named file, each write
 * committed synchronously. It also keeps a saved-account list as one JSON array string in its own
 * file. getUser and saveUser round-trip the four User fields.
 */
package com.pelsaria.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsaria.bean.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SharedPreferences 存取
 */
public class LocalInfoUtil {
	// saved accounts live in their own file, so clearValues("pelsaria") keeps them
	private static final String USER_FILE = "pelsaria_users";
	private static final String USER_KEY = "users";

	private static SharedPreferences getSP(Context context, String file) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	public static String getValueFromSP(Context context, String file, String key) {
		// A missing key reads as an empty string, never null, so callers can skip null checks.
		return getSP(context, file).getString(key, "");
	}

	// true when missing: the first run shows the guide
	public static boolean getBooleanValueFromSP(Context context, String file, String key) {
		return getSP(context, file).getBoolean(key, true);
	}

	public static int getIntValueFromSP(Context context, String file, String key) {
		return getSP(context, file).getInt(key, 0);
	}

	public static void saveValue(Context context, String file, String key, String value) {
		// commit writes synchronously on the caller's thread, blocking it until the disk write
		// ends.
		getSP(context, file).edit().putString(key, value).commit();
	}

	public static void saveValue(Context context, String file, String key, boolean value) {
		getSP(context, file).edit().putBoolean(key, value).commit();
	}

	public static void saveValue(Context context, String file, String key, int value) {
		getSP(context, file).edit().putInt(key, value).commit();
	}

	public static void clearValues(Context context, String file) {
		getSP(context, file).edit().clear().commit();
	}

	public static void clearValuesByKey(Context context, String file, String key) {
		getSP(context, file).edit().remove(key).commit();
	}

	/**
	 * 登录过的账号
	 */
	public static List<User> getUser(Context context) {
		List<User> users = new ArrayList<User>();
		try {
			// When no accounts are saved the value reads as "[]", giving an empty list. Malformed
			// JSON keeps the users parsed before the error and drops the rest.
			JSONArray array = new JSONArray(getSP(context, USER_FILE).getString(USER_KEY, "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				User user = new User();
				// The opt getters turn a missing field into "" or 0 instead of throwing.
				user.setId(json.optString("id"));
				user.setPwd(json.optString("pwd"));
				user.setLoginStatus(json.optInt("loginStatus"));
				user.setLoginTime(json.optString("loginTime"));
				users.add(user);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return users;
	}

	public static void saveUser(Context context, List<User> users) {
		// The whole stored list is replaced, so callers pass every account to keep, in the order
		// getUser will return them.
		JSONArray array = new JSONArray();
		try {
			for (User user : users) {
				JSONObject json = new JSONObject();
				// A null value removes the key, which getUser then reads back as an empty string.
				json.put("id", user.getId());
				json.put("pwd", user.getPwd());
				json.put("loginStatus", user.getLoginStatus());
				json.put("loginTime", user.getLoginTime());
				array.put(json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		getSP(context, USER_FILE).edit().putString(USER_KEY, array.toString()).commit();
	}
}
