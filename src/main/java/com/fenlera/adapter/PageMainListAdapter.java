/*
 * Binds a mixed list of activity beans to three kinds of row: a top carousel of topic items,
 * activity cards, and a "show more" row. getItemViewType picks the kind from isTopic and isClick,
 * and getView reuses the holder object stored in each view's tag. Card binding sizes the image to
 * a fixed aspect ratio, picks a countdown or sale-reminder badge from the adjusted current time,
 * and loads images through the shared ImageLoader. Clicks go through shared listeners that read
 * the row position back from the view id set at bind time, then route through itemActionForword or
 * the owner set by setFromCtx. The carousel's selected page lives in gallery_index, and
 * updateCollection marks an item collected and starts LocalPushService.
 */
package com.fenlera.adapter;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.ActivityMain;
import com.fenlera.activity.BaseFragmentActivity;
import com.fenlera.activity.account.ActivityLogin;
import com.fenlera.activity.common.ActivityProductLists;
import com.fenlera.activity.common.ActivityWebView;
import com.fenlera.bean.ActListItemBean;
import com.fenlera.dao.Dao;
import com.fenlera.fragment.PageMainListFragment;
import com.fenlera.global.GlobalUtils;
import com.fenlera.global.PreferencesTool;
import com.fenlera.service.LocalPushService;
import com.lib.api.bean.ImageBean;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tool.adapter.ImageLoadAdapter;
import com.tool.load.cache.Extra;
import com.tool.ui.view.DotIndicatorView;
import com.tool.ui.view.SlowFlipGallery;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;

/**
 * The generic arguments fix the item type to ActListItemBean and the extra image data to Extra,
 * which bindImage receives and ignores.
 */
public class PageMainListAdapter extends ImageLoadAdapter<ActListItemBean, Extra> {

    private BaseFragmentActivity context;
    private LayoutInflater inflater;
    /**
     * Owner that handles collect requests: only a PageMainListFragment or an ActivityMain is acted
     * on, so any other value, including null before setFromCtx is called, makes a logged-in
     * collect click do nothing.
     */
    private Object fromCtx;
    /**
     * ListView uses view types to index its recycled-view pools, so these must stay in the range 0
     * to ITEM_TYPE_COUNT - 1.
     */
    private final int TYPE_GALLERY = 0, TYPE_CONTENT = 1, TYPE_CLICK = 2;
    /**
     * getViewTypeCount returns this, so any type added after TYPE_CLICK must be counted here too.
     */
    private final int ITEM_TYPE_COUNT = TYPE_CLICK + 1;//3

    public void setFromCtx(Object obj) {
        fromCtx = obj;
    }

