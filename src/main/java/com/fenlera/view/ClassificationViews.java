/*
 * Two-column category popup: the left list shows Filter groups, and the right list shows the
 * FilterValue choices of the group at the left adapter's index. Both adapters send row taps to
 * this popup's onClick, which tells the columns apart by a "left" or "right" tag and reads the row
 * position from an integer tag. Selection state lives in two parallel arrays indexed by group
 * position, and setFilterData rebuilds them, carrying earlier choices over by key and id. Picking
 * a right-hand value reports it and closes the popup, and every dismissal reports
 * FILTER_TYPE_FILTER.
 */
package com.fenlera.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenlera.R;
import com.fenlera.bean.product.Filter;
import com.fenlera.bean.product.FilterValue;
import com.tool.adapter.AbsAdapter;

import java.util.List;

public class ClassificationViews extends PopupWindow implements View.OnClickListener {

	private Animation animationOut;
	/**
	 * The vertical drop-down offset used by show(), set in the constructor.
	 */
	private int offsetY = 0;
	private OnFilterCompleteListener listener;
	private FilterParentAdapter parentAdapter;
	private FilterChildAdapter childAdapter;
	/**
	 * The selected group per slot; slots line up with positions in the list passed to
	 * setFilterData.
	 */
	private Filter[] parentFilterValues;
	/**
	 * The chosen value per group slot; slot k belongs to the left group at position k, which is
	 * also the child adapter's type.
	 */
	private FilterValue[] childFilterValues;
	private View filterView;
	private View childFilterView;
	private Context context;

