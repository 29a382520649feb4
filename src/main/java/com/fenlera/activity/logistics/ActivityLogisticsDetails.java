/*
 * Shows shipment tracking for one order, whose id comes from the intent extra "data". onCreate
 * sets mIsHtml5 to true, so initView builds a WebView that loads the order-logistics page. Login
 * or register requests intercepted from that page open the matching screen, and its callback URL
 * is reloaded when that screen returns. The native path, chosen when mIsHtml5 is false, builds its
 * own views and fetches on resume. The OnHttpCallbackListener callbacks then parse the JSON into
 * mDetails and mList and fill the title, package tabs, receiver and first package. Tapping a
 * package tab redraws the header, status list and tab colours for that index.
 */
package com.fenlera.activity.logistics;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlera.R;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.activity.account.ActivityLogin;
import com.fenlera.activity.account.ActivityRegister;
import com.fenlera.adapter.AdapterLogisticsDetail;
import com.fenlera.bean.logistics.LogisticsDetailBeans;
import com.fenlera.bean.logistics.LogisticsDetails;
import com.fenlera.bean.order.OrderProduct;
import com.fenlera.dao.Dao;
import com.fenlera.global.InterruptUrlUtils;
import com.fenlera.global.WebViewUtils;
import com.fenlera.http.HttpRequest;
import com.fenlera.http.Paraser;
import com.lib.api.bean.AddressBean;
import com.lib.api.http.HttpHandler;
import com.lib.api.http.OnHttpCallbackListener;

import java.util.List;
import java.util.Map;

public class ActivityLogisticsDetails extends BaseLoadingActivity implements OnHttpCallbackListener, View.OnClickListener, WebViewUtils.OnLoginListener
{
  private final String URL_TEST = "http://192.168.9.36:8080/mobileshop";
  
  private final String URL_ONLINE = "http://m.shop.example/";
  
  /**
   * Query path whose single %s takes the order id; for order id 123 the loaded URL is URL_ONLINE
   * followed by orderLogisticInfo?orderId=123.
   */
  private final String LOGISIICS_API = "orderLogisticInfo?orderId=%s";
  
  /**
   * Read from the intent extra "data" and used by both the HTML5 URL and the native request.
   */
  private String mOrderId;
  
  private ListView mListView;
  
  private View title;
  
  private View layout;
  
  private AdapterLogisticsDetail mAdapter;
  
  private TextView tv_center;
  
  private TextView tv_store;
  
  private ImageView iv_company;
  
  private ImageView iv_phone;
  
  private TextView tv_compangy;
  
  private TextView tv_tickNo;
  
  private TextView tv_company_phone;
  
  private TextView tv_name;
  
  private TextView tv_address;
  
  private TextView tv_receiver_phone;
  
  private ImageView mProductImage;
  
  private TextView mProductPrice;
  
  private HorizontalScrollView scrollView;
  
  private TextView order_number;
  
  private TextView order_time;
  
  private HorizontalScrollView scrollview_bag_number;
  
  private LinearLayout layout_product_image;
  
  private LinearLayout bg_layout;
  
  private TextView tv_bag;
  
  private HttpHandler mHandler;
  
  /**
   * Null until doInBackground parses a response; once set, onResume no longer reloads.
   */
  private LogisticsDetails mDetails;
  
  /**
   * One entry per package, assigned only when the parsed details are valid; indices match the
   * integer tags on the package tabs.
   */
  private List<LogisticsDetailBeans> mList;
  
  private ImageView empty_icon;
  
  private TextView empty_message;
  
  private TextView empty_message_1;
  
  private View empty_view_2;
  
  //========================h5=================================
  
  private boolean mIsHtml5;
  
  private String mUrl;
  
  private WebView mWebView;
  
  /**
   * Taken from an intercepted login or register request and reloaded when that screen returns with
   * request code 21.
   */
  private String mCallbackUrl;
  
