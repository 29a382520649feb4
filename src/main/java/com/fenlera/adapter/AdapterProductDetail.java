/*
 * Shows one product image per row at full screen width with a 4:3 height, plus a property layout
 * sized to the screen height minus the status bar. The constructor computes these sizes once and
 * requires the context to be an Activity. getView applies them to new row views, keeps the
 * ImageView as the row tag, builds each image URL for that size and loads it through ImageLoader.
 */
package com.fenlera.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.fenlera.R;
import com.fenlera.dao.Dao;
import com.lib.api.bean.ImageBean;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tool.Log;
import com.tool.adapter.ImageLoadAdapter;
import com.tool.load.cache.Extra;
import com.tool.util.DeviceInfoUtils;

public class AdapterProductDetail extends ImageLoadAdapter<ImageBean, Extra> {


    private int max_w;
    private int max_h;
    private int parent_h;

    public AdapterProductDetail(Context context, AbsListView mListView) {
        // The two placeholder drawables swap according to Dao.getGender(): gender 0 passes
        // icon_woman first, and any other value passes icon_man first.
        super(context,Dao.getImageCacheDir(),true, Dao.getGender() == 0 ? R.drawable.icon_woman : R.drawable.icon_man, Dao.getGender() == 0 ? R.drawable.icon_man : R.drawable.icon_woman);
        max_w = DeviceInfoUtils.getScreenWidth(context);
        int screenHeight = DeviceInfoUtils.getScreenHeight(context);
        Rect rectgle = new Rect();
        // Casts the context, so it must be an Activity, or construction throws ClassCastException.
        Window window = ((Activity)context).getWindow();
        int bar_h = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        Log.d("log","window.getDecorView().top = "+window.getDecorView().getTop()+" bar_h = "+bar_h);
        // Example: a 1920 px screen with a 75 px status bar gives parent_h 1845.
        parent_h =  screenHeight -DeviceInfoUtils.getStatusBarHeight(((Activity)context));
        // Height is four thirds of the width. Example: 1080 px wide gives 1440 px.
        max_h = max_w * 4/3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_image_item, null);
            imageView = (ImageView) convertView.findViewById(R.id.image);
            // Sizes are applied only when a row is first inflated. Recycled rows keep them because
            // every row uses the same dimensions.
            ViewGroup.LayoutParams param = imageView.getLayoutParams();
            param.height = max_h;
            param.width = max_w;
            imageView.setLayoutParams(param);

            View propLayout = convertView.findViewById(R.id.layout_property);
            param = propLayout.getLayoutParams();
            param.height = parent_h;
            param.width = max_w;
            propLayout.setLayoutParams(param);

            // The tag is the ImageView itself rather than a holder object.
            convertView.setTag(imageView);
        } else {
            imageView = (ImageView) convertView.getTag();
        }
        ImageBean product = getItem(position);
        if (product != null) {
            // Builds the URL for the full row size before the key and url are read for binding.
            Dao.buildImageURL(product,max_w, max_h);
            Extra extra = new Extra();
            extra.heigth = max_h;
            extra.width = max_w;
            extra.position = position;
            bindImage(product.getKey(), product.getUrl(),imageView,extra);
        }
        return convertView;
    }

    @Override
    public int getItemMaxImageWidth() {
        return max_w;
    }

    @Override
    public int getItemMaxImageHeigth() {
        return max_h;
    }

    @Override
    protected void bindImage(String key, String url, ImageView imageView, Extra extra) {
        ImageLoader.getInstance().displayImage(url,imageView);
    }
}
