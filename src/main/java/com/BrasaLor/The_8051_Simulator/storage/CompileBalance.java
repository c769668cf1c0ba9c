/*
 * Tracks a line allowance earned from ad rewards, stored as one JSON string with "balance" (lines
 * granted) and "bytes" (expiry time in milliseconds). addReward adds to it, and canAddLine checks
 * the editor's row count against it.
 */
package com.BrasaLor.The_8051_Simulator.storage;

import android.content.Context;
import android.widget.LinearLayout;

import com.BrasaLor.The_8051_Simulator.PreferenceStore;
import com.google.android.gms.ads.reward.RewardItem;

import org.json.JSONException;
import org.json.JSONObject;

public class CompileBalance {

	public static void addReward(Context c, RewardItem rewardItem) {
		JSONObject j;
		try {
			int balance = 0;
			long bytes = 0;
			String h = PreferenceStore.getStringPref(c, "pref_compiler_balance_bytes", "");
			try {
				j = new JSONObject(h);
				balance = j.getInt("balance");
				bytes = j.getLong("bytes");
			} catch (JSONException e) {
				// With missing or unreadable data, bytes stays 0, so the check below starts a
				// fresh window.
				j = new JSONObject();
			}
			// a balance expires one hour after it was started
			if (bytes == 0 || bytes < System.currentTimeMillis()) {
				bytes = System.currentTimeMillis() + 3600000L;
				balance = 0;
			}
			// Example: a reward of 5 after expiry stores balance 5; a second reward of 5 inside
			// that hour makes it 10.
			j.put("balance", balance + rewardItem.getAmount());
			j.put("bytes", bytes);
			PreferenceStore.putStringPref(c, "pref_compiler_balance_bytes", j.toString());
		} catch (JSONException e1) {
		}
	}

	// the first six lines are free, every further line needs balance
	public static boolean canAddLine(Context context, LinearLayout l) {
		if (l.getChildCount() > 5) {
			try {
				String h = PreferenceStore.getStringPref(context, "pref_compiler_balance_bytes", "");
				JSONObject j = new JSONObject(h);
				int balance = j.getInt("balance");
				// A lapsed balance is zeroed and saved, but the expiry is left as it is, so the
				// next reward opens a new hour.
				if (j.getLong("bytes") < System.currentTimeMillis()) {
					j.put("balance", 0);
					PreferenceStore.putStringPref(context, "pref_compiler_balance_bytes", j.toString());
					balance = 0;
				}
				// Example: with balance 3, counts 6, 7 and 8 pass, so the layout can grow to nine
				// children.
				if ((l.getChildCount() - 6) < balance) {
					return true;
				} else {
					return false;
				}
			} catch (JSONException e) {
				return false;
			}
		} else {
			return true;
		}
	}

}
