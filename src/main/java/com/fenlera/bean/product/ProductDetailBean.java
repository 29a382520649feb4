/*
 * Holds a product's detail fields and a two-level option tree, in which each first property
 * carries its own second properties. Selection is stored as flags on the option objects
 * themselves, and choosing one by index clears the flags of its siblings. The second-level helpers
 * always work on whichever first property getSelectedFirstProperty returns, so the first-level
 * choice must be made first. The msg field is shared by the getMessage/setMessage and
 * getMsg/setMsg pairs.
 */
package com.fenlera.bean.product;

import com.lib.api.bean.ImageBean;

import java.util.ArrayList;

public class ProductDetailBean extends ImageBean {

	private static final long serialVersionUID = 7568047996605214564L;
	private boolean isValide;
	private String msg;
	private String name;
	private String brand;
	private int type;
	private String id;
	private String category;
	private String categoryNumber;
	private boolean hasSize;
	private int priceNow;
	private int pricePast;
	/**
	 * 返利金额
	 * */
	private String rebate;

	private int totalCount;
	// 发售时间（开抢时间）
	private long startTime;
	// 发售结束时间（按抢时间）
	private long endTime;
	// 系统时间
	private long sysTime;

	private String firstPropName;
	private ArrayList<FirstProperty> firstProperties;
	private String code;
	private String secondPropName;
	private String buyer;
	private String afterSale;
	private String specialInfo;
	private String[] baseInfos;
	
	private String rebateNew;
	private String infourl;
	
	// 商品图片列表
	private ArrayList<ImageBean> images;

	public String getRebateNew() {
		return rebateNew;
	}

	public void setRebateNew(String rebateNew) {
		this.rebateNew = rebateNew;
	}

	public String getInfourl() {
		return infourl;
	}

	public void setInfourl(String infourl) {
		this.infourl = infourl;
	}

	/**
	 * Reads the same msg field as getMsg below; either pair can be used.
	 */
	public String getMessage() {
		return msg;
	}

	public void setMessage(String msg) {
		this.msg = msg;
	}

	public boolean isValide() {
		return isValide;
	}

	public void setValide(boolean isValide) {
		this.isValide = isValide;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategoryNumber() {
		return categoryNumber;
	}

	public void setCategoryNumber(String categoryNumber) {
		this.categoryNumber = categoryNumber;
	}

	public boolean isHasSize() {
		return hasSize;
	}

	public void setHasSize(boolean hasSize) {
		this.hasSize = hasSize;
	}

	public int getPriceNow() {
		return priceNow;
	}

	public void setPriceNow(int priceNow) {
		this.priceNow = priceNow;
	}

	public int getPricePast() {
		return pricePast;
	}

	public void setPricePast(int pricePast) {
		this.pricePast = pricePast;
	}

	public String getRebate() {
		return rebate;
	}

	public void setRebate(String rebate) {
		this.rebate = rebate;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public String getFirstPropName() {
		return firstPropName;
	}

	public void setFirstPropName(String firstPropName) {
		this.firstPropName = firstPropName;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getSecondPropName() {
		return secondPropName;
	}

	public void setSecondPropName(String secondPropName) {
		this.secondPropName = secondPropName;
	}

	public String getBuyer() {
		return buyer;
	}

	public void setBuyer(String buyer) {
		this.buyer = buyer;
	}

	public String getAfterSale() {
		return afterSale;
	}

	public void setAfterSale(String afterSale) {
		this.afterSale = afterSale;
	}

	public String getSpecialInfo() {
		return specialInfo;
	}

	public void setSpecialInfo(String specialInfo) {
		this.specialInfo = specialInfo;
	}

	public String[] getBaseInfos() {
		return baseInfos;
	}

	public void setBaseInfos(String[] baseInfos) {
		this.baseInfos = baseInfos;
	}

	public ArrayList<ImageBean> getImages() {
		return images;
	}

	public void setImages(ArrayList<ImageBean> images) {
		this.images = images;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public ArrayList<FirstProperty> getFirstProperties() {
		return firstProperties;
	}

	public void setFirstProperties(ArrayList<FirstProperty> firstProperties) {
		this.firstProperties = firstProperties;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public long getSysTime() {
		return sysTime;
	}

	public void setSysTime(long sysTime) {
		this.sysTime = sysTime;
	}

	/**
	 * Returns null when the list is null or index is not below its size; otherwise it returns the
	 * element at that position.
	 */
	public FirstProperty getFirstProperty(int index) {
		FirstProperty fp = null;
		if (firstProperties != null) {
			int length = firstProperties.size();
			if (length >= 1 && index < length) {
				fp = firstProperties.get(index);
			}
		}
		return fp;
	}

	/**
	 * With two or more options it returns the first flagged one, or null when none is flagged.
	 * With exactly one option it returns that option whatever its flag. A null or empty list gives
	 * null. For example, [A] with A unflagged returns A, while [A, B] with neither flagged returns
	 * null.
	 */
	public FirstProperty getSelectedFirstProperty() {
		FirstProperty fp = null;
		if (firstProperties != null) {
			if (firstProperties.size() >= 2) {
				for (FirstProperty f : firstProperties) {
					if (f.isSelected()) {
						fp = f;
						break;
					}
				}
			} else if (!firstProperties.isEmpty()) {
				fp = firstProperties.get(0);
			}
		}
		return fp;
	}

	/**
	 * Flags only the entry at index and clears every other non-null entry. An index outside the
	 * list clears them all, and null entries are skipped.
	 */
	public void setSelectedFirstProperty(int index) {
		if (firstProperties != null) {
			FirstProperty fp;
			int length = firstProperties.size();
			for (int i = 0; i < length; i++) {
				fp = firstProperties.get(i);
				if (fp != null) {
					fp.setSelected(i == index);
				}
			}
		}

	}

	/**
	 * Searches the second properties of the first property that getSelectedFirstProperty returns.
	 * With a single first property that one is searched even if unflagged. Returns the first
	 * flagged second property, or null.
	 */
	public SecondProperty getSelectedSecondProperty() {
		FirstProperty fp = getSelectedFirstProperty();
		SecondProperty sp = null;
		if (fp != null && fp.getSecondProperties() != null) {
			for (SecondProperty s : fp.getSecondProperties()) {
				if (s.isSelected()) {
					sp = s;
					break;
				}
			}
		}
		return sp;
	}

	/**
	 * Applies the same flag-and-clear rule to the second properties of the currently selected
	 * first property. It does nothing when none is selected, which happens with two or more first
	 * properties until setSelectedFirstProperty has been called.
	 */
	public void setSelectedSecondProperty(int index) {
		FirstProperty fp = getSelectedFirstProperty();
		if (fp != null && fp.getSecondProperties() != null) {
			ArrayList<SecondProperty> secondProperties = fp.getSecondProperties();
			SecondProperty sp;
			int length = secondProperties.size();
			for (int i = 0; i < length; i++) {
				sp = secondProperties.get(i);
				if (sp != null) {
					sp.setSelected(i == index);
				}
			}
		}

	}

}
