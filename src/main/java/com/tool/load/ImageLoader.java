/*
 * Loads images for ImageViews from three sources in turn: an in-memory cache keyed by the caller's
 * key, a file under the cache directory, and then an HTTP download that is written back to that
 * directory. bindImage either shows a cached bitmap at once, or shows the loading resource and
 * runs a LoadTask. That task runs inline when the loader is not async, and otherwise on a thread
 * pool shared by every loader. Results are posted to the main looper and shown only if the view is
 * still bound to the same key. As a lifecycle monitor, the loader queues tasks while paused and
 * submits them on resume. It drops the memory cache on stop and cancels its work on destroy.
 */
package com.tool.load;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.tool.app.LoadingActivity;
import com.tool.load.cache.Extra;
import com.tool.load.cache.LRUWeakCache;
import com.tool.util.BitmapUtils;
import com.tool.util.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 图片加载器<BR>
 * 内存缓存(LRUWeakCache，按key) -> 磁盘缓存(cacheDir + key + ".bat"，与Dao.getFilePath一致) -> 网络下载<BR>
 * 加载在所有加载器共用的后台线程里进行，结果回到主线程；bindImage和生命周期方法都在主线程调用
 */
public class ImageLoader implements LoadingActivity.LifeCycleMoniter {

	/** 下载线程数 */
	private static final int THREAD_COUNT = 3;
	/** 所有加载器共用的下载线程，stopLoader后再用时重新创建 */
	private static ExecutorService sExecutor;

	private final String mCacheDir;
	private final boolean mAsync;
	private final int mDefaultImage;
	private final int mLoadingImage;
	private final boolean mCacheOnDisk;
	private final LRUWeakCache<String, Bitmap> mCache = new LRUWeakCache<String, Bitmap>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** 每个ImageView最后一次绑定的key，列表复用View时旧的结果不再落到新的行上 */
	private final WeakHashMap<ImageView, String> mBindings = new WeakHashMap<ImageView, String>();
	/** 暂停期间排队的任务 */
	private final List<LoadTask> mPending = new ArrayList<LoadTask>();
	private volatile boolean mPaused;
	/**
	 * Read on the worker threads in LoadTask.run, so it must be volatile for the main thread's
	 * write to be seen there.
	 */
	private volatile boolean mDestroyed;

	/**
	 * @param cacheDir 磁盘缓存目录(以"/"结尾)
	 * @param async 是否在后台线程加载
	 * @param defaultImage 加载失败时显示的资源(图片或颜色)
	 * @param loadingImage 加载中显示的资源(图片或颜色)
	 */
	public ImageLoader(String cacheDir, boolean async, int defaultImage, int loadingImage) {
		this(cacheDir, async, defaultImage, loadingImage, true);
	}

	/**
	 * @param cacheOnDisk 下载的图片是否写入磁盘缓存
	 */
	public ImageLoader(String cacheDir, boolean async, int defaultImage, int loadingImage, boolean cacheOnDisk) {
		mCacheDir = cacheDir;
		mAsync = async;
		mDefaultImage = defaultImage;
		mLoadingImage = loadingImage;
		mCacheOnDisk = cacheOnDisk;
	}

	/**
	 * 把key对应的图片显示到image上：内存里有就直接显示，否则先显示加载中的资源，
	 * 再从磁盘或网络读取，成功调用onImageLoaded，失败调用onLoadFailed
	 */
	public void bindImage(String key, String url, ImageView image, Extra extra) {
		Bitmap bm = mCache.get(key);
		if (bm != null) {
			// A cache hit clears any earlier binding for this view. A load still running for the
			// view's previous key then cannot overwrite the bitmap shown now.
			mBindings.remove(image);
			onImageLoaded(key, url, image, extra, bm);
			return;
		}
		// Recording the key before the load starts lets deliver check later whether the view was
		// rebound in the meantime.
		mBindings.put(image, key);
		image.setImageResource(mLoadingImage);
		LoadTask task = new LoadTask(key, url, image, extra);
		if (!mAsync) {
			// In synchronous mode the disk read and network download run on the calling thread,
			// and the result is delivered before bindImage returns.
			task.deliver(load(key, url, extra));
		} else if (mPaused) {
			mPending.add(task);
		} else {
			submit(task);
		}
	}

	/**
	 * 图片加载成功，默认显示到ImageView上
	 */
	protected void onImageLoaded(String key, String url, ImageView image, Extra extra, Bitmap bm) {
		image.setImageBitmap(bm);
	}

	/**
	 * 图片加载失败，默认显示缺省资源
	 */
	protected void onLoadFailed(String key, String url, ImageView image, Extra extra) {
		image.setImageResource(mDefaultImage);
	}

