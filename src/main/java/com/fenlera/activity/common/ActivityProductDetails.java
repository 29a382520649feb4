/*
 * Shows one product's detail screen and lets the user pick its properties and add it to the cart.
 * The product id, category number and title come from the launching intent. A detail request is
 * sent through HttpHandler, and the handler's tag decides both which request load() sends and
 * which branch the callbacks take. doInBackground parses the reply and stores it, and
 * onPostExecute renders it through refreshView. Property choices are held on the ProductDetailBean
 * and mirrored by selected views built in rows. A CountDownTimer keeps the add-to-cart button
 * disabled before the sale starts and after it ends.
 */
package com.fenlera.activity.common;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.activity.account.ActivityLogin;
import com.fenlera.activity.trade.ActivityCars;
import com.fenlera.adapter.AdapterProductDetails;
import com.fenlera.bean.JSONBean;
import com.fenlera.bean.product.FirstProperty;
import com.fenlera.bean.product.ProductDetailBean;
import com.fenlera.bean.product.SecondProperty;
import com.fenlera.dao.Dao;
import com.fenlera.global.DialogUtils;
import com.fenlera.global.PreferencesTool;
import com.fenlera.global.WebViewUtils;
import com.fenlera.global.WebViewUtils.OnLoginListener;
import com.fenlera.http.HttpRequest;
import com.fenlera.http.IKey;
import com.fenlera.http.Paraser;
import com.fenlera.view.BigPictureViewer;
import com.fenlera.view.BigPictureViewer.OnViewerClosedListener;
import com.fenlera.view.MyScrollView;
import com.fenlera.view.MyWebView;
import com.lib.api.http.HttpHandler;
import com.lib.api.http.OnHttpCallbackListener;
import com.tool.ui.view.DotIndicatorView;
import com.tool.util.DeviceInfoUtils;
import com.tool.util.ToolUtils;
import com.tool.util.UIUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Map;

/**
 * The activity passes itself as the listener for clicks, gallery selection and taps, the
 * big-picture viewer closing, web-view login and HTTP callbacks, so each of those paths enters
 * through the methods below.
 */
public class ActivityProductDetails extends BaseLoadingActivity implements OnClickListener,OnViewerClosedListener, OnItemSelectedListener, OnItemClickListener, OnLoginListener,OnHttpCallbackListener{
    private           TextView                 price, originalPrice, product_name, productBasicInformation, title_center,tv_order_count,tv_rebate;
    private           ImageView                icon_left, bt_share, iv_direct_productdetail;
    private           AdapterProductDetails    adapter;
    private           BigPictureViewer         bigPictureViewer;
    private           Gallery                  gallery;
    private           LinearLayout             mDetailsLView;
    private           DotIndicatorView         dotIndicator;
    private           ProductDetailBean        product;
    private           TextView                 productEditorRecommend,productSpecialInformation;
    private           LinearLayout             fristPropertyLayout,secondPropertyLayout,table_size_entrance;
    private           TextView                 fristPropertyName,secondPropertyName,tv_countdowntimer;
    private           View                     secondLine;
    private           View                     layout_table_size,layoutSpecial,layoutEditorRecommend,secondPropertyRoot,layout_countdowntimer;
    private           int                      animationDuration;
    private           MyWebView                mProductWap;
    private           MyCount                  myCount;
    /**
     * Loaded once in onCreate; the two countdown strings are format patterns that receive the day,
     * hour, minute and second parts built in dealTime.
     */
    private           String                   TIME_COUNTDOWN_1,TIME_COUNTDOWN_2,ACTIVE_END;
    private           String                   DAY;
    /**
     * Copied from the parsed product in doInBackground and compared with each other; their
     * differences are passed to CountDownTimer as the number of milliseconds to count.
     */
    private           long                     sysTime,startTime,endTime;
    
    private           RelativeLayout           mPrictureView;
    private           MyScrollView             mScrollView;
    private           View                     mLayoutBody,mLayoutTitleView,mLayoutBottomView;
    private           TextView                 mAddCart;
    /**
     * Button text, background and colours captured in initView before anything disables the
     * button, so MyCount.onFinish can restore the enabled look once a pending sale opens.
     */
    private           CharSequence             mAddCartText;
    private           Drawable                 mAddCartBackground;
    private           ColorStateList           mAddCartTextColors;
    
    /**
     * Views that currently show a selection; onClick clears the old one before selecting the
     * clicked one, so at most one view per row group is marked through these fields.
     */
    private           View                     currentFirstPropertyView,currentSecondPropertyView;
    
    private           int                      height_1,height_2;
    private           int                      type,originalFromType;
    private           int                      count;
    private           String                   productId,sku,categoryNo,activeName;
    /**
     * Shown as a toast by checkAndAddProductCar when the count field reaches it; the check does
     * not stop the request.
     */
    private final int BUY_PRODUCTS_LIMIT_AMOUNT_ONE_TIME = 10;
    /**
     * Request tags: set on the handler before load() and read back as tage, so they pick both the
     * request and the result branch.
     */
    private final int TAG_GET_PRODUCT_DETAIL             = 1;
    private final int TAG_ADD_CART                       = 2;
    /**
     * Request codes for the login screen; onActivityResult uses them to continue the action that
     * needed a login.
     */
    private final int REQUEST_CODE_ADD_CART              = 10;
    private final int REQUEST_CODE_JUMP_CART             = 11;
    private final int RESULT_LOGIN_REGISTER                 = 100;

    /**
     * String tags set on each property view by createAndAddViewToLayout; the default branch of
     * onClick uses them to tell first-property views from second-property views.
     */
    public static final String TAG_FIRST_PROPERTY = "frist_property";
    public static final String TAG_SECOND_PROPERTY = "second_property";
    
    private HttpHandler handler;
    
