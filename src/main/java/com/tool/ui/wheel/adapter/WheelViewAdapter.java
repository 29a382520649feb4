package com.tool.ui.wheel.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter interface for wheel view.
 * See save code in {@link android.widget.Adapter#getItem(int)}
 */
public interface WheelViewAdapter {

	/**
	 * Gets items count
	 * @return the count of wheel items
	 */  
    public int getItemsCount();
    
    /**
     * Gets a view for an item specified
     * @param index the item index
     * @param convertView the old view for reusage. May be null
     * @param parent the parent container holding the view
     * @return the wheel item view. May be null to hide the item
     */
    public View getItem(int index, View convertView, ViewGroup parent);

    /**
     * Gets a view for an empty item
     * @param convertView the old view for reusage. May be null
     * @param parent the parent container holding the view
     * @return the empty item view
     */
    public View getEmptyItem(View convertView, ViewGroup parent);
    
    /**
     * Registers an observer that is called when changes happen to the data used by this adapter.
     * @param observer the observer to be registered
     */
    public void registerDataSetObserver(DataSetObserver observer);

	/**
	 * Unregister an observer that has previously been registered with this
	 * adapter via {@link #registerDataSetObserver}.
	 * @param observer the object to unregister
	 */
    public void unregisterDataSetObserver(DataSetObserver observer);
}
