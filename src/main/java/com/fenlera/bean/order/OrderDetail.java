/*
 * Parses a full order-detail response into the inherited base fields plus payment, gift card,
 * carriage, address and invoice data and two product lists. When the code is not "0",
 * getFromJSONString returns a bean with only vaild and msg set. Otherwise it hands the content
 * object to the inherited getFromJSONObject before reading its own keys. Two static helpers build
 * the address lists and the product lists, and a boolean decides which field each one fills.
 * setPayment normalises the payment as it stores it, and exceptions are printed and swallowed
 * without changing vaild.
 */
package com.fenlera.bean.order;

import android.text.TextUtils;

import com.fenlera.bean.Invoice;
import com.fenlera.bean.pay.PayType;
import com.fenlera.pay.PayUitls;
import com.lib.api.bean.AddressBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDetail extends OrderBaseBean {

	/** 阿莱次数商品 */
	private List<OrderProduct> fenleraProduct;
	/** 非阿莱次商品 */
	private List<OrderProduct> shangPinProduct;
	/** 快递信息 */
	private AddressBean receiveAddress;
	/** 发票信息 */
	private AddressBean invoiceAddress;
	/** 发票 */
	private Invoice invoice;

	/** 支付方式 */
	private PayType payment;
	/** 配送列表 */
	private ArrayList<AddressBean> receives;
	/** 发票列表 */
	private ArrayList<AddressBean> invoices;

	/** 支付方式 */
	private ArrayList<PayType> payments;
	/** 错误编号 */
	private int code;
	/** 错误描述 */
	private String error;
	/** 礼品卡 */
	private int giftCard;
	/** 礼品卡余额*/
	private int giftCardBalance;
	/** 运费*/
	private CarriageBean carriage;
	private boolean vaild;
	/**返回的信息*/
	private String msg;

	/**
	 * True for both a null and an empty list, since a missing fenleraOrder leaves the field null.
	 */
	public boolean isFenleraProductEmpty() {
		return fenleraProduct == null || fenleraProduct.isEmpty();
	}

	public boolean isShangPinProductEmpty() {
		return shangPinProduct == null || shangPinProduct.isEmpty();
	}

	public boolean isVaild() {
		return vaild;
	}

	public void setVaild(boolean vaild) {
		this.vaild = vaild;
	}

	public String getMsg() {
		return msg;
	}

	public void setMessage(String msg) {
		this.msg = msg;
	}

	public int getCode() {
		return this.code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getError() {
		return this.error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public int getGiftCard() {
		return this.giftCard;
	}

	public void setGiftCard(int giftCard) {
		this.giftCard = giftCard;
	}

	public int getGiftCardBalance() {
		return giftCardBalance;
	}

	public void setGiftCardBalance(int giftCardBalance) {
		this.giftCardBalance = giftCardBalance;
	}

	public CarriageBean getCarriage() {
		return carriage;
	}

	public void setCarriage(CarriageBean carriage) {
		this.carriage = carriage;
	}

	public AddressBean getReceiveAddress() {
		return this.receiveAddress;
	}

	public void setReceiveAddress(AddressBean receiveAddress) {
		this.receiveAddress = receiveAddress;
	}

	public ArrayList<AddressBean> getReceives() {
		return receives;
	}

	public void setReceives(ArrayList<AddressBean> receives) {
		this.receives = receives;
	}

	public Invoice getInvoice() {
		return invoice;
	}

	public void setInvoice(Invoice invoice) {
		this.invoice = invoice;
	}

	public AddressBean getInvoiceAddress() {
		return invoiceAddress;
	}

	public void setInvoiceAddress(AddressBean invoiceAddress) {
		this.invoiceAddress = invoiceAddress;
	}

	public ArrayList<AddressBean> getInvoices() {
		return invoices;
	}

	public void setInvoices(ArrayList<AddressBean> invoices) {
		this.invoices = invoices;
	}

	public List<OrderProduct> getFenleraProduct() {
		return fenleraProduct;
	}

	public void setFenleraProduct(List<OrderProduct> fenleraProduct) {
		this.fenleraProduct = fenleraProduct;
	}

	public List<OrderProduct> getShangPinProduct() {
		return shangPinProduct;
	}

	public void setShangPinProduct(List<OrderProduct> shangPinProduct) {
		this.shangPinProduct = shangPinProduct;
	}

	public PayType getPayment() {
		return payment;
	}

	/**
	 * Ids 2, 19, 20, 21 and 24 are kept as given; any other id, for example 5, is replaced by the
	 * object from PayUitls.getAlipayment. The argument must be non-null because getId is called on
	 * it first.
	 */
	public void setPayment(PayType payment) {
		// Unsupported payment types fall back to the default payment
		switch (payment.getId()) {
		case 2:
		case 19:
		case 20:
		case 21:
		case 24:
			break;
		default:
			payment = PayUitls.getInstance().getAlipayment();
			break;
		}

		this.payment = payment;
	}

	public ArrayList<PayType> getPayments() {
		return payments;
	}

	public void setPayments(ArrayList<PayType> payments) {
		this.payments = payments;
	}



	public OrderDetail() {
	}

	public static OrderDetail getFromJSONString(String json) {
		OrderDetail bean = new OrderDetail();
		try {

			if (!TextUtils.isEmpty(json)) {
				JSONObject obj = new JSONObject(json);
				bean.setVaild("0".equals(obj.optString("code")));
				bean.setMessage(obj.optString("msg"));

				if (bean.isVaild()) {
					obj = obj.optJSONObject("content");
				} else {
					return bean;
				}

				// A valid response with no content object returns a bean still marked valid but
				// with every parsed field at its default.
				if (obj != null) {

					bean.getFromJSONObject(obj, bean);

					// Set after the inherited parse, so onlineamount overrides any payAmount that
					// parse may have set.
					bean.setPayAmount(obj.optInt("onlineamount"));
					bean.setGiftCard(obj.optInt("giftCard"));
					bean.setGiftCardBalance(obj.optInt("giftCardBalance"));
					bean.setGiftCardAmount(obj.optInt("giftCardAmount"));
					// 配送信息

					bean.setCode(obj.optInt("cod"));
					bean.setError(obj.optString("codMsg"));
					JSONObject sub = obj.optJSONObject("payMode");
					// Only id, subId and name are copied, and setPayment may then swap this object
					// for the fallback payment.
					if(sub != null){
						PayType pay = new PayType();
						pay.setId(sub.optInt("id"));
						pay.setSubId(sub.optInt("subId"));
						pay.setName(sub.optString("name"));
						bean.setPayment(pay);
					}
					CarriageBean car = CarriageBean.getFromJSONObject(obj
							.optJSONObject("carriage"));
					bean.setCarriage(car);

					// A missing or empty receiveList leaves receives null; the chosen receive
					// address is read separately from receive.
					JSONArray array = obj.optJSONArray("receiveList");
					getAddressFromJSONArray(bean, array, false);

					 sub = obj.optJSONObject("receive");
					// receiveAddress is set even when receive is absent, and its value then
					// depends on what AddressBean.getFromJSONObject returns for null.
					bean.setReceiveAddress(AddressBean.getFromJSONObject(sub));

					// 发票地址
					array = obj.optJSONArray("invoiceList");
					getAddressFromJSONArray(bean, array, true);
					// 发票信息
					sub = obj.optJSONObject("invoice");
					// The same invoice object supplies both the invoice address and the title and
					// content, read from the keys title and context.
					if (sub != null) {
						bean.setInvoiceAddress(AddressBean
								.getFromJSONObject(sub));
						Invoice invoiceInfo = new Invoice();
						invoiceInfo.setContent(sub.optString("context"));
						invoiceInfo.setTitle(sub.optString("title"));

						bean.setInvoice(invoiceInfo);
					}

					// 支付方式
					bean.setPayments(PayType.getFromJSONArray(
							obj.optJSONArray("payments"), null));

					// 阿莱直
					sub = obj.optJSONObject("fenleraOrder");
					// Products under "fenleraOrder" go to fenleraProduct and those under
					// "shangpinOrder" go to shangPinProduct. A missing object leaves that list
					// null.
					if (sub != null) {
						array = sub.optJSONArray("list");
						getProductFromJSONArray(bean, array, true);
					}

					// 非阿乐次商品
					sub = obj.optJSONObject("shangpinOrder");
					if (sub != null) {
						array = sub.optJSONArray("list");
						getProductFromJSONArray(bean, array, false);
					}

				}

			}
		} catch (Exception e) {
			// Unlike OrderComfirmDetail, a failure here leaves vaild as derived from code, so a
			// bean can be marked valid yet only partly filled.
			e.printStackTrace();
		}
		return bean;
	}

	/**
	 * Fills fenleraProduct when isFenlera is true, else shangPinProduct. A null or empty array leaves
	 * the field unchanged, and null products are dropped.
	 */
	public static void getProductFromJSONArray(OrderDetail bean,
			JSONArray array, boolean isFenlera) {
		int length;
		List<OrderProduct> list;
		if (array != null && array.length() > 0) {
			length = array.length();
			list = new ArrayList<OrderProduct>(length);
			for (int i = 0; i < length; i++) {
				OrderProduct product = OrderProduct.getFromJSONObject(array
						.optJSONObject(i));
				if (product != null) {
					list.add(product);
				}
			}
			if (isFenlera) {
				bean.setFenleraProduct(list);
			} else {
				bean.setShangPinProduct(list);
			}
		}
	}

	/**
	 * Works like getProductFromJSONArray, for addresses: isInvoice picks invoices over receives,
	 * entries parsed to null are skipped, and a null or empty array leaves both fields as they
	 * were.
	 */
	private static void getAddressFromJSONArray(OrderDetail bean,
			JSONArray array, boolean isInvoice) {
		int length;
		ArrayList<AddressBean> list;
		AddressBean address;
		if (array != null && array.length() > 0) {
			length = array.length();
			list = new ArrayList<AddressBean>(length);
			for (int i = 0; i < length; i++) {
				address = AddressBean.getFromJSONObject(array.optJSONObject(i));
				if (address != null) {
					list.add(address);
				}
			}
			if (isInvoice) {
				bean.setInvoices(list);
			} else {
				bean.setReceives(list);
			}
		}

	}

}