  private String mCaller;
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Set before initView so that the WebView layout is the one built.
    mIsHtml5 = true;
    initView();
  }
  
  @Override
  protected void onResume()
  {
    // Loads only while nothing has been parsed and the native layout is active, so coming back to
    // the screen after a successful parse does not fetch again.
    if (mDetails == null && !mIsHtml5)
    {
      startLoad();
      load();
    }
    super.onResume();
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 21 is the request code onLogin uses for both login and register; the URL is reloaded
    // whatever the result code, and it is null if the intercepted request carried no callback
    // parameter.
    if (requestCode == 21)
    {
      WebViewUtils.getInstance().loadUrl(mWebView, mCallbackUrl);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  protected void onDestroy()
  {
    // The handler is created only in initNative, so on the HTML5 path it stays null.
    if (mHandler != null)
      mHandler.onDestory();
    if (mDetails != null)
      mDetails = null;
    super.onDestroy();
  }
  
  private void initHtml5()
  {
    setContentView(R.layout.activity_web_view);
    View layout = findViewById(R.id.title);
    layout.setVisibility(View.VISIBLE);
    ((TextView) layout.findViewById(R.id.tv_title_center)).setText(R.string.order_following);
    layout.findViewById(R.id.bt_title_left).setOnClickListener(this);
    mWebView = (WebView) findViewById(R.id.my_web_view);
    WebViewUtils.getInstance().addWebViweClientListener(mWebView, this, null, mCaller);
    findViewById(R.id.toolbar).setVisibility(View.GONE);
    String api = URL_ONLINE + LOGISIICS_API;
    // The order id fills the %s in LOGISIICS_API, giving the full page URL kept in mUrl.
    mUrl = String.format(api, mOrderId);
    WebViewUtils.getInstance().loadUrl(mWebView, mUrl);
  }
  
  private void initNative()
  {
    setContentView(R.layout.activity_logistics_details);
    mHandler = new HttpHandler(this, this);
    title = findViewById(R.id.title);
    title.findViewById(R.id.bt_title_left).setOnClickListener(this);
    tv_center = (TextView) title.findViewById(R.id.tv_title_center);
    tv_center.setText(R.string.order_following);
    tv_center.setGravity(Gravity.CENTER);
    order_number = (TextView) findViewById(R.id.order_number);
    order_time = (TextView) findViewById(R.id.order_time);
    intiHeaderView();
    mListView = (ListView) findViewById(R.id.list_view);
    // The header inflated by intiHeaderView is added here, before refreshBodyView calls
    // setAdapter, because a ListView takes header views added before its adapter is set.
    mListView.addHeaderView(layout);
    View empty_view_1 = findViewById(R.id.empty_view_1);
    ImageView empty_icon_1 = (ImageView) empty_view_1.findViewById(R.id.empty_icon);
    empty_icon_1.setImageResource(R.drawable.ic_logistics_empty);
    empty_message_1 = (TextView) empty_view_1.findViewById(R.id.txt_empty_message);
    empty_message_1.setText(getString(R.string.logistics_empty));
    empty_view_2 = findViewById(R.id.empty_view_2);
    empty_icon = (ImageView) empty_view_2.findViewById(R.id.empty_icon);
    empty_icon.setImageResource(R.drawable.ic_logistics_empty);
    empty_message = (TextView) empty_view_2.findViewById(R.id.txt_empty_message);
    empty_message.setText(getString(R.string.logistics_empty));
    // The adapter is attached later, in refreshBodyView, once data for a package is known.
    mAdapter = new AdapterLogisticsDetail(this);
  }
  
  private void initView()
  {
    mOrderId = getIntent().getStringExtra("data");
    if (mIsHtml5)
    {
      initHtml5();
    }
    else
    {
      initNative();
    }
  }
  
  @Override
  public void load()
  {
    // Dao.getUser() is dereferenced directly, so a logged-in user is assumed when this runs.
    HttpRequest.getLogisticsDetails(mHandler, Dao.getUser().getId(), mOrderId);
  }
  
  public void intiHeaderView()
  {
    // Inflated without a parent because it is attached as a list header rather than into the
    // activity layout.
    layout = LayoutInflater.from(this).inflate(R.layout.list_logistics_head, null);
    tv_store = (TextView) layout.findViewById(R.id.from_store);// **旗舰店
    iv_company = (ImageView) layout.findViewById(R.id.image_logistics);// 物流图片
    tv_compangy = (TextView) layout.findViewById(R.id.logistics_company);// 承运公司
    tv_tickNo = (TextView) layout.findViewById(R.id.logistics_ticketno);// 运单号码
    iv_phone = (ImageView) layout.findViewById(R.id.iv_phone);
    iv_phone.setOnClickListener(this);
    tv_company_phone = (TextView) layout.findViewById(R.id.phone);// 物流公司电话
    tv_name = (TextView) layout.findViewById(R.id.order_receiver_name);// 收货人名字
    tv_address = (TextView) layout.findViewById(R.id.order_receive_address);// 收货地址
    tv_receiver_phone = (TextView) layout.findViewById(R.id.order_receive_phone);// 收货人电话
    scrollView = (HorizontalScrollView) layout.findViewById(R.id.product_images);
    layout_product_image = (LinearLayout) scrollView.findViewById(R.id.layout_product_image);
  }
  
  public void refreshOrderTitleView()
  {
    order_number.setText(mDetails.getOrderId());
    order_time.setText(mDetails.getDate());
  }
  
  public void refreshBagNumberView()
  {
    // One tab per package, each tagged with its index so onClick can map a tap back to mList.
    // Labels count from 1, so index 0 shows the logistic_bag text followed by 1. Only the first
    // tab starts red, matching refreshheaderView(0) in onPostExecute.
    int size = mDetails.getmList().size();
    scrollview_bag_number = (HorizontalScrollView) findViewById(R.id.scrollview_bag_number);
    bg_layout = (LinearLayout) scrollview_bag_number.findViewById(R.id.layout_bag_number);
    for (int i = 0; i < size; i++)
    {
      View layout = LayoutInflater.from(this).inflate(R.layout.layout_bg_number, scrollview_bag_number, false);
      tv_bag = (TextView) layout.findViewById(R.id.tv_bag);
      layout.setTag(R.string.key_tag_integer, i);
      layout.setOnClickListener(this);
      if (i == 0)
      {
        tv_bag.setTextColor(getResources().getColor(R.color.new_text_red));
      }
      tv_bag.setText(getString(R.string.logistic_bag) + (i + 1));
      bg_layout.addView(layout);
    }
  }
  
  public void refreshReceiverView()
  {
    tv_name.setText(mDetails.getmAddressBean().getName());// 收货人名字
    StringBuffer buff = new StringBuffer();
    AddressBean mBean = mDetails.getmAddressBean();
    // Province, city, area and town are joined with no separator into one address line.
    String str = buff.append(mBean.getProvinceName()).append(mBean.getCityName()).append(mBean.getAreaName()).append(mBean.getTownName()).toString();
    tv_address.setText(str);// 收货地址
    tv_receiver_phone.setText(mBean.getPhone());// 收货人电话
  }
  
  public void refreshheaderView(int i)
  {
    // mList must be non-null and i in range; the check only covers a null entry.
    LogisticsDetailBeans mBeans = mList.get(i);
    if (mBeans != null)
    {
      tv_compangy.setText(mBeans.getExpress());
      tv_tickNo.setText(mBeans.getTicketNo());
      tv_company_phone.setText(mBeans.getPhone());
      tv_store.setText(mBeans.getStore());
      bindImage(mBeans.getKey(), mBeans.getLogo(), iv_company, null);
      List<OrderProduct> mProducts = mBeans.getmProducts();
      // Clearing first makes a package switch replace the thumbnails instead of adding to them.
      layout_product_image.removeAllViews();
      for (int j = 0; j < mProducts.size(); j++)
      {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.logistics_product_details, scrollView, false);
        OrderProduct product = mProducts.get(j);
        mProductImage = (ImageView) layout.findViewById(R.id.product_image);
        mProductPrice = (TextView) layout.findViewById(R.id.product_price);
        bindImage(product.getKey(), product.getUrl(), mProductImage, null);
        // The cart_list_price format takes the price first, then the count.
        String str = String.format(getString(R.string.cart_list_price), product.getPrice(), product.getCount());
        mProductPrice.setText(str);
        layout_product_image.addView(layout);
      }
    }
  }
  
  public void refreshBodyView(int i)
  {
    mAdapter.setDataSet(mList.get(i).getmStatus());
    // Setting the adapter again on each switch shows the chosen package's status entries.
    mListView.setAdapter(mAdapter);
  }
  
  @Override
  public void doInBackground(Message msg)
  {
    // Parses the body stored under "data". A reply without that key leaves mDetails unchanged.
    // mDetails is kept even when invalid, so onPostExecute can pass its message to loadFailed.
    Bundle data = msg.getData();
    if (data != null && data.containsKey("data"))
    {
      String json = data.getString("data");
      mDetails = Paraser.parseLogisticsDetails(json);
      if (mDetails.isVailde())
      {
        mList = mDetails.getmList();
      }
    }
  }
  
  @Override
  public void onPostExecute(Message msg)
  {
    // Valid details fill the views in order: order title, package tabs, receiver, then package 0.
    if (mDetails != null && mDetails.isVailde())
    {
      loadFinished();
      refreshOrderTitleView();// 初始化orderTitleView
      refreshBagNumberView();// 刷新包裹bg_layout
      refreshReceiverView();// 刷新用户信息
      // **旗舰店，物流，运单号
      refreshheaderView(0);
      if (mList != null)
      {
        refreshBodyView(0);
      }
      else
      {
        empty_view_2.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      // With no parsed details the failure message passed is null.
      loadFailed(mDetails != null ? mDetails.getMsg() : null);
    }
  }
  
  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.bt_title_left:
        finish();
        break;
      case R.id.iv_phone:
        Intent mIntent = new Intent();
        mIntent.setAction(Intent.ACTION_DIAL);
        // ACTION_DIAL opens the dialer with the carrier number shown in the header; the user still
        // has to place the call.
        mIntent.setData(Uri.parse("tel:" + tv_company_phone.getText().toString()));
        startActivity(mIntent);
      break;
      default:
        // Any other clicked view is treated as a package tab; views without the integer tag are
        // ignored.
        Object tagIndex = v.getTag(R.string.key_tag_integer);
        if (tagIndex != null)
        {
          // The tag holds the tab index; tapping the third tab gives 2, and header, status list
          // and tab colours are redrawn for package 2.
          int i = Integer.parseInt(tagIndex.toString());
          View view = bg_layout.getChildAt(i);
          refreshheaderView(i);
          refreshBodyView(i);
          refreshGroup(i);
        }
      break;
    }
  }
  
  public void refreshGroup(int i)
  {
    for (int j = 0; j < bg_layout.getChildCount(); j++)
    {
      View view = bg_layout.getChildAt(j);
      TextView bag = (TextView) view.findViewById(R.id.tv_bag);
      // Only the selected tab is red; every other tab is reset to black.
      int color = j == i ? getResources().getColor(R.color.new_text_red) : getResources().getColor(R.color.new_text_black);
      bag.setTextColor(color);
    }
  }
  
  @Override
  public boolean onLogin(String action, Map<String, String> params)
  {
    // Returns true after starting the login or register screen and saving its callback URL. Any
    // other action clears the saved URL and returns false.
    if (InterruptUrlUtils.ACTION_LOGIN.equals(action))
    {
      startActivityForResult(new Intent(this, ActivityLogin.class), 21);
      mCallbackUrl = params.get(InterruptUrlUtils.KEY_CALLBACK);
      return true;
    }
    else if (InterruptUrlUtils.ACTION_REGISTER.equals(action))
    {
      startActivityForResult(new Intent(this, ActivityRegister.class), 21);
      mCallbackUrl = params.get(InterruptUrlUtils.KEY_CALLBACK);
      return true;
    }
    mCallbackUrl = null;
    return false;
  }
}
