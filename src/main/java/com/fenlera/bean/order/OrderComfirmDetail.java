/*
 * Parses the order-confirmation response into totals, carriage, receive and invoice address lists,
 * coupons, payment types and products, and offers two helpers over that data. getFromJSONString
 * fills everything only when the top-level code is the string "0" and a content object exists;
 * otherwise it returns a bean with valide false and msg set. getLastReceiveAddress matches
 * addressId, read from lastReceiveId, against the receive list, so both must come from the same
 * parse. getShopDetailIds joins the products' shop detail ids. Any parse failure is caught,
 * printed and turns valide false.
 */
package com.fenlera.bean.order;

import android.text.TextUtils;

import com.fenlera.bean.Invoice;
import com.fenlera.bean.pay.PayType;
import com.lib.api.bean.AddressBean;
import com.lib.api.bean.Coupon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderComfirmDetail {
	private String addressId;
	private boolean valide;
	/*****错误编码*/
	private int code;
	/*****错误描述*/
	private String error;
	/** 银子总额*/
	private int totalAmount;
	/** 支付总额*/
	private int payAmount;

	/** 运费*/
	private CarriageBean carriage;

	/** 配送地址*/
	private ArrayList<AddressBean> receiveAddress;

	/** 发票地址*/
	private ArrayList<AddressBean> invoiceAddress;
	
	/** 发票*/
	private Invoice invoice;
	/** 最后的配送形式*/
	private int express;
	/** 优惠券*/
	private ArrayList<Coupon> coupons;
	/** 支付类型*/
	private ArrayList<PayType> payments;
	/** 最后的支付方式*/
	private PayType lastPayment;
	/**商品*/
	private List<OrderProduct> product;
	/**礼品卡余额*/
	private int giftCardBalance;
	
	/**
	 * 返回的信息
	 */
	private String msg;
	
	public boolean isValide() {
		return valide;
	}

	public void setValide(boolean valide) {
		this.valide = valide;
	}

	public String getMessage() {
		return msg;
	}

	public void setMessage(String msg) {
		this.msg = msg;
	}

	public int getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(int amount) {
		this.totalAmount = amount;
	}

	public CarriageBean getCarriage() {
		return carriage;
	}

	public void setCarriage(CarriageBean carriage) {
		this.carriage = carriage;
	}

	public PayType getLastPayment() {
		return lastPayment;
	}

	public void setLastPayment(PayType lastPayment) {
		this.lastPayment = lastPayment;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public OrderComfirmDetail() {

	}

	public ArrayList<AddressBean> getReceiveAddress() {
		return receiveAddress;
	}

	public int getPayAmount() {
		return payAmount;
	}

	public void setPayAmount(int payAmount) {
		this.payAmount = payAmount;
	}

	public void setReceiveAddress(ArrayList<AddressBean> receiveAddress) {
		this.receiveAddress = receiveAddress;
	}

	public ArrayList<AddressBean> getInvoiceAddress() {
		return invoiceAddress;
	}

	public void setInvoiceAddress(ArrayList<AddressBean> invoiceAddress) {
		this.invoiceAddress = invoiceAddress;
	}

	public Invoice getInvoice() {
		return invoice;
	}

	public void setInvoice(Invoice invoice) {
		this.invoice = invoice;
	}

	public ArrayList<Coupon> getCoupons() {
		return coupons;
	}

	public void setCoupons(ArrayList<Coupon> coupons) {
		this.coupons = coupons;
	}

	public ArrayList<PayType> getPayments() {
		return payments;
	}

	public void setPayments(ArrayList<PayType> payments) {
		this.payments = payments;
	}

	public List<OrderProduct> getProduct() {
		return product;
	}

	public void setProduct(List<OrderProduct> product) {
		this.product = product;
	}

	public int getGiftCardBalance() {
		return giftCardBalance;
	}

	public void setGiftCardBalance(int giftCardBalance) {
		this.giftCardBalance = giftCardBalance;
	}
	
	

	public int getExpress() {
		return express;
	}

	public void setExpress(int express) {
		this.express = express;
	}
	

	public String getAddressId() {
		return addressId;
	}

	public void setAddressId(String addressId) {
		this.addressId = addressId;
	}
	

	/**
	 * Returns the first receive address whose id equals addressId, or null when the list is null
	 * or nothing matches; a null addressId also gives null because equals(null) is false.
	 */
	public AddressBean getLastReceiveAddress() {
		AddressBean bean = null;
		if(receiveAddress != null){
		for(AddressBean ad: receiveAddress){
			if(ad.getId().equals(addressId)){
				bean = ad;
				break;
			}
		}
		}
		return bean;
	}
	

	/**
	 * Joins each product's shop detail id with "|": for ids 11 and 12 the buffer is "11|12|", and
	 * the trailing bar is cut to give "11|12". Returns null, not an empty string, for a null or
	 * empty product list.
	 */
	public String getShopDetailIds(){
		String ids = null;
		StringBuffer buffer ;
		if(product != null && product.size() > 0){
			buffer = new StringBuffer();
			for(OrderProduct p : product){
				buffer.append(p.getShopDetailId()).append("|");
			}
			
			ids = buffer.toString();
			if(ids.endsWith("|")){
				ids = ids.substring(0, ids.length() - 1);
			}
			
		}
		return ids;
	}

	public static OrderComfirmDetail getFromJSONString(String json) {
		OrderComfirmDetail detail = new OrderComfirmDetail();
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONObject obj = new JSONObject(json);
				// optString returns the code as text even when the JSON holds the number 0, so
				// both "0" and 0 mark the response valid.
				detail.setValide("0".equals(obj.optString("code")));
				detail.setMessage(obj.optString("msg"));
				// Content is only read for a valid response, so an error response keeps all
				// amounts at 0 and all lists null.
				if(detail.isValide()){
				obj = obj.optJSONObject("content");
				if(obj == null){
					detail.setValide(false);
					return detail;		
				}
				detail.setTotalAmount(obj.optInt("totalAmount"));
				detail.setPayAmount(obj.optInt("payAmount"));
				detail.setCode(obj.optInt("codincart"));
				detail.setExpress(obj.optInt("lastDeliveryType"));
				detail.setAddressId(obj.optString("lastReceiveId"));
				detail.setGiftCardBalance(obj.optInt("giftCardBalance"));
				// An Invoice is always created, so getInvoice is non-null after a valid parse; its
				// title is empty when lastInvoiceTitle is absent.
				Invoice invoice = new Invoice();
				invoice.setTitle(obj.optString("lastInvoiceTitle"));
				detail.setInvoice(invoice);
				
				// lastPayment is set here first, so the id-20 default further down only applies
				// when lastPayType is missing.
				JSONObject lastPayTypeObj = obj.optJSONObject("lastPayType");
				if(lastPayTypeObj != null){
					PayType pay = new PayType();
					pay.setId(lastPayTypeObj.optInt("mainPayCode"));
					pay.setName(lastPayTypeObj.optString("mainPayName"));
					pay.setName(PayType.getPaymentNameByPaymentId(pay.getSubId()));
					detail.setLastPayment(pay);
				}
				CarriageBean car = CarriageBean.getFromJSONObject(obj
						.optJSONObject("carriage"));
				detail.setCarriage(car);
				JSONArray array = obj.optJSONArray("receive");
				ArrayList<AddressBean> list ;
				AddressBean bean;
				int length;
				// Entries for which AddressBean.getFromJSONObject returns null are dropped, so the
				// list can be shorter than the array. A missing or empty array leaves
				// receiveAddress null.
				if (array != null && array.length() > 0) {
					length = array.length();
					list = new ArrayList<AddressBean>(length);
					for (int i = 0; i < length; i++) {
						bean = AddressBean.getFromJSONObject(array
								.optJSONObject(i));
						if (bean != null) {
							list.add(bean);
						}
					}

					detail.setReceiveAddress(list);
				}
				// Same filtering as the receive addresses, stored as the invoice address list.
				array = obj.optJSONArray("invoice");
				if (array != null && array.length() > 0) {
					length = array.length();
					list = new ArrayList<AddressBean>(length);
					for (int i = 0; i < length; i++) {
						bean = AddressBean.getFromJSONObject(array
								.optJSONObject(i));
						if (bean != null) {
							list.add(bean);
						}
					}
					detail.setInvoiceAddress(list);
				}
				array = obj.optJSONArray("coupon");
				if (array != null && array.length() > 0) {
					length = array.length();
					ArrayList<Coupon> couponList = new ArrayList<Coupon>(length);
					for (int i = 0; i < length; i++) {
						Coupon coupon = Coupon.getFromJSONObject(array
								.optJSONObject(i));
						if (coupon != null) {
							couponList.add(coupon);
						}
					}
					detail.setCoupons(couponList);
				}

				array = obj.optJSONArray("payment");
				if (array != null && array.length() > 0) {
					detail.setPayments(PayType.getFromJSONArray(array, null));
					// When lastPayType was absent and no parsed payment has id 20, lastPayment
					// stays null for callers.
					if(detail.getLastPayment() == null){
						// Default to the first payment type with id 20
						Iterator<PayType> iterator = detail.getPayments().iterator();
						while(iterator.hasNext()){
							PayType pay = iterator.next();
							if(pay.getId() == 20){
								detail.setLastPayment(pay);
								break;
							}
						}
					}
				}
				
				
				// Products come from the list key, and null results from
				// OrderProduct.getFromJSONObject are dropped. An absent list leaves product null,
				// which getShopDetailIds reports as a null id string.
				array = obj.optJSONArray("list");
				if (array != null && array.length() > 0) {
					length = array.length();
					List<OrderProduct> productList = new ArrayList<OrderProduct>(
							length);
					for (int i = 0; i < length; i++) {
						OrderProduct product = OrderProduct
								.getFromJSONObject(array.optJSONObject(i));
						if (product != null) {
							productList.add(product);
						}
					}
					detail.setProduct(productList);
				}

				}

			} catch (Exception e) {
				// Any exception, including a malformed JSON string, marks the bean invalid even if
				// some fields were already filled.
				detail.setValide(false);
				e.printStackTrace();
			}

		}
		return detail;
	}

}