    /**
     * Quantity sent with every add-to-cart request; it is public, static and mutable, so any class
     * can change it for all instances.
     */
    public static  int PRODUCT_COUNT =1;
    
    /**
     * URL loaded into the product web view when onActivityResult receives RESULT_LOGIN_REGISTER as
     * the request code.
     */
    private String callback;
    /**
     * Tag copied from the response bundle in doInBackground and read again in onPostExecute, which
     * does not look at the bundle's tag itself.
     */
    private int tage;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resources are read before any view exists because MyCount and the image viewer
        // animations use these values later.
        animationDuration = getResources().getInteger(R.integer.anim_duration);
        TIME_COUNTDOWN_1 = getString(R.string.tip_timer_countdown_1);
        TIME_COUNTDOWN_2 = getString(R.string.tip_timer_countdown_2);
        ACTIVE_END = getString(R.string.active_end);
        DAY = getString(R.string.day);
        
        boolean valide = true;
        Intent data = getIntent();

        // The intent's "data" extra is the product id; an empty or missing id finishes the
        // activity below.
        originalFromType = type;
        productId = data.getStringExtra("data");
        categoryNo = data.getStringExtra("categoryno");
        activeName=data.getStringExtra("active_title");

        // Runs only if product is already set and valid; otherwise the screen waits for the
        // request that onResume starts.
        if(product != null && product.isValide()){
        	refreshView();
        	categoryNo=product.getCategoryNumber();
        	
        }
        
        if(valide){
        	valide = !TextUtils.isEmpty(productId);
        }
        
        // initView and the handler are created only for a usable id, so later code that uses views
        // or handler depends on this branch having run.
        if(!valide){
            finish();
        }else{
            initView();
            // Created after initView because load() reads adapter sizes; the activity serves as
            // both context and callback target.
            handler = new HttpHandler(this, this);
            if(product != null && product.isValide()){
            	refreshView();
            	categoryNo=product.getCategoryNumber();
            }
        }