    public PageMainListAdapter(BaseFragmentActivity context) {
        // Passes the image cache directory and the placeholder colours to the base adapter, which
        // bindImage bypasses.
        super(context, Dao.getImageCacheDir(), true,
                R.color.bg_null, R.color.bg_null);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GalleryItem galleryItem = null;
        ContentItem contentItem = null;
        ClickItem clickItem = null;
        // Because getViewTypeCount reports all three types, a recycled convertView always comes
        // from the same type, so the tag cast below matches its holder.
        int type = getItemViewType(position);
        if (convertView != null) {
            switch (type) {
                case TYPE_GALLERY:
                    galleryItem = (GalleryItem) convertView.getTag();
                    break;
                case TYPE_CONTENT:
                    contentItem = (ContentItem) convertView.getTag();
                    break;
                // The default branch covers TYPE_CLICK.
                default:
                    clickItem = (ClickItem) convertView.getTag();
                    break;
            }
        } else {
            switch (type) {
                case TYPE_GALLERY:
                    convertView = inflater.inflate(
                            R.layout.page_main_gallery_item, null);
                    galleryItem = new GalleryItem();
                    galleryItem.gallery = (SlowFlipGallery) convertView
                            .findViewById(R.id.topics);
                    // Each inflated carousel row gets its own adapter, registered with the
                    // activity so it receives lifecycle callbacks.
                    galleryItem.adapter = new PageMainGalleryAdapter(context);
                    context.addLifeCycleMonitor(galleryItem.adapter);
                    galleryItem.gallery.setAdapter(galleryItem.adapter);
                    galleryItem.gallery
                            .setOnItemSelectedListener(gallerySelectedListener);
                    galleryItem.gallery
                            .setOnItemClickListener(galleryItemClickListener);
                    galleryItem.indicatorView = (DotIndicatorView) convertView
                            .findViewById(R.id.topics_count);
                    convertView.setTag(galleryItem);
                    break;
                case TYPE_CONTENT:
                    convertView = inflater.inflate(R.layout.page_main_list_item, null);
                    contentItem = new ContentItem();
                    contentItem.act_style = (LinearLayout) convertView.findViewById(R.id.act_style);//背景
                    contentItem.on_img_name_layout = (LinearLayout) convertView.findViewById(R.id.on_img_name_layout);//LOGO背景
                    contentItem.on_img_des_bg = (LinearLayout) convertView.findViewById(R.id.on_img_des_bg);//收藏图片时间剩余
                    contentItem.bottom_margin = (LinearLayout) convertView.findViewById(R.id.bottom_margin);//底部边距背景
                    contentItem.style_icon = (ImageView) convertView.findViewById(R.id.style_icon);//背景图标
                    contentItem.content_img = (ImageView) convertView.findViewById(R.id.content_img);//活动图片
                    ViewGroup.LayoutParams lp = contentItem.content_img.getLayoutParams();
                    // The cast requires the adapter's activity to be an ActivityMain whenever a
                    // card row is inflated.
                    int listViewWidth = GlobalUtils.getDisplayMetrics((ActivityMain) context)[0];
                    listViewWidth = listViewWidth - GlobalUtils.dip2px(context, 20);
                    // Keeps a 680:424 image ratio at the screen width minus 20dp; for example,
                    // 1080px at density 3 gives 1080 - 60 = 1020 and 1020 * 424 / 680 = 636px, and
                    // integer division truncates.
                    lp.height = (listViewWidth * 424 / 680);//保持图片的比例
                    contentItem.logo_img = (ImageView) convertView.findViewById(R.id.logo_img);//LOGO图片logo_img
                    ViewGroup.LayoutParams lp2 = contentItem.logo_img.getLayoutParams();
                    // The logo gets a fixed 80 x 38 dp box, whatever size the image is.
                    lp2.width = GlobalUtils.dip2px(context, 80);
                    lp2.height = GlobalUtils.dip2px(context, 38);
                    contentItem.on_img_des_icon = (ImageView) convertView.findViewById(R.id.on_img_des_icon);//图片时间剩余图标
                    contentItem.style_text = (TextView) convertView.findViewById(R.id.style_text);//背景文字
                    contentItem.on_img_name = (TextView) convertView.findViewById(R.id.on_img_name);//活动图片LOGO图片文字
                    contentItem.on_img_des_txt = (TextView) convertView.findViewById(R.id.on_img_des_txt);//活动图片时间剩余文字
                    contentItem.content_name = (TextView) convertView.findViewById(R.id.content_name);//活动名字
                    contentItem.content_des_txt = (TextView) convertView.findViewById(R.id.content_des_txt);//活动时间
                    // These listeners are shared by all cards; they find the bean through the view
                    // ids assigned during binding, not through the holder.
                    convertView.setTag(contentItem);
                    //事件响应
                    convertView.setOnClickListener(contentClickListener);
                    //活动收藏图片时间响应
                    contentItem.on_img_des_bg.setOnClickListener(collectClickListener);
                    break;
                default:
                    convertView = inflater.inflate(
                            R.layout.page_main_click_item, null);
                    clickItem = new ClickItem();
                    convertView.setTag(clickItem);
                    
                    // A new listener is made for each inflated "show more" row; it logs an
                    // analytics event and asks ActivityMain to show the next part of the list.
                    convertView.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View v) {
                            MobclickAgent.onEvent(getContext(), "Home_FaXianGengDuo");
                            ((ActivityMain)context).listActionShowNext();
                        }
                    });
                    break;
            }
        }
        if (type == TYPE_GALLERY) {
            // Resets the shared page index if the topic list has shrunk; for example, index 4 with
            // 3 topics goes back to 0.
            if (gallery_index >= getItem(position).getTopic().size()) {
                gallery_index = 0;
            }
            galleryItem.indicatorView.setSize(getItem(position).getTopic()
                    .size());
            galleryItem.indicatorView.setCurrentPos(gallery_index);
            galleryItem.adapter.updateDataSet(getItem(position).getTopic());
            // Passing touches to the parent is enabled only when the carousel holds exactly one
            // topic.
            galleryItem.gallery
                    .setAllowDispatchTouchEventToParent(getItem(position)
                            .getTopic().size() == 1);
            // Restores the page held in the shared index, so scrolling the list away and back
            // keeps the carousel on the same topic.
            galleryItem.gallery.setSelection(gallery_index);
        }
        if (TYPE_CONTENT == type) {
            // The group header strip shows only for beans flagged as a group.
            boolean showStyle = getItem(position).isGroup();
            contentItem.act_style.setVisibility(showStyle ? View.VISIBLE : View.GONE);
            if (showStyle) {
                contentItem.style_icon.setBackgroundResource(getItem(position).getGroupImgId());
                contentItem.style_text.setText(getItem(position).getGroupTxt());
            }
            contentItem.content_name.setText(getItem(position).getActivityname());
            // The date line joins T0, T1 and T2 with no separators.
            contentItem.content_des_txt.setText(new StringBuilder(String.valueOf(getItem(position).getT0()))
                                                        .append(getItem(position).getT1())
                                                        .append(getItem(position).getT2())
                                                    .toString());
            // Visibilities are reset on every bind so a recycled row doesn't keep the previous
            // bean's state; they are shown again only when sales info is present.
            contentItem.on_img_name_layout.setVisibility(View.INVISIBLE);//图片内容
            convertView.findViewById(R.id.on_img_line).setVisibility(View.INVISIBLE);//分割线
            String onImgTxt = getItem(position).getSalesinfo();
            if (onImgTxt != null
                    && !"".equalsIgnoreCase(onImgTxt)) {
                contentItem.on_img_name.setText(onImgTxt);
                contentItem.on_img_name_layout.setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.on_img_line).setVisibility(View.VISIBLE);
            }
            //活动图片时间剩余布局
            contentItem.on_img_des_bg.setClickable(false);
            contentItem.on_img_des_bg.setId(position);
            contentItem.on_img_des_bg.setVisibility(View.INVISIBLE);
            //当前时间戳
            long cur_time = (System.currentTimeMillis() + PreferencesTool.getDifferenceTime(context));
            //活动开始时间戳
            long start_time = Long.valueOf(getItem(position).getStarttime());
            //活动结束时间戳
            long stop_time = Long.valueOf(getItem(position).getEndtime());
            // Three cases follow: started and ended shows the over text; started but not ended
            // shows the remaining time, e.g. stop_time - cur_time = 3600000 passed to
            // getRemainingTime; not yet started shows the sale reminder.
            if (cur_time >= start_time) {
                contentItem.on_img_des_bg.setBackgroundResource(R.drawable.on_img_des_bg);
                //图片标题时间
                contentItem.on_img_des_icon.setBackgroundResource(R.drawable.item_time_icon);
                //当前时间大于结束时间
                if (cur_time >= stop_time) {
                    contentItem.on_img_des_txt.setText(R.string.act_is_over);//活动已结束
                } else {
                    String txt = GlobalUtils.getRemainingTime(context, (stop_time - cur_time));
                    contentItem.on_img_des_txt.setText(new StringBuilder(context.getString(
                                            R.string.sheng)).append(txt)
                                            .toString());
                }
            } else {
                // An iscollect of "0" means not collected, and only then is the reminder badge
                // clickable.
                if ("0".equalsIgnoreCase(getItem(position).getIscollect())) {
                    //可以被收藏
                    contentItem.on_img_des_bg.setClickable(true);
                    //未被收藏
                    contentItem.on_img_des_bg.setBackgroundResource(R.drawable.sale_reminder_uncollected);
                } else {
                    //已被收藏
                    contentItem.on_img_des_bg.setBackgroundResource(R.drawable.sale_reminder_collected);
                }
                contentItem.on_img_des_icon.setBackgroundResource(R.drawable.sale_reminder_icon);
                contentItem.on_img_des_txt.setText(R.string.sale_remind);//启售提醒
            }
            // The badge is shown only for type "0" beans; for other types the divider is hidden as
            // well.
            if ("0".equalsIgnoreCase(getItem(position).getType())) {
                contentItem.on_img_des_bg.setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.on_img_line).setVisibility(View.INVISIBLE);//分割线
            }
            // The cache key is the URL-encoded picture URL; the + "" makes a null URL encode as
            // the text "null" instead of failing.
            ImageBean imgBean = new ImageBean();
            imgBean.setUrl(getItem(position).getPic());
            imgBean.setKey(URLEncoder.encode(getItem(position).getPic() + ""));
            // The URL is passed through Dao.buildImageURL with a 720 x 1280 target before the
            // image is loaded.
            Dao.buildImageURL(imgBean, 720, 1280);
            bindImage(imgBean.getKey(), imgBean.getUrl(), contentItem.content_img, null);
            // The logo view is removed from the layout when there is no brand picture, so no stale
            // logo remains from a recycled row.
            if (TextUtils.isEmpty(getItem(position).getBrandpic())) {
                contentItem.logo_img.setVisibility(View.GONE);
            } else {
                contentItem.logo_img.setVisibility(View.VISIBLE);
                ImageBean imgBean2 = new ImageBean();
                imgBean2.setUrl(getItem(position).getBrandpic());
                imgBean2.setKey(URLEncoder.encode(getItem(position).getBrandpic() + ""));
                bindImage(imgBean2.getKey(), imgBean2.getUrl(), contentItem.logo_img, null);
            }
            // The extra bottom margin is shown only on the last row of the list.
            boolean isLast = (position == getCount() - 1);
            contentItem.bottom_margin.setVisibility(isLast ? View.VISIBLE : View.GONE);
            // The row id carries the position that contentClickListener reads back.
            convertView.setId(position);
        }
        return convertView;
    }

    @Override
    protected void bindImage(String key, String url, ImageView image,
            Extra extra) {
        // Ignores key and extra and hands only the URL to the Universal Image Loader singleton,
        // which handles caching and display.
        ImageLoader.getInstance().displayImage(url, image);
    }

    @Override
    public int getItemViewType(int position) {
        // isTopic is checked first, so a bean flagged as both a topic and a click row is shown as
        // the carousel.
        return getItem(position).isTopic() ? TYPE_GALLERY
        : (getItem(position).isClick() ? TYPE_CLICK : TYPE_CONTENT);
    }

    @Override
    public int getViewTypeCount() {
        return ITEM_TYPE_COUNT;
    }

    private class GalleryItem {

        SlowFlipGallery gallery;
        PageMainGalleryAdapter adapter;
        DotIndicatorView indicatorView;
    }

    private class ContentItem {
        LinearLayout act_style,on_img_name_layout,on_img_des_bg;
        LinearLayout bottom_margin;
        ImageView style_icon;
        ImageView logo_img;
        ImageView content_img;
        ImageView on_img_des_icon;
        TextView style_text;
        TextView content_name,content_des_txt;
        TextView on_img_name,on_img_des_txt;
    }

    private class ClickItem {

    }

    /**
     * One index is shared by every carousel row; the select listener changes it and getView reads
     * it.
     */
    private int gallery_index = 0;

    AdapterView.OnItemSelectedListener gallerySelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                long id) {
            // Notifies only when the page actually changes, so selecting the current page again
            // causes no rebind.
            if (gallery_index != position) {
                gallery_index = position;
                notifyDataSetChanged();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    AdapterView.OnItemClickListener galleryItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            MobclickAgent.onEvent(getContext(), "Home_Lunbo");
            // Topics are read from item 0, so this requires the carousel bean to be the first item
            // in the list.
            ActListItemBean bean = getItem(0).getTopic().get(position);
            itemActionForword(bean);
        }
    };
    /*活动点击*/
    View.OnClickListener contentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MobclickAgent.onEvent(getContext(), "Home_HuoDong");
            // The view id is the position assigned when the card was bound.
            ActListItemBean bean = getItem(v.getId());
            itemActionForword(bean);
        }
    };
    /*活动收藏*/
    View.OnClickListener collectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A user who is not logged in is sent to the login screen with a toast, and nothing is
            // collected.
            if (!Dao.getUser().isLogin()) {
                context.startActivity(new Intent(context, ActivityLogin.class));
                GlobalUtils.showToast(context, R.string.need_login);
            } else {
                // The badge's id holds the row position set during binding; the owner receives
                // both the position and the bean.
                int pos = v.getId();
                ActListItemBean itemBean = getItem(pos);
                if (fromCtx instanceof PageMainListFragment) {
                    ((PageMainListFragment) fromCtx).itemCollect(pos, itemBean);
                } else if (fromCtx instanceof ActivityMain) {
                    ((ActivityMain) fromCtx).itemCollect(pos, itemBean);
                }
            }
        }
    };

    private void itemActionForword(ActListItemBean bean) {
        // A null bean or a null type does nothing.
        if (bean == null || bean.getType() == null) {
            return;
        }
        // The numeric type selects the target; values other than 0 to 3 fall through to default
        // and do nothing.
        switch (Integer.valueOf(bean.getType())) {
            case 0://商品列表
                //商品页
                Intent intent_1 = new Intent(context, ActivityProductLists.class);
                intent_1.putExtra("title", bean.getActivityname());
                // The product list receives the activity id as "data", along with the title,
                // picture and brand name.
                intent_1.putExtra("data", bean.getActivityid());
                intent_1.putExtra("image", bean.getPic());
                intent_1.putExtra("active_brandname", bean.getBrandcnname());
                context.startActivity(intent_1);
                break;
            case 1://h5页面
                Intent intent_2 = new Intent(context, ActivityWebView.class);
                intent_2.putExtra("title", bean.getActivityname());
                intent_2.putExtra("data", bean.getUrl());
                context.startActivity(intent_2);
                break;
            // Channel and "other" targets are handled inside ActivityMain, so the context must be
            // that activity.
            case 2://频道活动
                ((ActivityMain)context).showChannelActs(bean.getChannelid());
                break;
            case 3://其他
                ((ActivityMain)context).gotoShangPin();
                break;
            default:
                break;
        }
    }
    
    /**
     * -1 means no item, and nothing changes; otherwise the bean is marked "1" (collected) and
     * removed from the cancel list before the redraw, so the row shows the collected badge, then
     * LocalPushService is started with type 1 and the bean.
     */
    public void updateCollection(int position){
        if(-1!=position){
            getItem(position).setIscollect("1");
            //从取消列表中去掉该活动id
            Fenlera.delCancelIdFromList(getItem(position).getActivityid());
            notifyDataSetChanged();
            Intent intent = new Intent(context,LocalPushService.class);
            intent.putExtra("type", 1);
            intent.putExtra("bean", getItem(position));
            context.startService(intent);
        }
    }
}
