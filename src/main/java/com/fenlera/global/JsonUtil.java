/*
 * Turns JSON response strings into bean objects with Gson. Each method parses the text, takes its
 * "content" object and maps either that object or one named field inside it to the target type. An
 * empty input or any parse or mapping error gives null, with the stack trace printed, so callers
 * must check the result.
 */
package com.fenlera.global;

import android.text.TextUtils;

import com.fenlera.bean.ActChannelBean;
import com.fenlera.bean.ActContentBean;
import com.fenlera.bean.ActListBean;
import com.fenlera.bean.ChannelBean;
import com.fenlera.bean.NavigationContentBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

public class JsonUtil {

	public static NavigationContentBean getNavigations(String data){
		NavigationContentBean content = null;
		try {
			if(!TextUtils.isEmpty(data)){
				JSONObject jObj = new JSONObject(data);
				// getJSONObject throws when "content" is absent or not an object, which ends in
				// the catch and a null result.
				jObj = jObj.getJSONObject("content");
				
				// Serialises the content object back to text and lets Gson map it onto the bean.
				Type type = new TypeToken<NavigationContentBean>(){}.getType();
				content = new Gson().<NavigationContentBean>fromJson(jObj.toString(),type);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}
	
	@SuppressWarnings("unchecked")
	public static ArrayList<ChannelBean> getChannels(String data){
		ArrayList<ChannelBean> list = null;
		try {
			if(!TextUtils.isEmpty(data)){
				JSONObject jObj = new JSONObject(data);
				jObj = jObj.getJSONObject("content");
				
				Type type = new TypeToken<ArrayList<ChannelBean>>(){}.getType();
				// getString on an array field returns its JSON text, which Gson then maps to the
				// list; a missing "list" throws and returns null.
				list = (ArrayList<ChannelBean>)new Gson().fromJson(jObj.getString("list"), type);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	public static ActContentBean getActContent(String data){
		ActContentBean content = null;
		try {
			if(!TextUtils.isEmpty(data)){
				JSONObject jObj = new JSONObject(data);
				jObj = jObj.getJSONObject("content");
				
				Type type = new TypeToken<ActContentBean>(){}.getType();
				content = new Gson().<ActContentBean>fromJson(jObj.toString(),type);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}
	
	public static ActChannelBean getActChannelActs(String data){
		ActChannelBean content = null;
		try {
			if(!TextUtils.isEmpty(data)){
				JSONObject jObj = new JSONObject(data);
				jObj = jObj.getJSONObject("content");
				
				Type type = new TypeToken<ActChannelBean>(){}.getType();
				// Same pattern as getActContent, mapping content onto ActChannelBean.
				content = new Gson().<ActChannelBean>fromJson(jObj.toString(),type);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}
	
	@SuppressWarnings("unchecked")
	public static ArrayList<ActListBean> getCollectedActs(String data){
		ArrayList<ActListBean> lists = null;
		try {
			if(!TextUtils.isEmpty(data)){
				JSONObject jObj = new JSONObject(data);
				jObj = jObj.getJSONObject("content");
				
				Type type = new TypeToken<ArrayList<ActListBean>>(){}.getType();
				// The list is read from "group" rather than "list"; a missing key throws and
				// returns null.
				lists = (ArrayList<ActListBean>)new Gson().fromJson(jObj.getString("group"), type);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lists;
	}
}