        // The analytics event is sent even when the activity finishes for lack of an id.
        MobclickAgent.onEvent(this, "Detail_Go");
        
    }

    protected void onResume() {
        // The detail request is repeated on each resume until a valid product arrives, for example
        // after a failed load; the tag is set first so load() takes the detail branch.
        if (product == null || !product.isValide()) {
            handler.setTage(TAG_GET_PRODUCT_DETAIL);
            startLoad();
            load();
        }
        // The cart badge is refreshed from the stored count on every resume, so changes made on
        // the cart screen show on return.
        refreshCarCount(Dao.getUserBuyInfo().getCartCount());
        super.onResume();
    }

    @Override
    protected boolean onBackKeyClicked() {
        // The back key goes through the static launch helper before the base class handles it.
        Fenlera.launchFenlera(this);
        return super.onBackKeyClicked();
    }

    private void initView() {
        setContentView(R.layout.activity_product_details);
        iv_direct_productdetail = (ImageView) findViewById(R.id.iv_product_detail_direct);
        // The guide image is shown only while the stored flag is false, and the flag is set as
        // soon as it is visible, so it appears on one screen opening.
        if (!PreferencesTool.getDirectProductDetailIsOpen(this)) {
            iv_direct_productdetail.setOnClickListener(this);
            iv_direct_productdetail.setImageResource(R.drawable.ic_product_detail_direct);
            iv_direct_productdetail.setVisibility(View.VISIBLE);
        }
        
        if(iv_direct_productdetail.getVisibility()==View.VISIBLE){
        	PreferencesTool.setDirectProductDetailIsOpen(this, true);
        }
        intiTitleView();
        mLayoutBody      = findViewById(R.id.layout_root);
        mScrollView      = (MyScrollView) mLayoutBody.findViewById(R.id.layout_product_body);
        // While a finger is down the scroll view tells its parents not to intercept, so inner
        // scrolling keeps the gesture; on ACTION_UP it releases that hold. Returning false leaves
        // normal handling to the scroll view.
        mScrollView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP){
					 	mScrollView.requestDisallowInterceptTouchEvent(false);	    
				}else{
					mScrollView.requestDisallowInterceptTouchEvent(true);
				}
				return false;
			}
		});
        mDetailsLView    = (LinearLayout) mScrollView.findViewById(R.id.layout_product_details);
        mPrictureView    = (RelativeLayout) mScrollView.findViewById(R.id.layout_product_picture);
        gallery = (Gallery) findViewById(R.id.gallery);
        // One adapter feeds the gallery and also acts as the image loader for the full-screen
        // viewer, and it is registered for lifecycle callbacks.
        adapter = new AdapterProductDetails(this, gallery);
        addLifeCycleMonitor(adapter);
        bigPictureViewer = (BigPictureViewer) findViewById(R.id.big_picture_viewer);
        bigPictureViewer.setOnViewweClosedListener(this);
        bigPictureViewer.setOnBindLoaderListener(adapter);
        gallery.setAdapter(adapter);
        
        gallery.setOnItemSelectedListener(this);
        gallery.setOnItemClickListener(this);
        
        // The params object is changed in place before layout, so the gallery takes the adapter's
        // largest image height without a setLayoutParams call.
        ViewGroup.LayoutParams params = gallery.getLayoutParams();
        params.height = adapter.getItemMaxImageHeigth();
        
        dotIndicator = (DotIndicatorView) findViewById(R.id.dot_indicator);
        layout_table_size = findViewById(R.id.layout_table_size);
        product_name = (TextView) findViewById(R.id.product_name);
        price = (TextView) findViewById(R.id.price);
        originalPrice = (TextView) findViewById(R.id.original_price);
        // Setting the strike-through flag on the paint crosses out every text later placed in the
        // original-price view.
        originalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG| Paint.ANTI_ALIAS_FLAG);
        tv_rebate =(TextView) findViewById(R.id.rebate);
        //倒计时界面
        layout_countdowntimer=findViewById(R.id.layout_countdowntimer) ;
        tv_countdowntimer=(TextView) findViewById(R.id.tv_countdowntimer) ;
        productBasicInformation = (TextView) findViewById(R.id.product_basic_information);
        layoutEditorRecommend =  findViewById(R.id.layout_editor_recommend);
        productEditorRecommend = (TextView)findViewById(R.id.product_editor_recommend);
        
        layoutSpecial = findViewById(R.id.layout_special_information);
        productSpecialInformation = (TextView) findViewById(R.id.product_special_information);
        
        LinearLayout v = (LinearLayout) findViewById(R.id.layout_table_size_color);  
        fristPropertyLayout = (LinearLayout) v.findViewById(R.id.layout_frist_properties);
        secondPropertyLayout=(LinearLayout) v.findViewById(R.id.layout_second_properties);
        fristPropertyName = (TextView) v.findViewById(R.id.frist_property_name);
        secondPropertyName = (TextView) v.findViewById(R.id.second_property_name);
        secondPropertyRoot = v.findViewById(R.id.layout_product_second_property);
        secondLine         = findViewById(R.id.second_line);
        table_size_entrance = (LinearLayout) findViewById(R.id.table_size_entrance);
        
        mLayoutBottomView = findViewById(R.id.bottom_view);
        tv_order_count = (TextView) mLayoutBottomView.findViewById(R.id.tv_order_count);
        mLayoutBottomView.findViewById(R.id.iv_order_cart).setOnClickListener(this);
        mAddCart          = (TextView) mLayoutBottomView.findViewById(R.id.add_product_to_cart);
        // Snapshot of the button's default look, taken before refreshView or the countdown can
        // replace it.
        mAddCartText       = mAddCart.getText();
        mAddCartBackground = mAddCart.getBackground();
        mAddCartTextColors = mAddCart.getTextColors();
        mAddCart.setOnClickListener(this);
        
        //ProductWapView
        mProductWap =(MyWebView) findViewById(R.id.product_detail_wap);
        // Registers the activity as listener for the product web view through the shared
        // WebViewUtils instance.
        WebViewUtils.getInstance().addWebViweClientListener(mProductWap, this, "");
	
    }
    
    private void intiTitleView(){
    	mLayoutTitleView = findViewById(R.id.title);
        icon_left   = (ImageView) mLayoutTitleView.findViewById(R.id.icon_left);
        icon_left.setImageResource(R.drawable.bt_back);
        icon_left.setOnClickListener(this);
        
        title_center = (TextView)mLayoutTitleView.findViewById(R.id.txt_center);
        title_center.setGravity(Gravity.CENTER);
        title_center.setTextColor(getResources().getColor(R.color.new_text_while));
        // A null, empty or single-space title extra falls back to the default product title; any
        // other value is shown as the title.
        if(TextUtils.isEmpty(activeName)){
        	title_center.setText(getString(R.string.title_product_detail));
        }else{
        	if(activeName.equals(" ")){
        		title_center.setText(getString(R.string.title_product_detail));
        	}else{
        		title_center.setText(activeName);
        	}
        }
        title_center.setEms(8);
        bt_share = (ImageView) mLayoutTitleView.findViewById(R.id.icon_right);
        bt_share.setImageResource(R.drawable.ic_share_list);
        bt_share.setVisibility(View.VISIBLE);
        bt_share.setOnClickListener(this);
    }
    
    
    @Override
    public void doInBackground(Message msg) {
        final Bundle data = msg.getData();
        if(data != null && data.containsKey("data")){
            tage = data.getInt("tage");
            String json = data.getString("data");
            switch (tage) {
                case TAG_GET_PRODUCT_DETAIL:
                    product = Paraser.parseProductDetails(json);
                    if(product.isValide()){
                    	if (!TextUtils.isEmpty(categoryNo))
                    		product.setCategoryNumber(categoryNo);
                    	
                        product.setId(productId);
                        final JSONBean bean = new JSONBean();
                        bean.id = productId;
                        bean.json = json;
                        Dao.getProductDao().insert(bean);
                        startTime=product.getStartTime();
                        endTime=product.getEndTime();
                        sysTime=product.getSysTime();
                        
                    }
                    break;
            }
        }
    }
    
    /**
     * Branches on the tage field set in doInBackground. A valid product ends the loading state and
     * renders the screen. An invalid one shows the server's message, or a default retry text when
     * the message is empty. An add-cart reply first closes the progress bar.
     */
    public void onPostExecute(Message msg) {
        Bundle data = msg.getData();
        if(data != null && data.containsKey("data")){
            switch (tage) {
                case TAG_GET_PRODUCT_DETAIL:
                    if(product.isValide()){
                    	 loadFinished();
                         refreshView();
                    	}
                    	else {
		    				String str = product.getMessage();
		    				if (TextUtils.isEmpty(str))
		    					str = getString(R.string.tip_load_failed_try_again);
		    				loadFailed(str);
                    	}
                    
                    break;
                case TAG_ADD_CART:
                    String json = data.getString("data");
                    Fenlera.cancelProgressbar();
                    // On success the local cart count grows by one, for example 2 becomes 3,
                    // without asking the server, and the badge and toast use that value.
                    if(Paraser.isSucceed(json)){
                        int count = Dao.getUserBuyInfo().getCartCount() + 1;
                        Dao.getUserBuyInfo().setCartCount(count);
                        refreshCarCount(count);
                        String tip = String.format(getString(R.string.tip_product_added_to_cart), product.getName());
                        UIUtils.displayToast(this, tip);
                    }else {
                        String str = Paraser.getMessage(json);
                        if (TextUtils.isEmpty(str))
                            str = getString(R.string.tip_addcart_failed);
        		        UIUtils.displayToast(this, str);
                    }
                	break;
            }
        }
    }
    /**
     * Renders the whole product in a fixed order: images and dot count, name, rebate, prices,
     * stock state, properties, size table, text info, countdown and web page. Because the
     * countdown runs after the stock check, it can replace the sold-out text with the not-started
     * or ended text.
     */
    protected void refreshView() {
        if(product.getImages() != null){
            adapter.updateDataSet(product.getImages());
            bigPictureViewer.setDataSet(product.getImages());
        }
        
        // The dot count follows the adapter, which keeps its old data when the product has no
        // image list.
        dotIndicator.setSize(adapter.getCount());
        product_name.setText(product.getName());
        if(product.getRebateNew()!=null){
        	tv_rebate.setText(product.getRebateNew());
        }
        refreshPrice();
        
        /*当库存不足是隐藏颜色尺寸*/
        if (product.getTotalCount() < 1) {
        	layout_table_size.setVisibility(View.GONE);
        	mAddCart.setText(R.string.sale_out);
        	mAddCart.setBackgroundResource(R.drawable.new_background_normal_button);
        	mAddCart.setEnabled(false);
        	mAddCart.setTextColor(getResources().getColor(R.color.new_text_normal));
        	layout_countdowntimer.setVisibility(View.GONE);
		}

        fristPropertyName.setText(product.getFirstPropName());
        refreshFristProperty();
        
        product.getSecondPropName();
        String str = product.getSecondPropName();
        // With no second property name, second property 0 is preselected and its row hidden.
        // addProductCar reads the sku from the selected second property, so this preselection lets
        // a one-level product reach the cart.
        if(TextUtils.isEmpty(str)){
            product.setSelectedSecondProperty(0);
            secondPropertyRoot.setVisibility(View.GONE);
            secondLine.setVisibility(View.GONE);
        }else{
            secondPropertyName.setText(str);
            // Fills the second row for the first first property before the user has chosen
            // anything.
            refreshSecondProperty(product.getFirstProperty(0));
        }
        
        // The size-table entry and its divider become visible and clickable only for products that
        // report sizes.
        if(product.isHasSize()){
            table_size_entrance.setVisibility(View.VISIBLE);
            findViewById(R.id.first_line).setVisibility(View.VISIBLE);
            table_size_entrance.setOnClickListener(this);
        }
        
        refreshProductBaseInfoDetails();
        refreshCountDownTimer();
        
        //商品详情
        if (!TextUtils.isEmpty(product.getInfourl())) {
        	mProductWap.loadUrl(product.getInfourl());
        	mProductWap.setVisibility(View.VISIBLE);
		}else {
			mProductWap.setVisibility(View.GONE);
		}
    }

    /**
     * 显示倒计时
     * 
     * */
    protected void refreshCountDownTimer(){
    	 /*
    	 若当前时间大于起始时间  倒计时到结束时间  
    	 若当前时间小于起始时间  倒计时到开始时间
    	 当超过结束时间  没有显示 */
    	if(startTime>sysTime){
    		mAddCart.setText(R.string.sale_unstart);
			mAddCart.setBackgroundResource(R.drawable.new_background_normal_button);
			mAddCart.setEnabled(false);
			mAddCart.setTextColor(getResources().getColor(R.color.new_text_normal));
    		if(myCount==null){
    			myCount=new MyCount(startTime - sysTime, 1000);
            	myCount.start();
    		}
    	}else if(endTime<sysTime){
    		mAddCart.setText(R.string.sale_active_end);
			mAddCart.setBackgroundResource(R.drawable.new_background_normal_button);
			mAddCart.setEnabled(false);
			mAddCart.setTextColor(getResources().getColor(R.color.new_text_normal));
    	}
    	else {
    		// During the sale the timer counts down to the end time, and dealTime picks the
    		// during-sale pattern.
    		if(myCount==null){
    			myCount=new MyCount(endTime - sysTime, 1000);
        		myCount.start();
    		}
    		
		}
    }
    
    protected void refreshProductBaseInfoDetails() {
    	findViewById(R.id.layout_product_basic).setVisibility(View.VISIBLE);
        // Joins the base info lines with newlines and drops the trailing one, so ["A","B"] becomes
        // "A\nB" and an empty list gives an empty text.
        String str = "";
        for (final String inf : product.getBaseInfos())
            str += inf + "\n";
        if(str.endsWith("\n"))
        	str = str.substring(0, str.lastIndexOf("\n"));
        productBasicInformation.setText(str);
        str = product.getBuyer();
        // An empty buyer text hides the editor block together with its divider; the special info
        // below follows the same rule with its own divider.
        if (TextUtils.isEmpty(str)) {
        	layoutEditorRecommend.setVisibility(View.GONE);
        	findViewById(R.id.four_line).setVisibility(View.GONE);
		}else{
			layoutEditorRecommend.setVisibility(View.VISIBLE);
			productEditorRecommend.setText(str);
		}
        
        str = product.getSpecialInfo();
        if(TextUtils.isEmpty(str)){
            layoutSpecial.setVisibility(View.GONE);
            findViewById(R.id.third_line).setVisibility(View.GONE);
        }else{
            layoutSpecial.setVisibility(View.VISIBLE);
            productSpecialInformation.setText(str);
        }
    }

    private void refreshPrice() {
        final String formatPrice = getString(R.string.common_list_price);
        // Both prices use one format, and the original price is made INVISIBLE, keeping its space,
        // when both formatted strings match. The local name price hides the TextView field inside
        // this method.
        String str = String.format(formatPrice, product.getPriceNow());
        price.setText(str);
        final String price = String.format(formatPrice, product.getPricePast());
        originalPrice.setText(price);
        originalPrice.setVisibility(price.equals(str) ? View.INVISIBLE : View.VISIBLE);
    }

    private void refreshCarCount(int count){

        // A count of zero or less hides the badge but keeps its space.
        if(count > 0){
            tv_order_count.setVisibility(View.VISIBLE);
            tv_order_count.setText(""+count);
        } else {
            tv_order_count.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Checks run in order: a first property must be selected, then a second property if the
     * product names one. Each failure scrolls to the selectors and shows a toast with the missing
     * property's name. A logged-out user is sent to login, and the add resumes in
     * onActivityResult.
     */
    protected void checkAndAddProductCar() {
        if(product.getSelectedFirstProperty() == null){
            String message = String.format(getString(R.string.error_must_be_choice_size_first), product.getFirstPropName());
            scrolltoCurrentPosition();
            UIUtils.displayToast(this, message);
            return;
        }

        if(!TextUtils.isEmpty(product.getSecondPropName()) && product.getSelectedSecondProperty() == null){
            String message = String.format(getString(R.string.error_must_be_choice_size_first), product.getSecondPropName());
            scrolltoCurrentPosition();
            UIUtils.displayToast(this, message);
            return;
        }


		if (count >= BUY_PRODUCTS_LIMIT_AMOUNT_ONE_TIME) {
			UIUtils.displayToast(this, R.string.tip_buy_product_max_limited);
		}
        
        if(Dao.getUser().isLogin()){
            Fenlera.showProgressbar(this, getString(R.string.data_require));
            addProductCar();
        }else {
            login(REQUEST_CODE_ADD_CART);
        }
    }
    
    // 滚动到详情与图片区域的下方
    public void scrolltoCurrentPosition(){
    	height_1		=mDetailsLView.getHeight();
    	height_2		=mPrictureView.getHeight();
     
    	mScrollView.smoothScrollTo(0, height_1+height_2);
    }

    /**
     * Precondition: a second property is selected, either by the user or by the automatic choice
     * in refreshView or refreshSecondProperty. Its sku is stored in a field because load() runs
     * the request afterwards and reads it there.
     */
    public void addProductCar() {
        handler.setTage(TAG_ADD_CART);
        SecondProperty sp = product.getSelectedSecondProperty();
        sku=sp.getSku();
        load();
    }
    
    protected void login(int requestCode){
        startActivityForResult(new Intent(this, ActivityLogin.class), requestCode);
    }
    
    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long arg3) {
        // Keeps the dot indicator on the same position as the gallery.
        dotIndicator.setCurrentPos(position);
    }
    
    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The viewer is made visible before the fade from 0.8 to 1 alpha starts, then jumps to the
        // tapped image.
        bigPictureViewer.setVisibility(View.VISIBLE);
        mShowBigPictureViewerAlphaAmimation.setDuration(animationDuration);
        bigPictureViewer.clearAnimation();
        bigPictureViewer.startAnimation(mShowBigPictureViewerAlphaAmimation);
        bigPictureViewer.setCurrentPosition(position);
    }
    
    /**
     * Shared animation objects; their duration is set before each start, and clearAnimation stops
     * any animation still running.
     */
    private AlphaAnimation   mShowBigPictureViewerAlphaAmimation = new AlphaAnimation(0.8f, 1);
    private AlphaAnimation   mHideBigPictureViewerAlphaAmimation = new AlphaAnimation(1, 0f);
    
    @Override
    public void onViewerClosed(int currentPosition) {
        bigPictureViewer.clearAnimation();
        mHideBigPictureViewerAlphaAmimation.setDuration(animationDuration);
        bigPictureViewer.startAnimation(mHideBigPictureViewerAlphaAmimation);
        gallery.setSelection(currentPosition);
        mLayoutBody.invalidate() ;
    }
    
    public void onClick(View v){
        Object tag;
        Object tagIndex;
        switch (v.getId()) {
        case R.id.table_size_entrance:
            try2ProductSizeTable();
            MobclickAgent.onEvent(this, "Detail_Size");
            break;
        case R.id.iv_product_detail_direct:
            // The guide image is hidden and its bitmap recycled, so it must not be shown again in
            // this activity.
            iv_direct_productdetail.setVisibility(View.GONE);
            ToolUtils.recycleBitmap(iv_direct_productdetail);
            break;
        case R.id.icon_left:
            Fenlera.launchFenlera(this);
            finish();
            break;
        case R.id.icon_right://分享
            // Sharing is available only once a valid product has loaded.
            if(product!=null && product.isValide()){
                // Share uses the brand and name as the title plus the first image when there is
                // one.
                DialogUtils.getInstance().showShareDialog(this, product.getBrand() + " " + product.getName(), (product.getImages() == null || product.getImages().isEmpty()) ? null : product.getImages().get(0).getKey(), product.getUrl());
                
                Fenlera.getLogAPI().recordLog("share_detail");
                MobclickAgent.onEvent(this, "Detail_FenXiang");
            }
            break;
        case R.id.iv_order_cart:
            // Opening the cart needs a login; otherwise login runs with REQUEST_CODE_JUMP_CART and
            // the cart opens after login succeeds.
            if (Dao.getUser().isLogin()) {
                final Intent i = new Intent(this, ActivityCars.class);
                startActivity(i);
                MobclickAgent.onEvent(this, "Detail_To_Bag");
            } else
                login(REQUEST_CODE_JUMP_CART);
            break;
        case R.id.add_product_to_cart:
            // Taps are ignored until a valid product with stock has loaded.
            if(product != null && product.isValide() && product.getTotalCount() > 0) {
                checkAndAddProductCar();
                MobclickAgent.onEvent(this, "Detail_Join_bag");
            }
            break;
        default:
            // Property views built by createAndAddViewToLayout carry a string tag and, under
            // key_tag_integer, their index in the property list; views missing either tag do
            // nothing here.
            tag      = v.getTag();
            tagIndex = v.getTag(R.string.key_tag_integer);
            if(tag != null && tagIndex != null){
                if(TAG_FIRST_PROPERTY.equals(tag)){
                    
                    // The previous first-property view is unselected and its name label hidden, so
                    // only the chosen option shows its name.
                    if(currentFirstPropertyView != null){
                        currentFirstPropertyView.setSelected(false);
                        currentFirstPropertyView.findViewById(R.id.property_name).setVisibility(View.GONE);
                    }
                    
                    v.setSelected(true);
                    currentFirstPropertyView = v;
                    currentFirstPropertyView.findViewById(R.id.property_name).setVisibility(View.VISIBLE);
                    
                    // The index tag was stored as an Integer; it is read back as text and parsed
                    // into the list index.
                    int firstPropertyIndex = Integer.parseInt(tagIndex.toString());
                    product.setSelectedFirstProperty(firstPropertyIndex);
                    
                    // For one-level products the only second property of the chosen first property
                    // is marked selected here, which gives addProductCar a sku to read.
                    if(TextUtils.isEmpty(product.getSecondPropName())){
                        SecondProperty secondProperty = product.getFirstProperties().get(firstPropertyIndex).getSecondProperties().get(0);
                        secondProperty.setSelected(true);
                    }
                    
                    // Redraws the second row for the newly chosen first property, because each
                    // first property has its own second list.
                    refreshSecondProperty(product.getSelectedFirstProperty());
                }else 
                if(TAG_SECOND_PROPERTY.equals(tag)){
                    if(currentSecondPropertyView != null){
                        currentSecondPropertyView.setSelected(false);
                    }
                    
                    v.setSelected(true);
                    currentSecondPropertyView = v;
                    
                    // The index is stored on the bean, and the row is redrawn from the bean, so
                    // the bean's isSelected values decide which views end up selected.
                    int secondPropertyIndex = Integer.parseInt(tagIndex.toString());
                    FirstProperty fp = product.getSelectedFirstProperty();
                    product.setSelectedSecondProperty(secondPropertyIndex);
                    refreshSecondProperty(fp);
                }
            }
            break;
        }
    }
    
    private void try2ProductSizeTable() {
        // Builds the size-table URL by filling the IKey pattern with the category, the productId
        // string resource and the app version, then opens it in ActivityWebView under the
        // size-table title with type 1.
        String url = String.format(IKey.SIZE_CONTRAST_API, product.getCategory(), getString(R.string.productId),DeviceInfoUtils.getVersionName(this));
        final Intent i = new Intent(this, ActivityWebView.class);
        i.putExtra("title", getString(R.string.size_table));
        i.putExtra("data", url);
        i.putExtra("type", 1);
        startActivity(i);
    }

    @Override
    public void load() {
        // Reads the handler's current tag, so callers must set the tag before calling load().
        int tag = handler.getTage();
        switch (tag) {
        case TAG_GET_PRODUCT_DETAIL:
            int thubnailw = getResources().getDimensionPixelSize(R.dimen.ui_product_frist_property_w);
            // The thumbnail height is width / 0.75, so a 60 px width gives 80 px.
            int thubnailh = (int) (thubnailw / 0.75f);
            HttpRequest.getProductDetails(handler, productId,categoryNo, originalFromType, adapter.getItemMaxImageWidth(), adapter.getItemMaxImageHeigth(), thubnailw, thubnailh);
            break;
        case TAG_ADD_CART:
            // Sends the product id, category number, the sku chosen in addProductCar and
            // PRODUCT_COUNT.
            HttpRequest.addProductCart(handler,45000,product.getId(),product.getCategoryNumber(),sku,PRODUCT_COUNT);
            break;
        }
    }
    
    private void loadUrl(String url) {
        WebViewUtils.getInstance().loadUrl(mProductWap, url);
    }

    /**
     * The layout's children are row containers, so its child count is compared with the number of
     * options. When they differ, for example 2 rows against 5 options, every row is removed and
     * rebuilt.
     */
    private void refreshFristProperty() {
        List<FirstProperty> fristProperties = product.getFirstProperties();
        if (fristProperties != null) {
            final int size = fristProperties.size();
            final int viewCount = fristPropertyLayout.getChildCount();
            if (viewCount != size)
                fristPropertyLayout.removeAllViews();
            
            if(fristPropertyLayout.getChildCount() < 1){
                createAndAddViewToLayout(fristPropertyLayout, TAG_FIRST_PROPERTY, size, R.layout.layout_product_frist_property_view, 
                        (int)this.getResources().getDimension(R.dimen.ui_65_dip), this.getResources().getDimensionPixelSize(R.dimen.ui_8_dip));
            }

            int parentViewCount = fristPropertyLayout.getChildCount();
            // index runs across rows while k runs within a row, so options fill the rows in order
            // and stop when either runs out.
            for (int i = 0, index = 0; index < size && i < parentViewCount; i++) {
                final LinearLayout root = (LinearLayout) fristPropertyLayout.getChildAt(i);
                int childViewCount = root.getChildCount();
                for (int k = 0; k < childViewCount && index < size; index++, k++) {
                    final FirstProperty fristproperty = fristProperties.get(index);
                    final View layout = root.getChildAt(k);
                    final TextView tv = (TextView) layout.findViewById(R.id.property_name);
                    tv.setText(fristproperty.getName());
                    // A single option is preselected and disabled so it cannot be toggled, and its
                    // name label is shown.
                    if(size == 1 && i == 0 && k == 0){
                        currentFirstPropertyView = layout;
                        currentFirstPropertyView.setSelected(true);
                        currentFirstPropertyView.setEnabled(false);
                        tv.setVisibility(View.VISIBLE);
                    }

                    ImageView imageView = (ImageView) layout.findViewById(R.id.property_image);
                    int width  = layout.getLayoutParams().width;
                    int heigth = imageView.getLayoutParams().height;
                    // The image URL is built for the item width and image height in the layout,
                    // then bound with the option's key.
                    Dao.buildImageURL(fristproperty, width, heigth);
                    bindImage(fristproperty.getKey(), fristproperty.getUrl(), imageView, null);
                }
            }
        }
    }

    public void refreshSecondProperty(FirstProperty fristProperty) {
        // Does nothing without a second property name, a first property or any second options.
        if (!TextUtils.isEmpty(product.getSecondPropName()) && fristProperty!= null) {
            List<SecondProperty> secondProperties = fristProperty.getSecondProperties();
            final int count = secondProperties.size();
            if (count < 1)
                return;

            // Every row is removed first, so childCount is 0 here and views for all count options
            // are created with a 60dp width and 10dp margin.
            secondPropertyLayout.removeAllViews();
            int childCount = secondPropertyLayout.getChildCount();
            if (childCount < count) {
                createAndAddViewToLayout(secondPropertyLayout, TAG_SECOND_PROPERTY,count - childCount, R.layout.layout_product_second_property_view, 
                        (int) getResources().getDimension(R.dimen.ui_60_dip), (int) getResources().getDimension(R.dimen.ui_10_dip));
            }else if (childCount > count){
                for (int i = count; i < childCount; i++)
                    secondPropertyLayout.removeViewAt(i);
            }
            
            childCount = secondPropertyLayout.getChildCount();
            for (int i = 0, index = 0; index < count && i < childCount; i++) {
                final ViewGroup root = (ViewGroup) secondPropertyLayout.getChildAt(i);
                int childViewCount = root.getChildCount();
                for(int k =0; k < childViewCount && index < count; index++, k++){
                    final View layout = root.getChildAt(k);
                    final SecondProperty secondProperty = secondProperties.get(index);
                    final TextView tv = (TextView) layout.findViewById(R.id.property_name);
                    tv.setText(secondProperty.getName());
                    // A single option is selected both on the bean and on its view.
                    if(count == 1 && i == 0 && k == 0){
                        secondProperty.setSelected(true);
                        currentSecondPropertyView = layout;
                        currentSecondPropertyView.setSelected(true);
                        tv.setTextColor(getResources().getColor(R.color.new_text_red));
                    }
                    // Each view's selection comes from the bean, and selected views get red text.
                    layout.setSelected(secondProperty.isSelected());
                    if(layout.isSelected())
                        tv.setTextColor(getResources().getColor(R.color.new_text_red));
                }
            }
        }
    }

    /**
     * Index variant: when the index is within the first-property list, it updates the existing
     * second-property views, adding or removing views as needed, with an 80dp width and 20dp
     * margin for new ones.
     */
    public void refreshSecondProperty(int fristPropertyIndex){
        if(!TextUtils.isEmpty(product.getSecondPropName())  && fristPropertyIndex >= 0 && fristPropertyIndex < product.getFirstProperties().size()){
            FirstProperty fristProperty = product.getFirstProperties().get(fristPropertyIndex); 
            List<SecondProperty> secondProperties = fristProperty.getSecondProperties();
            final int count = secondProperties.size();
            int childCount = secondPropertyLayout.getChildCount();
            if (childCount < count) {
                createAndAddViewToLayout(secondPropertyLayout, TAG_SECOND_PROPERTY, count - childCount, R.layout.layout_product_second_property_view, 
                        (int) getResources().getDimension(R.dimen.ui_80_dip), (int) getResources().getDimension(R.dimen.ui_20_dip));
            }
            else if(childCount > count){
                for (int i = count; i < childCount; i++)
                    secondPropertyLayout.removeViewAt(i);
            }

            for (int i = 0, index = 0; index < count && i < childCount; i++) {
                final ViewGroup root = (ViewGroup) secondPropertyLayout.getChildAt(i);
                int childViewCount = root.getChildCount();
                for(int k =0; k < childViewCount && index < count; index++, k++){
                    final View layout = root.getChildAt(k);
                    final SecondProperty secondProperty = secondProperties.get(index);
                    if(count == 1 && i == 0 && k == 0){
                        secondProperty.setSelected(true);
                        currentSecondPropertyView = layout;
                        currentSecondPropertyView.setSelected(true);
                    }
                    layout.setSelected(secondProperty.isSelected());
                    final TextView tv = (TextView) layout.findViewById(R.id.property_name);
                    tv.setText(secondProperty.getName());
                }
            }
        }
    }

	/**
	 * Lays out itemSize clickable item views in horizontal rows that fill the screen width minus
	 * three 10dp margins. Example: a 690 px width, a 130 px item and a 16 px margin give
	 * (690+16)/146 = 4 per row with 706%146 = 122 px left over, so each item grows by 122/4 = 30
	 * to 160 px; 5 items need 2 rows. If one item plus its margin is wider than the space,
	 * rowItemsCount is 0 and the division throws ArithmeticException.
	 */
	private int createAndAddViewToLayout(LinearLayout rootLayout, String tag,int itemSize, int layoutResId, int itemVieWith, int itemViewMargin) {
		final int layoutMagin = getResources().getDimensionPixelSize(R.dimen.ui_10_dip);
		final int viewWidth = getResources().getDisplayMetrics().widthPixels- layoutMagin * 3;
		final int margin = itemViewMargin;
		int itemWidth = itemVieWith;
		int itemWidthAndMargin = itemWidth + margin;
		int rowItemsCount = (viewWidth + margin) / itemWidthAndMargin;
		int leftViewWidth = (viewWidth + margin) % itemWidthAndMargin;
		itemWidth += leftViewWidth / rowItemsCount;
		int loop = itemSize / rowItemsCount;
		if (itemSize % rowItemsCount != 0)
			loop++;

		int k, itemIndex = 0;
		LinearLayout root;
		for (int i = 0; i < loop && itemIndex < itemSize; i++) {
			root = new LinearLayout(this);
			root.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					viewWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Every row except the last gets a bottom margin equal to the item spacing.
			if (i != loop - 1)
				params.setMargins(0, 0, 0, margin);
			else
				params.setMargins(0, 0, 0, 0);
			root.setLayoutParams(params);

			for (k = 0; k < rowItemsCount && itemIndex < itemSize; k++, itemIndex++) {
				View layout = LayoutInflater.from(this).inflate(layoutResId,
						null, false);
				LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
						itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
				layout.setLayoutParams(params1);
				// Margins are set after setLayoutParams, which still takes effect because the view
				// holds this same params object.
				params1.setMargins(0, 0, margin, 0);

				layout.setOnClickListener(this);
				layout.setTag(tag);
				// The item index runs across rows, so it matches the position in the property list
				// that onClick reads back.
				layout.setTag(R.string.key_tag_integer, itemIndex);
				root.addView(layout);
			}

			rootLayout.addView(root);
		}
		return itemWidth;
	}

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Switches only on the request code and checks the login state directly, so a cancelled
        // login does nothing.
        switch(requestCode){
        case REQUEST_CODE_ADD_CART:
            if(Dao.getUser().isLogin()){
                addProductCar();
            }
            break;
        case REQUEST_CODE_JUMP_CART:
            if (Dao.getUser().isLogin()) {
                startActivity(new Intent(this, ActivityCars.class));
            }
            break;
        case RESULT_LOGIN_REGISTER:
            loadUrl(callback);
            break;
            
        }
    }

    protected void onDestroy() {
    	//当倒计时时退出    保证单例myCount释放
    	if(myCount!=null){
    		myCount.cancel();
    	}
    	
        if (handler != null) {
            handler.onDestory();
        }
        Fenlera.launchFenlera(this);
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	final boolean b;
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		if (event.getAction() == KeyEvent.ACTION_DOWN) {
    			// A back press while the viewer is open closes the viewer and consumes the key
    			// instead of leaving the screen.
    			if(bigPictureViewer.getVisibility()==View.VISIBLE){
    				bigPictureViewer.setVisibility(View.GONE);
    				bigPictureViewer.clearAnimation();
    	    		bigPictureViewer.startAnimation(mHideBigPictureViewerAlphaAmimation);
    				b = true;
    			}else{
    				b=super.onKeyDown(keyCode, event);
    			}
    		}else {
    			b=super.onKeyDown(keyCode, event);
			}
    	}else {
    		b = super.onKeyDown(keyCode, event);
		}
    	return b;
    }

    @Override
    public boolean onLogin(String action, Map<String, String> params) {
        return false;
    }
    
    //倒计时
    class MyCount extends CountDownTimer {      
        public MyCount(long millisInFuture, long countDownInterval) {      
            super(millisInFuture, countDownInterval);      
        }      
        
        @Override      
        public void onFinish() {      
            // When the countdown to the start ends, the sale opens and the end countdown starts;
            // otherwise the text switches to the end message.
            if(startTime>sysTime){
                sysTime=startTime;
                myCount=null;
                // The button is re-enabled only if stock remains; a sold-out product keeps its
                // disabled look.
                if(product.getTotalCount() > 0){
                    mAddCart.setText(mAddCartText);
                    mAddCart.setBackgroundDrawable(mAddCartBackground);
                    mAddCart.setEnabled(true);
                    mAddCart.setTextColor(mAddCartTextColors);
                }
                refreshCountDownTimer();
            }else{
                tv_countdowntimer.setText(ACTIVE_END);
            }
        }      
        
        @Override      
        public void onTick(long millisUntilFinished) {      
        	// Whole seconds are passed on; the remaining milliseconds are dropped.
        	tv_countdowntimer.setText(dealTime(millisUntilFinished/1000));
        }      
        
      //剩余时间格式化
        public Spanned dealTime(long time){
        	// Splits seconds into days, hours, minutes and seconds. For example, 90061 gives 1
        	// day, 1 hour, 1 minute and 1 second, rendered as 1 plus the day text, "01:", "01" and
        	// "01". Days and hours become empty strings when zero, and minutes and seconds always
        	// have two digits.
        	String str1;
        	final long day    = time / (3600 * 24); 
    		final long hours  = time % (3600 * 24) / 3600 ;
    		final long minutes= time % (3600 * 24) % 3600 / 60;
    		final long second = time % (3600 * 24) % 3600 % 60;
    		
    		//天
    		final String dayStr=day>0?String.valueOf(day)+DAY: "";
    		//小时
    		final String hourStr= hours>0?timeStrFormat(String.valueOf(hours))+":":"";
    		//分钟  补上0
    		final String minuteStr= timeStrFormat(String.valueOf(minutes));
    		//秒
    		final String secondStr=timeStrFormat(String.valueOf(second));
    		
    		// Before the start the start pattern is used, otherwise the during-sale pattern; the
    		// result is parsed as HTML so the patterns can style parts of it.
    		if(startTime>sysTime){
    			str1=String.format(TIME_COUNTDOWN_2, dayStr,hourStr,minuteStr,secondStr);
    		}else{
    			str1=String.format(TIME_COUNTDOWN_1, dayStr,hourStr,minuteStr,secondStr);
    		}
    		
			Spanned str = Html.fromHtml(str1);
			
			return str;
        }
        
          //格式化为两位数字
      private String timeStrFormat(String timeStr){
      	// Pads a single digit with a leading zero, so "7" becomes "07"; longer strings are
      	// returned unchanged.
      	switch (timeStr.length()) {
      	//当只有一位数字时  前面补上0
      	case 1:
      		timeStr="0"+timeStr;
      		break;
      	default:
      		
      		break;
      	}
      	return timeStr;
      }
    }

}
