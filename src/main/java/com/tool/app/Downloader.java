/*
 * Downloads URLs to files one at a time on a single background thread and reports progress on the
 * thread whose Looper the Handler was built on. addDownloadQuene puts a Node on the queue under
 * the lack monitor, then either starts the worker on first use or wakes it. run takes nodes off
 * the queue and tryDownload streams each one to disk. Handler messages carry start, progress,
 * success or failure back to the node's listener. onDestory sets stop and wakes the worker so it
 * exits, and after that the singleton refuses new work.
 */
package com.tool.app;

import android.os.Handler;
import android.os.Message;

import com.tool.util.ToolUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.conn.ConnectionPoolTimeoutException;

public final class Downloader implements Runnable
{
	/**
	 * Monitor that guards the queue, the stop and init flags, and the wait/notify handshake
	 * between callers and the worker.
	 */
	private final Byte lack = 0;
	private final int SLEEP_TIME = 5;
	private final int WHAT_MESSAGE = 100;
	private volatile boolean stop = false;
	private volatile boolean init = false;
	private Queue<Node>	mQueue;
	private Handler mHandler;
	private Thread mThread;

	public static Downloader getInstant()
	{
		if (mInstance == null)
		{
			synchronized (Downloader.class)
			{
				if (mInstance == null)
				{
					mInstance = new Downloader();
				}
			}
		}

		return mInstance;
	}

	private static Downloader mInstance;

	private Downloader()
	{
		mQueue = new LinkedBlockingQueue<Node>();

		mThread = new Thread(this);

		// A Handler built without a Looper attaches to the calling thread's Looper, so getInstant
		// must first be called on a thread that has one, and every listener callback runs there.
		// The arg1 codes are: -1 means start, -2 means failure, arg1 equal to arg2 means success,
		// and anything else is progress with arg1 as total and arg2 as bytes so far.
		mHandler = new Handler()
		{

			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == WHAT_MESSAGE)
				{
					Node node = (Node) msg.obj;

					if (msg.arg1 != -2)
					{
						if (msg.arg1 == -1)
							node.callback.startDownload();
						else if (msg.arg1 == msg.arg2)
							node.callback.downloaded(true, node.file, node.url);
						else
							node.callback.downloading(msg.arg1, msg.arg2);
					} else
					{
						node.callback.downloaded(false, node.file, node.url);
					}
				}
			}

		};
	}

	public void onDestory()
	{
		synchronized (lack)
		{
			stop = true;
			lack.notify();
		}
	}

	public void addDownloadQuene(String path, String url, OnDownloadListener call)
	{
		if(url == null || url.length() < 1)
		{
			return;
		}
		synchronized (lack)
		{
			// After onDestory the worker exits and cannot be restarted, so any further add is
			// refused with an exception.
			if (stop)
				throw new IllegalMonitorStateException("the thread is stoped!");

			mQueue.add(new Node(path, url, call));

			// The thread starts lazily on the first add. Later adds only wake it in case it is
			// waiting on an empty queue.
			if (!init)
			{
				init = true;
				mThread.start();
			} else
			{
				lack.notify();
			}

		}
	}

	@Override
	public void run()
	{
		while (true)
		{
			Node node = null;
			synchronized (lack)
			{
				if (stop)
					break;

				try
				{
					if (mQueue.isEmpty())
					{
						// After waking, node stays null for this pass. tryDownload ignores null,
						// and the loop returns here to poll.
						lack.wait();
					} else
					{
						node = mQueue.poll();
					}
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

			try
			{
				tryDownload(node);
				Thread.sleep(SLEEP_TIME);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	private void tryDownload(Node node)
	{
		if (node != null)
		{
			HttpURLConnection urlConnection = null;
			InputStream inputStream = null;
			FileOutputStream fileOutputStream = null;
			try
			{
				node.file = (node.path.endsWith(File.separator) ? node.path : node.path + File.separator) + URLEncoder.encode(node.url);
				node.succeed = true;
				File file = new File(node.file);
				if (file.exists())
				{
					file.delete();

				}

				file.createNewFile();

				URL url = new URL(node.url);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setConnectTimeout(5000);
				inputStream = urlConnection.getInputStream();
				fileOutputStream = new FileOutputStream(file);

				byte[] b = new byte[8192];
				int len = -1;
				int sum = 0;
				int total = 0;

				// Sent only after getInputStream has connected, so a connection failure reports
				// failure without any start.
				startDownload(node);

				/* 获取输入流的大小 */
				total = urlConnection.getContentLength();
				// getContentLength returns -1 when the length is unknown. available() is then
				// read once as an estimate.
				if (total < 1)
				{
					total = inputStream.available();
				}

				while ((len = inputStream.read(b)) != -1)
				{
					sum += len;
					fileOutputStream.write(b, 0, len);
					// Progress is sent only while sum is below total, so a progress message never
					// has arg1 equal to arg2, which the handler would read as success. With total
					// 20000 and full 8192-byte reads, progress goes out at 8192 and 16384, and the
					// final 20000 is left to donloaded.
					if (sum < total)
					{
						Message msg = mHandler.obtainMessage(WHAT_MESSAGE);
						msg.obj = node;
						msg.arg1 = total;
						msg.arg2 = sum;
						mHandler.sendMessage(msg);

					}

					Thread.sleep(2);
				}

				fileOutputStream.flush();
				fileOutputStream.close();
				inputStream.close();
				// Reached only when the stream ended without a caught exception. Total is passed
				// as both args so the handler reports success, even when total was 0 from
				// available().
				donloaded(node, total);
			} catch (ConnectionPoolTimeoutException e)
			{
				downloadFailed(node);
				e.printStackTrace();
			} catch (MalformedURLException e)
			{
				downloadFailed(node);
				e.printStackTrace();
			} catch (ProtocolException e)
			{
				downloadFailed(node);
				e.printStackTrace();
			} catch (IOException e)
			{
				downloadFailed(node);
				e.printStackTrace();
			} catch (InterruptedException e)
			{
				downloadFailed(node);
				e.printStackTrace();
			} finally
			{
				ToolUtils.closeQuietly(fileOutputStream);
				ToolUtils.closeQuietly(inputStream);
				if (urlConnection != null)
					urlConnection.disconnect();
			}
		}

	}

	private void startDownload(Node node)
	{
		Message msg = mHandler.obtainMessage(WHAT_MESSAGE);
		msg.obj = node;
		msg.arg1 = -1;
		msg.arg2 = 0;
		mHandler.sendMessage(msg);
	}

	private void donloaded(Node node, int total)
	{
		Message msg = mHandler.obtainMessage(WHAT_MESSAGE);
		msg.obj = node;
		msg.arg1 = total;
		msg.arg2 = total;
		mHandler.sendMessage(msg);
	}

	private void downloadFailed(Node node)
	{
		// Removes the partly written file so a failed download leaves nothing at node.file before
		// the listener hears of the failure.
		File failedFile = new File(node.file);
		if (failedFile.exists())
		{
			failedFile.delete();

		}

		node.succeed = false;

		Message msg = mHandler.obtainMessage(WHAT_MESSAGE);
		msg.obj = node;
		msg.arg1 = -2;
		mHandler.sendMessage(msg);
	}

	private class Node
	{
		String url;
		String path;
		String file;
		boolean succeed;
		OnDownloadListener callback;

		Node(String path, String url, OnDownloadListener call)
		{
			this.path = path;
			this.url = url;
			callback = call;
			succeed = true;
		}
	}

	public interface OnDownloadListener
	{
		void downloaded(boolean succeed, String path, String url);

		void downloading(int total, int current);

		void startDownload();
	}

}