	public ClassificationViews(Context context, OnFilterCompleteListener l) {
		super(LayoutInflater.from(context).inflate(R.layout.layout_classifiy_view,
				null), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.context = context;
		View root = getContentView();
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		this.listener = l;
		// The ui_1_dip dimension is truncated to whole pixels, then reduced by one; for example,
		// 3.0 px gives an offset of 2.
		offsetY = (int) context.getResources().getDimension(R.dimen.ui_1_dip) - 1;
		View contentView = getContentView();
		// This replaces the dismiss listener set just above on the same view, so background taps
		// reach onClick, which dismisses when the tapped view has no integer tag.
		contentView.setOnClickListener(this);
		ListView listview = (ListView) contentView.findViewById(R.id.list_view);
		parentAdapter = new FilterParentAdapter(context);
		listview.setAdapter(parentAdapter);
		ListView listview1 = (ListView) contentView.findViewById(R.id.list_view_right);
		childAdapter = new FilterChildAdapter(context);
		listview1.setAdapter(childAdapter);

		setAnimationStyle(R.style.style_popup_view);
		// Played on the content view each time show() runs, separately from the window animation
		// style set above.
		animationOut = AnimationUtils.loadAnimation(context, R.anim.push_down_in);
		setBackgroundDrawable(context.getResources().getDrawable(R.color.ui_tip_color));
	}

	public void setFilterData(List<Filter> filterDataSet) {
		// Both columns are emptied even when the new list is null; in that case the old arrays are
		// kept.
		parentAdapter.clearDataSet();
		childAdapter.clearDataSet();
		if (filterDataSet != null) {
			Filter[] newParentFilterValues = new Filter[filterDataSet.size()];
			FilterValue[] newChildFilterValues = new FilterValue[filterDataSet.size()];
			int i = 0;
			// Carry-over happens only once an earlier call has built parentFilterValues; on the
			// first call the new arrays stay all null.
			if (parentFilterValues != null) {
				for (Filter newParentFilter : filterDataSet) {
					if (newParentFilter != null) {
						for (Filter oldParentFilter : parentFilterValues) {
							if (oldParentFilter != null
									&& oldParentFilter.getKey().equals(
											newParentFilter.getKey())) {
								newParentFilter.setSelected(oldParentFilter.isSelected());
								newParentFilterValues[i] = newParentFilter;
								initChildFilter(newParentFilter, newChildFilterValues, i);
								break;
							}
						}
						// i advances once per non-null incoming group whether or not a key match
						// is found, so a group with no match leaves slot i null.
						i++;
					}
				}
			}
			parentFilterValues = newParentFilterValues;
			childFilterValues = newChildFilterValues;
			boolean hasHistory = false;
			// Finds the first selected group; on a hit, i keeps that position and is passed to
			// setIndex below.
			for (i = 0; i < parentFilterValues.length; i++) {
				if (parentFilterValues[i] != null && parentFilterValues[i].isSelected()) {
					hasHistory = true;
					break;
				}
			}
			// With no carried selection, the first group becomes the default; for example, a fresh
			// list of three groups ends with slot 0 selected and index 0.
			if (!hasHistory) {
				i = 0;
				parentFilterValues[i] = filterDataSet.get(i);
				parentFilterValues[i].setSelected(true);
			}
			parentAdapter.setDataSet(filterDataSet);
			// setIndex also loads that group's values into the right column.
			parentAdapter.setIndex(i);
		}
	}

	protected void initChildFilter(Filter parentFilter,
			FilterValue[] newChildFilterValues, int index) {
		// Every old slot is scanned in order, not only slot index. The first old value whose id
		// equals one of this group's values marks that new value selected, stores it at
		// newChildFilterValues[index], and ends the search.
		if (childFilterValues != null && parentFilter.getValues() != null) {
			for (FilterValue oldValue : childFilterValues) {
				if (oldValue != null) {
					boolean find = false;
					for (FilterValue newValue : parentFilter.getValues()) {
						if (newValue != null
								&& oldValue.getId().equals(newValue.getId())) {
							newValue.setSelected(true);
							newChildFilterValues[index] = newValue;
							find = true;
							break;
						}
					}
					if (find) {
						break;
					}
				}
			}
		}
	}

	@Override
	public void dismiss() {
		// The listener hears FILTER_TYPE_FILTER before the window closes, on every dismissal,
		// including the one after a value pick.
		if (listener != null) {
			listener.onFilterDismiss(OnFilterCompleteListener.FILTER_TYPE_FILTER);
		}
		super.dismiss();
	}

	public void show(View anchor) {
		setFocusable(true);
		setOutsideTouchable(true);
		update();
		// The animation is started after the window is shown.
		showAsDropDown(anchor, 0, offsetY);
		getContentView().startAnimation(animationOut);
	}

	/**
	 * The last group, value and row position handled by onClick; getFilter and getFilterValue
	 * return the first two.
	 */
	private Filter filter;
	private FilterValue value;
	private int index;

	@Override
	public void onClick(View view) {
		// An empty left list leaves nothing to pick, so any tap closes the popup.
		if (parentAdapter.getDataSet().size() == 0) {
			dismiss();
			return;
		} else {
			// When the first group is selected, it is remembered as the current group before the
			// tapped row is examined.
			if (parentAdapter.getItem(0).isSelected()) {
				filter = parentAdapter.getItem(0);
			}
		}
		// Rows carry their position under key_tag_integer, and a view without that tag closes the
		// popup.
		Object obj = view.getTag(R.string.key_tag_integer);
		if (obj == null || !(obj instanceof Integer)) {
			dismiss();
			return;
		}
		index = Integer.valueOf(obj.toString());
		if ("left".equals(view.getTag(R.string.key_tag_object))) {
			// For a left row, the highlight moves from the previous row to this one, the group at
			// the old index is deselected, and the tapped group becomes current so the right
			// column shows its values. The popup stays open.
			if (filterView != null) {
				filterView.setBackgroundResource(R.color.txt_white);
			}
			filterView = view;
			filterView.setSelected(true);
			filterView.setBackgroundResource(R.color.filter_clicked_color);
			filter = parentFilterValues[parentAdapter.getIndex()];
			if (filter != null) {
				filter.setSelected(false);
			}
			filter = parentAdapter.getItem(index);
			if (filter != null) {
				filter.setSelected(true);
			}
			parentFilterValues[index] = filter;
			parentAdapter.setIndex(index);
		} else {
			// For a right row, the child type is the current group's slot, so the old value in
			// that slot is deselected and replaced by the tapped one.
			value = childFilterValues[childAdapter.getType()];
			if (value != null) {
				value.setSelected(false);
			}
			value = childAdapter.getItem(index);
			value.setSelected(true);
			// The previously tapped value row gets the plain text color back, and the new row's
			// color is left to the selected check in getView.
			if(childFilterView!=null){
				TextView tv=(TextView)childFilterView.findViewById(R.id.value);
				tv.setTextColor(context.getResources().getColor(R.color.txt_title));
			}
			childFilterView = view;
			childFilterValues[childAdapter.getType()] = value;
			if (listener != null) {
				// Reports the current group and value; the dismiss call that follows then adds the
				// FILTER_TYPE_FILTER report.
				listener.onFilterComplete(OnFilterCompleteListener.FILTER_TYPE_CLASSIFY, getFilter(), getFilterValue());
			}
			dismiss();
		}
	}

	public void clearFilter() {
		// This needs setFilterData to have run with a non-null list, since both arrays are created
		// there with the same length. Only the stored slots are cleared; the selected flags on the
		// objects stay as they are.
		for (int i = 0; i < parentFilterValues.length; i++) {
			parentFilterValues[i] = null;
		}
		for (int i = 0; i < parentFilterValues.length; i++) {
			childFilterValues[i] = null;
		}
	}

	public Filter getFilter() {
		return filter;
	}

	public FilterValue getFilterValue() {
		return value;
	}

	// 获取选中的type的值
	protected FilterValue[] copyFromFilters() {
		// Returns null when there are no group slots. Otherwise slot k holds a new FilterValue
		// with only the id and name copied from group k's chosen value, and it stays null when
		// that group or value is unset.
		FilterValue[] values = null;
		if (parentFilterValues == null || parentFilterValues.length < 1) {
			return values;
		}
		values = new FilterValue[parentFilterValues.length];
		for (int i = 0; i < parentFilterValues.length; i++) {
			Filter f = parentFilterValues[i];
			if (f == null) {
				continue;
			}
			FilterValue v = childFilterValues[i];
			if (v != null) {
				FilterValue value = new FilterValue();
				value.setId(v.getId());
				value.setName(v.getName());
				values[i] = value;
			}
		}
		return values;
	}

	/**
	 * 左边的adapter
	 * 
	 */
	class FilterParentAdapter extends AbsAdapter<Filter> {

		/**
		 * The position of the current group; setIndex keeps the child adapter's type equal to it.
		 */
		private int index = 0;

		public FilterParentAdapter(Context context) {
			super(context);
		}

		public int getIndex() {
			return index;
		}

		/**
		 * Also loads that group's values into the right column, so a group must exist at that
		 * position.
		 */
		public void setIndex(int index) {
			this.index = index;
			childAdapter.setType(index);
			childAdapter.updateDataSet(getItem(index).getValues());
		}

		@Override
		public View getView(int position, View converView, ViewGroup root) {
			Filter value = getItem(position);
			ParentViewHolder holder = null;
			if (converView == null) {
				holder = new ParentViewHolder();
				converView = LayoutInflater.from(getContext()).inflate(
						R.layout.adapter_filter_category_view, null);
				converView.setBackgroundResource(R.color.txt_white);
				holder.tv = (TextView) converView.findViewById(R.id.value);
				converView.setOnClickListener(ClassificationViews.this);
				converView.setTag(holder);
				converView.setTag(R.string.key_tag_object, "left");
			} else {
				holder = (ParentViewHolder) converView.getTag();
			}
			// A reused row is reset to white first; the selected group's row is then highlighted
			// and kept in filterView so the next left tap can unhighlight it.
			converView.setBackgroundResource(R.color.txt_white);
			if(value.isSelected()){
				filterView=converView;
				filterView.setBackgroundResource(R.color.filter_clicked_color);
			}
			// The position tag is refreshed on every bind because rows are recycled.
			converView.setTag(R.string.key_tag_integer, position);
			holder.tv.setText(value.getName());
			return converView;
		}

		class ParentViewHolder {
			TextView tv;
			TextView count;
		}
	}

	/**
	 * 右边的childadapter
	 * 
	 */
	class FilterChildAdapter extends AbsAdapter<FilterValue> {

		/**
		 * The slot index of the group whose values are shown; onClick uses it to index
		 * childFilterValues.
		 */
		private int type;

		public FilterChildAdapter(Context context) {
			super(context);
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		@Override
		public View getView(int position, View converView, ViewGroup root) {
			ViewHolder holder = null;
			if (converView == null) {
				holder = new ViewHolder();
				converView = LayoutInflater.from(getContext()).inflate(
						R.layout.adapter_filter_category_view_1, null);
				holder.tv = (TextView) converView.findViewById(R.id.value);
				converView.setOnClickListener(ClassificationViews.this);
				converView.setTag(holder);
				converView.setTag(R.string.key_tag_object, "right");
				converView.setBackgroundResource(R.color.filter_clicked_color);
			} else {
				holder = (ViewHolder) converView.getTag();
			}
			FilterValue value = getItem(position);
			converView.setTag(R.string.key_tag_integer, position);
			holder.tv.setText(value.getName());
			holder.tv.setGravity(Gravity.CENTER);
			// Selected values are drawn in classify_txt and all others in txt_title.
			holder.tv.setTextColor(value.isSelected() 
					? getContext().getResources().getColor(R.color.classify_txt) : getContext().getResources().getColor(R.color.txt_title));
			return converView;
		}

		class ViewHolder {
			TextView tv;
			View icon;
			TextView count;
		}
	}

}
