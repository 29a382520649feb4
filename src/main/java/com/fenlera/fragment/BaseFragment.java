/*
 * Base fragment for the gift card screens, with empty refresh hooks subclasses can override and a
 * refresh-interrupt listener interface.
 */
package com.fenlera.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment{
	
	public interface OnRefreshDataListener {
		boolean interriputRefresh();
	}
	 
	//TODO 重写这货
	public void reFreshForWapData() {
	}

	//TODO 重写这货
	public void reFreshForListData() {
	}

	//TODO 重写这货
	public void refreshData() {

	}
}
