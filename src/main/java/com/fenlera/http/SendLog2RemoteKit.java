/*
 * Buffers timestamped action strings in memory, appends them to a log file in the data cache
 * directory, and uploads that log from a background thread. recordAction adds entries under a lock
 * and writes them to the log file once more than ten are held, and onDestroy writes out any
 * remainder. sendLogAction moves the log file's contents into a separate send file and starts a
 * Worker, which zips the send file, wraps it in a hand-built multipart body and posts it with
 * device headers. The send file is deleted only when the server answers with code "0", so unsent
 * data waits there for the next sendLogAction call.
 */
package com.fenlera.http;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.fenlera.ChannelId;
import com.fenlera.R;
import com.fenlera.dao.Dao;
import com.tool.Log;
import com.tool.util.DeviceInfoUtils;
import com.tool.util.DigestUtils;
import com.tool.util.NetworkUtils;
import com.tool.util.ToolUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SendLog2RemoteKit {
	
	/**
	 * The list is written out when its size exceeds this, so on the eleventh entry.
	 */
	private static final int MAX_RECORD_CHACHE_SIZE = 10;
	/**
	 * Guards mActionList and the move of the log file into the send file; the Worker's upload runs
	 * outside this lock.
	 */
	private final Object mLack = new Object();
	private String mUrl;
	/**
	 * Receives buffered actions each time they are written out.
	 */
	private String mLogFile;
	/**
	 * Holds data waiting for upload until the server accepts it.
	 */
	private String mSendLogFile;
	private List<String> mActionList;
	private Context mContext;
	
	/**
	 * Both paths are plain concatenations, so the cache directory string must end with a
	 * separator; for the name "a.log" they become dir + "a.log" and dir + "send_a.log". The
	 * directory is created here so later writes can open their files.
	 */
	public SendLog2RemoteKit(Context context, String url, String logFileName) {
		String dataCacheDir = Dao.getDataCacheDir();
		mLogFile = dataCacheDir + logFileName;
		mSendLogFile = dataCacheDir + "send_" + logFileName;
		File dir = new File(dataCacheDir);
		if(!dir.exists()) {
			dir.mkdirs();
		}
		mUrl = url;
		mActionList = new ArrayList<String>();
		mContext = context;
	}
	
	/**
	 * Writes out entries still below the threshold so they are not lost when the owner shuts down.
	 */
	public void onDestroy() {
		if(!mActionList.isEmpty()) {
			recordLogAction();
		}
	}
	
	public void sendLogAction() {
		synchronized(mLack) {
			File logFile = new File(mLogFile);
			File sendFile = new File(mSendLogFile);
			// Files of 0 or 1 byte are treated as empty.
			if(logFile.exists() && logFile.isFile() && logFile.length() > 1) {
				// An earlier send file still waiting for upload must be kept, so the new log is
				// appended to it and then deleted; otherwise a rename moves the log over in one
				// step.
				if(sendFile.exists() && sendFile.length() > 1) {
					copyData2File(mLogFile, mSendLogFile);
				} else {
					logFile.renameTo(new File(mSendLogFile));
				}
				Worker worker = new Worker();
				worker.start();
			} else if(sendFile.exists() && sendFile.length() > 1) {
				Worker worker = new Worker();
				worker.start();
			} 
		}
	}
	
	public void recordAction(String action) {
		synchronized(mLack) {
			// Each entry is a yyyyMMddHHmmss stamp, a '|' and the action text.
			mActionList.add(getCurrentDate() + "|" + action);
			if(mActionList.size() > MAX_RECORD_CHACHE_SIZE) {
				recordLogAction();
			}
		}
	}

	/**
	 * The destination is opened in append mode, and the source is deleted only after the whole
	 * copy finishes, since any exception skips the delete and leaves the data in the source.
	 */
	protected void copyData2File(String origin, String destPath) {
		File originFile = new File(origin);
		File dest = new File(destPath);
		InputStream inStream = null;
		OutputStream outStream = null;
		try {
			inStream = new FileInputStream(originFile);
			outStream = new FileOutputStream(dest, true);
			if (inStream != null) {
				byte[] buffer = new byte[1024];
				int len;
				while ((len = inStream.read(buffer)) != -1) {// 1024个字节一读,如果读完全部字节,返回"-1"
					outStream.write(buffer, 0, len);
				}
				inStream.close();// 关闭输入流
			}
			outStream.flush();//刷新流
			outStream.close();
			originFile.delete();//删除原来的文件
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ToolUtils.closeQuietly(inStream);
			ToolUtils.closeQuietly(outStream);
		}
	}
	
	/**
	 * Each entry becomes its own line. The list is cleared in finally, so entries are dropped even
	 * when the write fails.
	 */
	private void recordLogAction() {
		if (mActionList == null || mActionList.isEmpty()) {
			return;
		}
		File saveDir = new File(Dao.getDataCacheDir());
		if(!saveDir.exists()) {
			saveDir.mkdirs();
		}
		File cacheFiles = new File(mLogFile);
		FileWriter writer = null;
		try {
			writer = new FileWriter(cacheFiles, true);
			for (String str : mActionList) {
				writer.write(str + "\n");
			}
			writer.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			ToolUtils.closeQuietly(writer);
			mActionList.clear();
		}
	}

	/**
	 * A new formatter is built on each call because SimpleDateFormat is not thread-safe.
	 */
	private String getCurrentDate() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		Date curDate = new Date(System.currentTimeMillis());//获取当前时间      
		String str = formatter.format(curDate);    
		return str;
	}

	
	class Worker extends Thread {

		public Worker() {
			super("SendLogWorker");
		}
		
		@Override
		public void run() {
			sendLog();
		}
		
		/**
		 * Builds the request body in temporary files, sends it up to twice, and always removes the
		 * temporary files afterwards.
		 */
		private void sendLog() {
			HttpPost post = null;
			HttpClient httpClient = null;
			OutputStream outputStream = null;
			InputStream inputStream = null;
			File params = null;
			File zipFile = null;
			File tempfile = null;
			boolean hasNetwork = false;
			String BOUNDARY = "---------7d4a6d158c9";
			String MULTIPART_FORM_DATA = "multipart/form-data";
			try {
				post = new HttpPost(mUrl);
				params = new File(mSendLogFile);
				if (!params.exists() || !params.isFile() || params.length() < 1) {
					return;
				}
				File saveDir = new File(Dao.getDataCacheDir());
				if(!saveDir.exists()) {
					// Falls back to external storage for the temporary files when the cache
					// directory is missing.
					saveDir = Environment.getExternalStorageDirectory();
				}
				// tempfile receives the multipart body and zipFile the compressed send file; both
				// are deleted in finally.
				tempfile = File.createTempFile("temp", ".zip", saveDir);
				zipFile = File.createTempFile("temp-zip", ".zip", saveDir);
				ToolUtils.zipFile(params, zipFile, "");
				if (tempfile.exists() == false) {
					tempfile.createNewFile();
				}
				outputStream = new FileOutputStream(tempfile);
				StringBuffer strBuf = new StringBuffer();
				long length = zipFile.length();
				// Body layout: a boundary line, part headers naming the part after tempfile, the
				// zip bytes, a CRLF, then the closing boundary ending in "--". The Content-Type
				// given to the entity carries the same boundary.
				strBuf.append("--").append(BOUNDARY).append("\r\n");
				strBuf.append("Content-Disposition: form-data;name=\"" + tempfile.getName()
						+ "\";filename=\"" + tempfile.getName() + "\"\r\n");
				//保留输出文件长度（这里是压缩后）
				strBuf.append("content-length: " + length + "\r\n");
				strBuf.append("Content-Type: application/octet-stream\r\n\r\n");
				outputStream.write(strBuf.toString().getBytes());
				inputStream = new FileInputStream(zipFile);
				if (inputStream != null) {
					byte[] b = new byte[1024];
					int readLength = -1;
					while ((readLength = inputStream.read(b)) != -1) {
						outputStream.write(b, 0, readLength);
					}
					inputStream.close();
				}
				outputStream.write("\r\n".getBytes());
				byte[] end_data = ("--" + BOUNDARY + "--\r\n").getBytes();
				outputStream.write(end_data);
				FileEntity fileEntity = new FileEntity(tempfile, MULTIPART_FORM_DATA + "; boundary=" + BOUNDARY);
				outputStream.flush();
				outputStream.close();
				post.setEntity(fileEntity);
				
				addHeader(post);
				String netType = NetworkUtils.getNetType(mContext);
				if ("cmwap".equals(netType) || "3gwap".equals(netType)) {
					String url = mUrl;
					if (url.startsWith("http://")) {
						url = url.substring(7);
					}
					int index = url.indexOf('/');
					String host = "";
					String path = "";
					if (index != -1) {
						host = url.substring(0, index);
						path = url.substring(index);
					} else {
						host = url;
					}
					post.setURI(new URI("http://" + "10.0.0.172:80" + path));
					post.setHeader("X-Online-Host", host);
				}
				HttpResponse response = null;
				HttpEntity entity = null;
				boolean linkFailed = false;//连接失败
				int failedCount = 0;
				boolean retry = false;
				// Before each attempt the previous response is consumed and the previous client
				// shut down, so only one connection is open at a time.
				while(true) {
					hasNetwork = false;
					try {
						linkFailed = false;
						if(response != null) {
							entity = response.getEntity();
							entity.consumeContent();
						}
						if(httpClient != null) {
							httpClient.getConnectionManager().shutdown();
						}
						HttpParams httpParams = createHttpParams();
						HttpClientParams.setRedirecting(httpParams,false); // 不允许自动重定向
						httpClient = new DefaultHttpClient(httpParams);
						response = httpClient.execute(post);
						String type = response.getEntity().getContentType().getValue();
						// A WML content type, or an HTML body in a 200 reply, counts as a link
						// failure, meaning a page arrived instead of the server's answer, which
						// allows a retry.
						if(type != null && type.indexOf("vnd.wap.wml") > 0){
							linkFailed = true;
						}
						switch (response.getStatusLine().getStatusCode()) {
						case 200:// 请求成功相应  
							String resp = EntityUtils.toString(response.getEntity());
							Log.d("log", " send log : " + resp);
							if (resp != null && resp.length() > 0
									&& (resp.indexOf("<html") >= 0 || resp.indexOf("<Html") >= 0 || resp.indexOf("<HTML") >= 0)) {
								linkFailed = true;
								response = null;
							}
							hasNetwork = !linkFailed ? true : false;
							if(hasNetwork) {
								JSONObject json = new JSONObject(resp);
								// Success requires a "code" key whose value is the string "0".
								if(json.has("code") && "0".equals(json.get("code"))) {
									hasNetwork = true;
								} else {
									hasNetwork = false;
								}
							}
							break;
						case 301://重定向
						case 302:
						case 307:
							linkFailed = true;
							break;
						default:
							break;
						}

					} catch (NullPointerException e) {
						linkFailed = true;
					} catch (Exception e1) {
						e1.printStackTrace();
						break;
					}
					failedCount ++;
					// Trace: a link failure on the first attempt gives failedCount 1 and a retry;
					// the second attempt makes it 2 and stops. An error status other than a
					// redirect, or a code other than "0", leaves linkFailed false, so there is no
					// retry.
					retry = failedCount < 2 && !hasNetwork && linkFailed;
					if(!retry) {
						break;
					}
					try {
						Thread.sleep(100);//重试一次，间隔100毫秒
					} catch (Exception e) {
					}
				}
				
			} catch (OutOfMemoryError e) {
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				ToolUtils.closeQuietly(inputStream);
				ToolUtils.closeQuietly(outputStream);
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
				if(tempfile != null && tempfile.exists()) {
					tempfile.delete();
				}
				if(zipFile != null && zipFile.exists()) {
					zipFile.delete();
				}
				// Removed only after confirmed success; otherwise it stays for the next
				// sendLogAction.
				if (params != null && hasNetwork) {
					params.delete();// 发送成功则删除文件
				}
			}
		}
		
		/**
		 * Fresh settings are built for each attempt: 10-second connect and read timeouts, a
		 * 1-second wait for a pooled connection, and stale checking off.
		 */
		private HttpParams createHttpParams() {
			HttpParams params = new BasicHttpParams();
		
			// 连接超时
			HttpConnectionParams.setStaleCheckingEnabled(params, false);  
			int connectionTimeout = 10 * 1000;
			HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
			HttpConnectionParams.setSoTimeout(params, connectionTimeout);
			HttpConnectionParams.setSocketBufferSize(params, 8192);  
			ConnManagerParams.setTimeout(params, 1000);
		
			ConnManagerParams.setMaxTotalConnections(params, 128);
		
			ConnPerRouteBean connPerRoute = new ConnPerRouteBean(32);
			ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
		
			return params;
		}
		
		/**
		 * Adds device and app identification headers; "mk" is the MD5 hex of the lowercased imei
		 * followed by the product id.
		 */
		private void addHeader(HttpUriRequest request) {
			String imei = DeviceInfoUtils.getImei(mContext);
			request.setHeader("imei", imei);
			request.setHeader("os", "android");
			request.setHeader("osv", android.os.Build.VERSION.RELEASE);
			String mProductId = mContext.getString(R.string.productId);
			request.setHeader("p", mProductId);
			request.setHeader("ch", ChannelId.getChannelIdByChannelName(mContext));
			request.setHeader("ver", DeviceInfoUtils.getVersionName(mContext));
			request.setHeader("wh", DeviceInfoUtils.getDisplay(mContext));//屏幕宽高
			request.setHeader("model", Build.MODEL);//手机型号
			request.setHeader("mt", DeviceInfoUtils.getPhoneType(mContext));
			request.setHeader("operator", DeviceInfoUtils.getOperater(mContext));
			request.setHeader("apn", DeviceInfoUtils.getMobileNetWorkType(mContext));
			request.setHeader("mk", DigestUtils.md5Hex((imei + mProductId).toLowerCase()));
		}
	}
	
}