	public void setCacheCapacity(int capacity) {
		mCache.setCacheCapacity(capacity);
	}

	/**
	 * 清空内存缓存，磁盘缓存保留
	 */
	public void releaseCache() {
		mCache.clear();
	}

	@Override
	public void onResume() {
		mPaused = false;
		// Queued tasks are submitted in the order they were queued. The list is cleared after the
		// loop, not during it, so it is never modified while being iterated.
		for (LoadTask task : mPending) {
			submit(task);
		}
		mPending.clear();
	}

	@Override
	public void onPause() {
		mPaused = true;
	}

	/**
	 * 界面不可见时释放内存缓存，回来时图片从磁盘缓存重新读取
	 */
	@Override
	public void onStop() {
		releaseCache();
	}

	/**
	 * 取消未完成的加载，丢掉缓存的图片；可重复调用
	 */
	@Override
	public void onDestroy() {
		mDestroyed = true;
		mPending.clear();
		mBindings.clear();
		mCache.clear();
	}

	/**
	 * 退出程序时停止共用的下载线程
	 */
	public static synchronized void stopLoader() {
		if (sExecutor != null) {
			sExecutor.shutdownNow();
			sExecutor = null;
		}
	}

	private static synchronized void submit(Runnable task) {
		if (sExecutor == null) {
			// Creates three daemon threads named ImageLoader. Because the field is static, every
			// loader shares this pool, and it is created again lazily after stopLoader.
			sExecutor = Executors.newFixedThreadPool(THREAD_COUNT, new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "ImageLoader");
					t.setDaemon(true);
					return t;
				}
			});
		}
		sExecutor.execute(task);
	}

	/**
	 * 先读磁盘缓存，没有再下载并写入磁盘缓存；extra给出宽高时按它缩小采样；失败返回null
	 */
	private Bitmap load(String key, String url, Extra extra) {
		// For example, cacheDir "/x/img/" and key "a1" give "/x/img/a1.bat". The cacheDir
		// therefore needs its trailing separator.
		byte[] data = readFile(mCacheDir + key + ".bat");
		if (data == null) {
			data = NetworkUtils.downLoadImage(url);
			if (data == null)
				return null;
			if (mCacheOnDisk) {
				// A failed disk write is ignored; the downloaded bytes are still decoded and
				// returned.
				try {
					BitmapUtils.saveImageData(data, mCacheDir, key + ".bat");
				} catch (IOException e) {
				}
			}
		}
		// Both sizes must be positive to scale down. For example, a 1600x1200 image with a 400x300
		// extra decodes at sample size 4, giving 400x300.
		if (extra != null && extra.width > 0 && extra.heigth > 0)
			return BitmapUtils.decodeBitmap(data, extra.width, extra.heigth);
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * 读出整个文件，文件不存在或读取失败返回null
	 */
	private static byte[] readFile(String path) {
		File file = new File(path);
		if (!file.exists())
			return null;
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				// The buffer is sized from the file length. The loop keeps reading until the
				// buffer is full or the stream ends.
				byte[] data = new byte[(int) file.length()];
				int count = 0;
				int read;
				while (count < data.length && (read = in.read(data, count, data.length - count)) != -1) {
					count += read;
				}
				return data;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	private class LoadTask implements Runnable {
		final String key;
		final String url;
		final ImageView image;
		final Extra extra;

		LoadTask(String key, String url, ImageView image, Extra extra) {
			this.key = key;
			this.url = url;
			this.image = image;
			this.extra = extra;
		}

		@Override
		public void run() {
			// Checked before any I/O, so tasks still queued when the loader is destroyed do no
			// loading.
			if (mDestroyed)
				return;
			final Bitmap bm = load(key, url, extra);
			// Delivery is posted to the main looper so that the bindings, the cache and the
			// ImageView are touched on the main thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					deliver(bm);
				}
			});
		}

		/**
		 * 主线程：结果放入内存缓存；只有ImageView仍绑定着这个key时才回调
		 */
		void deliver(Bitmap bm) {
			if (mDestroyed)
				return;
			// The bitmap is cached even when the view has moved on, so the next bind for this key
			// is served from memory.
			if (bm != null)
				mCache.put(key, bm);
			// For example, a view bound to "a" and then rebound to "b" while "a" is loading maps
			// to "b". The result for "a" is cached but not shown on that view.
			if (!mBindings.containsKey(image) || !TextUtils.equals(key, mBindings.get(image)))
				return;
			mBindings.remove(image);
			if (bm != null)
				onImageLoaded(key, url, image, extra, bm);
			else
				onLoadFailed(key, url, image, extra);
		}
	}
}
