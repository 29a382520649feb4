/*
 * Declares the contracts for local data access and a holder that creates the address lookup. The
 * constructor builds an SPPCATDao from the context and a raw resource id, and getAddressAPI hands
 * that same object to callers.
 */
package com.lib.api;

import android.content.Context;

import com.lib.api.local.DACAddress;
import com.lib.api.local.Province;
import com.lib.api.local.SPPCATDao;

import java.util.List;

public class APILocal {

	/****
	 * 添加Address数据Api,Province为最大的行政单位，可以用以示例
	 */
	public static interface IAddress {
		/***
		 * 获取所有的省份
		 * @return
		 */
		public List<Province> getProvinces();
		/****
		 * 获取所有的城市，大于直辖省级别的城市就用省份，如北京、上海，小于的就用下属地级市
		 * @param codeProvince
		 * @return
		 */
		public List<DACAddress> getCitys(String codeProvince);
		/****
		 * 获取指定province下的指定city下辖的区域信息
		 * @param code_City
		 * @return
		 */
		public List<DACAddress> getAreas(String code_City);
		
		public List<DACAddress> getTowns(String code_Area);
		
		public void onDestory();
	}
	/**
	 * E is the type read back by getAll and get, and D is the type passed to insert, so reads and
	 * writes may use different types.
	 */
	public static interface ILocal <E, D>{
		/***
		 * 获取所有的E对象
		 * @return
		 */
		public List<E> getAll();
		/***
		 * 获取指定的E对象
		 * @param id
		 * @return
		 */
		public E get(String id);
		/***
		 * 插入对象
		 * @param object
		 */
		public void insert(D object);
		/***
		 * 清空数据
		 */
		public void clear();
		/***
		 * 删除指定id的对象
		 * @param id
		 */
		public void delete(String id);
	}
	
	private IAddress mAddressAPI;
	
	public APILocal(Context context, int rawID) {
		// The raw resource id goes straight to SPPCATDao, and APILocal keeps no other copy of it.
		mAddressAPI = new SPPCATDao(context, rawID);
	}
	
	public IAddress getAddressAPI(){
		if(mAddressAPI == null){
			throw new NullPointerException("Address API is not initinated");
		}
		return mAddressAPI;
	}

}
