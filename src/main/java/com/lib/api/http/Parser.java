/*
 * Static helpers that read the server's JSON text responses: a top-level object whose "code" is
 * "0" on success, a "msg" description, and a "content" object holding a "list" array that is
 * mapped into bean lists. Parse errors are caught and printed rather than thrown, so callers
 * receive null, an empty or partial list, or an empty string instead of an exception.
 */
package com.lib.api.http;

import android.text.TextUtils;
import android.util.Log;

import com.lib.api.bean.AddressBean;
import com.lib.api.bean.Coupon;
import com.lib.api.bean.PushBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json数据解析
 */
public class Parser {

	private static final int KEY_CAN = 1;

	/**
	 * 解析地址列表 *
	 */
	public static ArrayList<AddressBean> parseAddresses(String result) {
		ArrayList<AddressBean> mList = null;
		try {
			JSONObject json = new JSONObject(result);
			if("0".equals(json.optString("code"))) {
				
			}
			// getJSONObject throws when "content" is absent, which the catch turns into a null
			// result; the list also stays null when "list" is missing or empty, and entries that
			// map to null are skipped.
			json = json.getJSONObject("content");
			if (json != null) {
				JSONArray array = json.optJSONArray("list");
				if (array != null && array.length() > 0) {
					int length = array.length();
					mList = new ArrayList<AddressBean>(length);
					for (int index = 0; index < length; index++) {
						AddressBean addressBean = AddressBean
								.getFromJSONObject(array
										.optJSONObject(index));
						if (addressBean != null) {
							mList.add(addressBean);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mList;
	}

	/**
	 * 优惠劵列表 *
	 */
	public static ArrayList<Coupon> parseCoupons(String src) {
		ArrayList<Coupon> mList = null;// 数据列表
		if (TextUtils.isEmpty(src)) {
			mList = new ArrayList<Coupon>(0);
			return mList;
		}

		try {
			JSONObject json = new JSONObject(src);
			// A non-success code returns null, while empty input or a missing or empty list
			// returns an empty list, so callers can tell a rejected response from an empty one.
			if ("0".equals(json.optString("code"))) {
				json = json.getJSONObject("content");
			} else {
				return mList;
			}
			
			if (null == json) {
				return new ArrayList<Coupon>(0);
			}
			JSONArray array = json.optJSONArray("list");
			if (array == null || array.length() < 1) {
				return new ArrayList<Coupon>();
			}
			int length = array.length();
			mList = new ArrayList<Coupon>(length);

			JSONObject object;
			Coupon coupon;
			for (int index = 0; index < length; index++) {
				// mList is already assigned, so a JSONException on a later element returns the
				// coupons parsed before it.
				object = array.getJSONObject(index);
				if (null == object) {
					continue;
				}
				coupon = Coupon.getFromJSONObject(object);
				mList.add(coupon);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mList;
	}

	/**
	 * 促销推送列表 *
	 */
	public static List<PushBean> parsePushes(String src, List<String> oldPushIds) {
		if (oldPushIds == null) {
			throw new IllegalArgumentException(
					"parameter oldPushIds must be not null!");
		}
		List<PushBean> mPushs = null;// 数据列表

		if (TextUtils.isEmpty(src)) {
			return mPushs;
		}
		// Only a top-level JSON array is parsed; any other non-empty text returns null, as do
		// empty input and an empty array.
		if (src.startsWith("[")) {
			try {
				JSONArray array = new JSONArray(src);
				if (array != null && array.length() > 0) {
					int length = array.length();
					mPushs = new ArrayList<PushBean>(length);// 推送列表
					// oldPushIds is both input and output: its previous ids are copied, then it is
					// refilled with this batch's new ids followed by the old ones. Example: old
					// [a, b] with incoming ids b and c returns only c and leaves oldPushIds as [c,
					// a, b]. The copy is not updated inside the loop, so an id repeated within one
					// batch is returned and recorded twice.
					List<String> pushIds = new ArrayList<String>(oldPushIds);// 以前得post列表
					oldPushIds.clear();

					JSONObject object;
					PushBean pushBean;
					for (int index = 0; index < length; index++) {
						object = array.getJSONObject(index);
						if (object == null) {
							continue;
						}
						pushBean = PushBean.getFromJSONObject(object);
						if (pushBean != null && !pushIds.contains(pushBean.getId())) {
							mPushs.add(pushBean);
							oldPushIds.add(pushBean.getId());
						}
					}
					oldPushIds.addAll(pushIds);
					pushIds.clear();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return mPushs;
	}

	/**
	 * 请求是否成功
	 */
	public static boolean isSucceed(String result) {
		boolean succeed = false;
		try {
			if (TextUtils.isEmpty(result)) {
				return succeed;
			}
			JSONObject json = new JSONObject(result);
			// True only when the response parses and its code is "0"; empty or unparseable text
			// gives false. The msg field is logged for every parsed response.
			succeed = "0".equals(json.optString("code"));
			Log.w("HTTP", "== http request error: " + json.optString("msg") + " ==");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return succeed;
	}

	/**
	 * 获取响应码 *
	 */
	public static String getCode(String result) {
		String code = "";
		try {
			// Text not starting with "{" is not parsed and yields ""; a missing field also yields
			// "" through optString.
			if (!TextUtils.isEmpty(result) && result.startsWith("{")) {
				JSONObject json = new JSONObject(result);
				code = json.optString("code");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return code;
	}

	/**
	 * 获取请求结果描述 *
	 */
	public static String getMessage(String result) {
		String message = "";
		try {
			if (!TextUtils.isEmpty(result) && result.startsWith("{")) {
				JSONObject json = new JSONObject(result);
				message = json.optString("msg");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return message;
	}

}
