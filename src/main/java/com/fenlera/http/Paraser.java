/*
 * Turns JSON response strings from the server into the app's beans. Many parsers first call
 * rawParse, which reads the response envelope into a JSONClass. In that envelope a "code" of "0"
 * means success and the payload sits under "content"; any other code leaves the error text from
 * "msg". The public methods then copy optional payload fields into user, wallet-token, product and
 * logistics beans. Product details hand their nested property arrays down to parseFirstProperty
 * and parseSecondProperty. Failures are mostly caught and reported as false, null, an empty string
 * or a partly filled bean, not thrown.
 */
package com.fenlera.http;

import android.text.TextUtils;

import com.fenlera.aliwallet.AliWallet;
import com.fenlera.aliwallet.AliWalletToken;
import com.fenlera.bean.logistics.LogisticsBeans;
import com.fenlera.bean.logistics.LogisticsDetailBeans;
import com.fenlera.bean.logistics.LogisticsDetails;
import com.fenlera.bean.product.FirstProperty;
import com.fenlera.bean.product.ProductDetailBean;
import com.fenlera.bean.product.SecondProperty;
import com.lib.api.bean.AddressBean;
import com.lib.api.bean.ImageBean;
import com.lib.api.bean.User;
import com.lib.api.http.Parser;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Paraser extends Parser {

	/**
	 * Fills the caller's User and returns true only when rawParse found a success code with a
	 * "content" object. optString and optInt turn missing fields into "" and 0 instead of failing.
	 * On a failing code the user is left untouched and false is returned.
	 */
	public static boolean parseUserInformation(String content, User user) {
		boolean success = false;
		if (!TextUtils.isEmpty(content)) {
			try {
				JSONClass jclass = rawParse(content);
				if (jclass.obj != null) {
					JSONObject json = jclass.obj;
					user.setName(json.optString(IKey.KEY_NAME));
					user.setEmail(json.optString(IKey.KEY_EMAIL));
					user.setLevel(json.optInt(IKey.KEY_LEVEL));
					success = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return success;
	}
	
	/**
	 * Each token field is set only when its key is present, so values already in the token survive
	 * a partial response. If a later getString or getLong throws, the fields set before it stay
	 * set while the method still returns false.
	 */
	public static boolean parseAliWalletToken(String content, AliWalletToken token) {
		boolean success = false;
		if (!TextUtils.isEmpty(content)) {
			try {
				JSONClass jclass = rawParse(content);
				if (jclass.obj != null) {
					JSONObject json = jclass.obj;
					if (json.has(AliWallet.KEY_ACCESS_TOKEN)) {
						token.setAccessToken(json.getString(AliWallet.KEY_ACCESS_TOKEN));
					}
					if (json.has(AliWallet.KEY_REFRESH_TOKEN)) {
						token.setRefreshToken(json.getString(AliWallet.KEY_REFRESH_TOKEN));
					}
					if (json.has(AliWallet.KEY_ACCESS_EXPIRES_IN)) {
						token.setAccessExpiresIn(json.getLong(AliWallet.KEY_ACCESS_EXPIRES_IN));
					}
					if (json.has(AliWallet.KEY_REFRESH_EXPIRES_IN)) {
						token.setRefreshExpitesIn(json.getLong(AliWallet.KEY_REFRESH_EXPIRES_IN));
					}
					success = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return success;
	}


	/**
	 * Checks the envelope by hand instead of through rawParse. When "content" is absent, "url" is
	 * looked up on the top-level object itself. For example {"code":"0","url":"u"} yields "u",
	 * while a non-"0" code or a missing "url" yields null.
	 */
	public static String parseAppDownloadUrl(String content) {
		String downloadUrl = null;
		if (!TextUtils.isEmpty(content)) {
			try {
				JSONObject json = new JSONObject(content);
				if (json.has(IKey.KEY_CODE)) {
					final String code = json.getString(IKey.KEY_CODE);
					if ("0".equals(code)) { // success
						if (json.has(IKey.KEY_CONTANT)) {
							json = json.getJSONObject(IKey.KEY_CONTANT);
						}
						if (json.has(IKey.KEY_URL)) {
							downloadUrl = json.getString(IKey.KEY_URL);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return downloadUrl;
	}

	/**
	 * Always returns a bean and never null, even for empty input or a parse failure.
	 */
	public static ProductDetailBean parseProductDetails(String content) {
		ProductDetailBean data = new ProductDetailBean();
		if (!TextUtils.isEmpty(content)) {
			try {
				JSONClass jclass = rawParse(content);
				// rawParse leaves msg null on a "0" code, but also when "code" or "msg" is absent.
				// So the valid flag is true in those cases too.
				data.setValide(jclass.msg == null);
				data.setMessage(jclass.msg);
				if (jclass.obj != null) {
					JSONObject json = jclass.obj;
					if (json.has(IKey.KEY_TYPE)) {
						data.setType(json.getInt(IKey.KEY_TYPE));
					}
					if (json.has(IKey.KEY_TOTAL_COUNT)) {
						data.setTotalCount(json.getInt(IKey.KEY_TOTAL_COUNT));
					}
					if (json.has(IKey.KEY_NOW)) {
						data.setPriceNow(json.getInt(IKey.KEY_NOW));
					}
					if (json.has(IKey.KEY_PAST)) {
						data.setPricePast(json.getInt(IKey.KEY_PAST));
					}
					if (json.has(IKey.KEY_REBATENEW)) {
						data.setRebateNew(json.getString(IKey.KEY_REBATENEW));
					}
					if (json.has(IKey.KEY_REBATE)) {
						data.setRebate(json.getString(IKey.KEY_REBATE));
					}
					if (json.has(IKey.KEY_CATEGROY)) {
						data.setCategory(json.getString(IKey.KEY_CATEGROY));
					}
					if (json.has(IKey.KEY_CATEGORY_ID)) {
						data.setCategoryNumber(json
								.getString(IKey.KEY_CATEGORY_ID));
					}
					if (json.has(IKey.KEY_COD)) {
						data.setCode(json.getString(IKey.KEY_COD));
					}
					if (json.has(IKey.KEY_HAS_SIZE)) {
						// Only the value 1 counts as having sizes; 0, 2 or any other integer gives
						// false.
						data.setHasSize(json.getInt(IKey.KEY_HAS_SIZE) == 1 ? true
								: false);
					}
					if (json.has(IKey.KEY_SHARE_URL)) {
						data.setUrl(json.getString(IKey.KEY_SHARE_URL));
						// The key is the URL-encoded form of the share URL. For example a space
						// becomes "+", so "a b" is stored as "a+b".
						data.setKey(URLEncoder.encode(data.getUrl()));
					}
					
					// Read with optString under a literal key, so a missing field sets "" instead
					// of skipping the setter like the fields around it.
					data.setInfourl(json.optString ("infourl")); 
					if (json.has(IKey.KEY_BUYER_INFO)) {
						data.setBuyer(json.getString(IKey.KEY_BUYER_INFO));
					}
					if (json.has(IKey.KEY_END_TIME)) {
						data.setEndTime(json.getLong(IKey.KEY_END_TIME));
					}
					if (json.has(IKey.KEY_START_TIME)) {
						data.setStartTime(json.getLong(IKey.KEY_START_TIME));
					}
					if (json.has(IKey.KEY_BRAND)) {
						data.setBrand(json.getString(IKey.KEY_BRAND));
					}
					if (json.has(IKey.KEY_NAME)) {
						data.setName(json.getString(IKey.KEY_NAME));
					}
					if (json.has(IKey.KEY_SYSTEM_TIME)) {
						data.setSysTime(json.getLong(IKey.KEY_SYSTEM_TIME));
					}
					// One array variable is reused in turn for pictures, info lines and
					// first-level properties.
					JSONArray array = null;
					if (json.has(IKey.KEY_PICTURES)) {
						array = json.getJSONArray(IKey.KEY_PICTURES);
						if (array != null && array.length() > 0) {
							String url = null;
							ArrayList<ImageBean> images = new ArrayList<ImageBean>(
									array.length());
							for (int i = 0; i < array.length(); ++i) {
								url = array.getString(i);
								// Empty URLs are skipped, so the image list can be shorter than
								// the JSON array. A list that ends up empty is still set on the
								// bean.
								if (!TextUtils.isEmpty(url)) {
									ImageBean image = new ImageBean();
									image.setKey(URLEncoder.encode(url));
									image.setUrl(url);
									images.add(image);
								}
							}
							data.setImages(images);
						}
					}
					if (json.has(IKey.KEY_INFO)) {
						array = json.getJSONArray(IKey.KEY_INFO);
						if (array != null && array.length() > 0) {
							String info = null;
							// Unlike images, info lines keep their positions and nothing is
							// filtered out.
							String[] infos = new String[array.length()];
							for (int i = 0; i < array.length(); ++i) {
								info = array.getString(i);
								infos[i] = info;
							}
							data.setBaseInfos(infos);
						}
					}
					if (json.has(IKey.KEY_AFTER_SALE)) {
						data.setAfterSale(json.getString(IKey.KEY_AFTER_SALE));
					}
					if (json.has(IKey.KEY_SPECIAL_INFO)) {
						data.setSpecialInfo(json
								.getString(IKey.KEY_SPECIAL_INFO));
					}	

					if (json.has(IKey.KEY_FIRST_PROPERTY_NAME)) {
						data.setFirstPropName(json.getString(IKey.KEY_FIRST_PROPERTY_NAME));
					}				
					if (json.has(IKey.KEY_SECOND_PROPERTY_NAME)) {
						data.setSecondPropName(json.getString(IKey.KEY_SECOND_PROPERTY_NAME));
					}	
					
					// getJSONObject throws on an entry that is not an object. That stops the rest
					// of the parse, and the fields set so far stay on the bean.
					if (json.has(IKey.KEY_FIRST_PROPERTIES)) {
						array = json.getJSONArray(IKey.KEY_FIRST_PROPERTIES);
						if (array != null && array.length() > 0) {
							FirstProperty property = null;
							JSONObject object = null;
							ArrayList<FirstProperty> firstProperties = new ArrayList<FirstProperty>(
									array.length());
							for (int i = 0; i < array.length(); ++i) {
								object = array.getJSONObject(i);
								property = parseFirstProperty(object);
								if (property != null) {
									firstProperties.add(property);
								}
							}
							data.setFirstProperties(firstProperties);
						}
					}

				}
			} catch (Exception e) {
				// Any failure is only logged, and the bean goes back holding whatever was set
				// before the exception.
				e.printStackTrace();
			}
		}
		return data;
	}
	
	/**
	 * 解析取消订单是否成功
	 * @param content 取消订单响应数据
	 * @return
	 */
	public static boolean parseCancelOrder(String content) {
		// Success depends only on the envelope code being "0"; the payload is not read. Malformed
		// input yields false with nothing logged.
		boolean success = false;
		if (!TextUtils.isEmpty(content)) {
			try {
				JSONClass jclass = rawParse(content);
				success = "0".equals(jclass.code);
			} catch (Exception e) {

			}
		}
		return success;
	}
	
	/**
	 * 解析支付宝登录接口返回
	 * @param content
	 * @return
	 */
	public static String parseAliFastLoginData(String content) {
		// Returns the "data" string from the success payload, or null on a failing code or empty
		// input, because rawParse then returns an empty holder. Only JSONException is caught here.
		String data = null;
		try {
			JSONClass jcls = rawParse(content);
			JSONObject tmp = jcls.obj;
			if (tmp != null) {
				data = tmp.getString("data");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Reads one string field from "content" without checking "code", so it also works on error
	 * responses. Empty or unparseable input, a missing "content" or a missing key all give "".
	 */
	public static String getContentValues(String json,String key) {
		String etacode = "";
		if (TextUtils.isEmpty(json)) {
			return etacode;
		}
		try {
			JSONObject obj = new JSONObject(json);
			JSONObject con = obj.optJSONObject(IKey.KEY_CONTANT);
			if (con != null) {
				etacode = con.optString(key);
			}
		} catch (JSONException e) {
		}
		return etacode;
	}

	/**
	 * 获取错误提示消息
	 * 
	 * @param json
	 *            json字符串
	 * @return
	 */

	public static String getMessage(String json) {
		// optString never gives null and falls back to "" when "msg" is missing. The trim turns "
		// x " into "x".
		String etacode = "";
		try {
			JSONObject obj = new JSONObject(json);
			etacode = obj.optString(IKey.KEY_MESSAGE);
			if (etacode != null) {
				etacode = etacode.trim();
			}
		} catch (JSONException e) {
		}
		return etacode;
	};

	/**
	 * 获取错误码
	 * 
	 * @param json
	 *            json字符串
	 * @return
	 */

	public static String getCode(String json) {
		// Returns the raw "code" string untrimmed, or "" when the key is missing or the text is
		// not valid JSON.
		String etacode = "";
		try {
			JSONObject obj = new JSONObject(json);
			if (obj.has(IKey.KEY_CODE)) {
				etacode = obj.getString(IKey.KEY_CODE);
			}
		} catch (JSONException e) {
		}
		return etacode;
	};
	/**
	 * 解析物流数据
	 * 
	 * @param content
	 *            物流数据的Json串
	 * @return
	 */

	public static LogisticsDetails parseLogisticsDetails(String content) {
		// The LogisticsDetails is passed to parseLogisticsBeans as the bean to fill, so its fields
		// come from the success payload. valid is true exactly when that payload was present.
		LogisticsDetails data = new LogisticsDetails();
		if (!TextUtils.isEmpty(content)) {
			try {
				JSONClass jclass = rawParse(content);
				data.setMsg(jclass.msg);
				data.setVailde(jclass.obj != null);
				if (data.isVailde()) {
					parseLogisticsBeans(jclass.obj, data);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * 
	 * @param obj  JSONObject
	 * @param mLogisticsBeans  物流订单对象
	 * @return
	 */
	public static LogisticsBeans parseLogisticsBeans(JSONObject obj, LogisticsBeans mLogisticsBeans) {
		// A null bean is replaced by a new one, so callers may pass null and use the returned
		// object.
		if (mLogisticsBeans == null) {
			mLogisticsBeans = new LogisticsBeans();
		}
		// Missing "orderId" or "date" become "" through optString.
		mLogisticsBeans.setOrderId(obj.optString("orderId"));
		mLogisticsBeans.setDate(obj.optString("date"));
		// The receiver address comes from the "receive" object through AddressBean's own factory.
		AddressBean mAddressBean = AddressBean.getFromJSONObject(obj.optJSONObject(IKey.KEY_RECEIVE));
		mLogisticsBeans.setmAddressBean(mAddressBean);
		JSONArray logisticsArray = obj.optJSONArray(IKey.KEY_LIST);
		// The detail list is only replaced when "list" is a non-empty array; otherwise the bean
		// keeps its earlier list. Entries that are not objects are skipped.
		if (logisticsArray != null && logisticsArray.length() > 0) {
			ArrayList<LogisticsDetailBeans> mDetailBeans = new ArrayList<LogisticsDetailBeans>();
			for (int i = 0; i < logisticsArray.length(); i++) {
				JSONObject detailObject = logisticsArray.optJSONObject(i);
				if (detailObject != null) {
					LogisticsDetailBeans mBeans = LogisticsDetailBeans.getFromJSONObject(detailObject);
					mDetailBeans.add(mBeans);
				}
			}
			mLogisticsBeans.setmList(mDetailBeans);
			return mLogisticsBeans;
		}
		return mLogisticsBeans;
	}

	/**
	 * Returns null only for a null object, so the caller's null check skips just those entries.
	 * Nested second-level properties, the thumbnail URL with its URL-encoded key, and the display
	 * name are each set only when their key is present.
	 */
	private static FirstProperty parseFirstProperty(JSONObject json)
			throws JSONException {
		FirstProperty data = null;
		if (json != null) {
			data = new FirstProperty();
			if (json.has(IKey.KEY_SECOND_PROPERTIES)) {
				JSONArray array = json.getJSONArray(IKey.KEY_SECOND_PROPERTIES);
				if (array != null && array.length() > 0) {
					SecondProperty property = null;
					JSONObject object = null;
					ArrayList<SecondProperty> secondProperties = new ArrayList<SecondProperty>(
							array.length());
					for (int i = 0; i < array.length(); ++i) {
						object = array.getJSONObject(i);
						property = parseSecondProperty(object);
						if (property != null) {
							secondProperties.add(property);
						}
					}
					data.setSecondProperties(secondProperties);
				}
			}
			if (json.has(IKey.KEY_THUMB_NAIL)) {
				data.setUrl(json.getString(IKey.KEY_THUMB_NAIL));
				data.setKey(URLEncoder.encode(data.getUrl()));
			}
			if (json.has(IKey.KEY_FIRST_PROPERTY)) {
				data.setName(json.getString(IKey.KEY_FIRST_PROPERTY));
			}
		}
		return data;
	}

	/**
	 * Builds one second-level option from its name, SKU and stock count. getInt throws on a
	 * non-numeric "count", and that exception travels up to parseProductDetails.
	 */
	private static SecondProperty parseSecondProperty(JSONObject json)
			throws JSONException {
		SecondProperty data = null;
		if (json != null) {
			data = new SecondProperty();
			if (json.has(IKey.KEY_SECOND_PROPERTY)) {
				data.setName(json.getString(IKey.KEY_SECOND_PROPERTY));
			}
			if (json.has(IKey.KEY_SKU)) {
				data.setSku(json.getString(IKey.KEY_SKU));
			}
			if (json.has(IKey.KEY_COUNT)) {
				data.setCount(json.getInt(IKey.KEY_COUNT));
			}
		}
		return data;
	}

	/**
	 * Splits the envelope into payload, message and code. For example {"code":"0","content":{...}}
	 * gives obj set, msg null and code "0". {"code":"3","msg":"x"} gives obj null, msg "x" and
	 * code "3". Input without "code" leaves all three null. Malformed text throws JSONException to
	 * the caller.
	 */
	private static JSONClass rawParse(String content) throws JSONException {
		JSONClass jclass = new JSONClass();
		if (!TextUtils.isEmpty(content)) {
			JSONObject json = new JSONObject(content);
			if (json.has(IKey.KEY_CODE)) {
				final String code = json.getString(IKey.KEY_CODE);
				if ("0".equals(code)) {
					if (json.has(IKey.KEY_CONTANT)) {
						jclass.obj = json.getJSONObject(IKey.KEY_CONTANT);
					}
				} else {
					if (json.has(IKey.KEY_MESSAGE)) {
						jclass.msg = json.getString(IKey.KEY_MESSAGE);
					}
				}
				jclass.code = code;
			}
		}
		return jclass;
	}

	/**
	 * Result holder for rawParse. All fields start null, and each is filled only when the envelope
	 * carries it.
	 */
	static class JSONClass {
		JSONObject obj = null;
		String msg = null;
		String code = null;
	}

	/**
	 * JSON field names shared by the parsers. KEY_CONTANT maps to "content", the envelope's
	 * payload key.
	 */
	static class IKey {
		static final String KEY_CODE = "code";
		static final String KEY_MESSAGE = "msg";
		static final String KEY_DATA = "data";
		static final String KEY_CONTANT = "content";
		static final String KEY_RESPONSECODE = "RESPONSECODE";
		static final String KEY_SIG = "SIG";
		static final String KEY_PARTNERORDERID = "PARTNERORDERID";
		static final String KEY_PRODUCTNO = "PRODUCTNO";
		static final String KEY_PARTNERID = "PARTNERID";
		static final String KEY_ORDERID = "ORDERID";
		static final String KEY_PARTNERNAME = "PARTNERNAME";
		static final String KEY_GOODSNAME = "GOODSNAME";
		static final String KEY_TXNAMOUNT = "TXNAMOUNT";
		static final String KEY_GOODSCOUNT = "GOODSCOUNT";
		static final String KEY_RATING = "RATING";
		static final String KEY_SUPPLYORGCODE1 = "SUPPLYORGCODE1";
		static final String KEY_SUPPLYORGCODE2 = "SUPPLYORGCODE2";
		static final String KEY_SUPPLYORGCODE3 = "SUPPLYORGCODE3";
		static final String KEY_SUPPLYORGCODE4 = "SUPPLYORGCODE4";
		static final String KEY_SERVICERESPONSE = "ServiceResponse";

		static final String KEY_ID = "id";
		static final String KEY_TYPE = "type";
		static final String KEY_TOTAL_COUNT = "totalcount";
		static final String KEY_NOW = "now";
		static final String KEY_PAST = "past";
		static final String KEY_REBATENEW = "rebateNew";
		static final String KEY_REBATE = "rebate";
		static final String KEY_CATEGROY = "cate";
		static final String KEY_CATEGORY_ID = "categoryno";
		static final String KEY_COD = "cod";
		static final String KEY_HAS_SIZE = "hassize";
		static final String KEY_SHARE_URL = "shareurl";
		static final String KEY_BUYER_INFO = "buyer";
		static final String KEY_END_TIME = "endtime";
		static final String KEY_START_TIME = "starttime";
		static final String KEY_BRAND = "brand";
		static final String KEY_SYSTEM_TIME = "systime";
		static final String KEY_PICTURES = "pics";
		static final String KEY_INFO = "info";
		static final String KEY_AFTER_SALE = "aftersale";
		static final String KEY_URL = "url";
		static final String KEY_SPECIAL_INFO = "specialinfo";
		static final String KEY_ADLIST = "adlist";
		static final String KEY_PIC = "pic";
		static final String KEY_FIRST_PROPERTY_NAME = "firstpropname";
		static final String KEY_SECOND_PROPERTY_NAME = "secondpropname";
		static final String KEY_FIRST_PROPERTIES = "firstprops";
		static final String KEY_SECOND_PROPERTIES = "secondprops";
		static final String KEY_THUMB_NAIL = "thumbnail";
		static final String KEY_FIRST_PROPERTY_VALUE = "firstpropvalue";
		static final String KEY_FIRST_PROPERTY = "firstprop";
		static final String KEY_SECOND_PROPERTY = "secondprop";
		static final String KEY_SKU = "sku";
		static final String KEY_COUNT = "count";
		static final String KEY_RECEIVE = "receive";
		static final String KEY_LIST = "list";
		//用户信息
		static final String KEY_NAME = "name";
		static final String KEY_EMAIL = "email";
		static final String KEY_LEVEL = "level";
	}
}
