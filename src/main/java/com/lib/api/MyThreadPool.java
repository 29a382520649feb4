/*
 * Runs TaskRunnable jobs on a bounded set of worker threads that share one keyed map guarded by
 * mLack. execute stores a task under its key unless that key is already present, then wakes a
 * waiting worker or starts a new one. Each worker claims a task not yet marked running, runs it
 * outside the lock and then removes its key. When nothing is queued, workers whose index is above
 * the minimum exit and the rest wait. onDestroy clears the map and wakes every worker so each one
 * returns.
 */
package com.lib.api;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

class MyThreadPool {
    public interface TaskRunnable extends Runnable {
        boolean isRunning();

        void setRunning(boolean running);
    }

    /**
     * Number of started workers and the index the next worker gets. An exiting worker lowers it by
     * one.
     */
    private int mTage = 0;

    private int mMaxThreadSize;

    private int mMinThreadSize;

    private boolean mActive = false;

    private Map<Integer, TaskRunnable> mExecuteQueue;

    private final Object mLack = new Object();

    /**
     * One slot per possible worker index. It is true only while that worker is waiting for work.
     */
    private boolean[] mWorkerIdleState;

    private final int DEFUALT_POOLCAPACITY = 20;

    private final int DEFUALT_SLEEP_TIME = 10;

    /**
     * For example (4, 1) is accepted, while (2, 3) or (-1, 0) throws. With a maximum of 0 no
     * worker is ever started, so queued tasks never run.
     */
    public MyThreadPool(int maxThreadSize, int minThreadSize) {
        if (maxThreadSize < 0 || minThreadSize > maxThreadSize) {
            throw new IllegalArgumentException(
                    "maxThreadSize must be above zore or above minThreadSize");
        }
        this.mMaxThreadSize = maxThreadSize;
        this.mMinThreadSize = minThreadSize;
        mExecuteQueue = new HashMap<Integer, TaskRunnable>(DEFUALT_POOLCAPACITY);
        mActive = true;
        mWorkerIdleState = new boolean[maxThreadSize];
        for (int i = 0; i < maxThreadSize; i++) {
            mWorkerIdleState[i] = false;
        }
        mTage = 0;
    }

    /**
     * A key of -1 is ignored, which matches the starting value of HttpTask's counter. A duplicate
     * key keeps the first task but still wakes or starts a worker. The condition reduces to "at
     * least the minimum already started and one idle". For example, with min 2, two workers and
     * one idle, a waiter is notified; with none idle, a third is started.
     */
    public void execute(Integer key, TaskRunnable runnbale) {
        if (runnbale == null || key == -1) {
            return;
        }
        synchronized (mLack) {
            if (!mExecuteQueue.containsKey(key)) {
                mExecuteQueue.put(key, runnbale);
            }
            if (mTage < mMaxThreadSize) {
                if (mTage >= mMinThreadSize && (mTage < mMinThreadSize || hasIdleThread())) {
                    mLack.notify();
                } else {
                    Worker worker = new Worker(mTage);
                    worker.start();
                    mTage++;
                }
            } else {
                // 线程数已满，唤醒一个等待中的线程
                mLack.notify();
            }
        }
    }

    /**
     * 取消指定key对应的任务
     */
    public void cancelTask(String pId) {
        // Matches pId against each key's decimal text, so "5" finds key 5. Only HttpTask entries
        // are removed and cancelled. cancelTask is called outside the lock because it takes the
        // task's own lock.
        if (TextUtils.isEmpty(pId) || mExecuteQueue.isEmpty()) {
            return;
        }
        TaskRunnable task = null;
        synchronized (mLack) {
            Integer key = null;
            for (Integer k : mExecuteQueue.keySet()) {
                if (pId.equals(String.valueOf(k))) {
                    key = k;
                    break;
                }
            }
            task = mExecuteQueue.get(key);

            if (task != null && task instanceof HttpTask) {
                mExecuteQueue.remove(key);
            }
        }
        if (task != null && task instanceof HttpTask) {
            ((HttpTask) task).cancelTask();
        }
    }

    public void onDestroy() {
        synchronized (mLack) {
            mActive = false;
            mExecuteQueue.clear();
            mLack.notifyAll();
        }
    }

    class Worker extends Thread {
        private Integer taskKey;
        private int tage;

        Worker(int tage) {
            super("pool-worker-" + tage);
            this.tage = tage;
        }

        @Override
        public void run() {
            while (true) {
                TaskRunnable temp = null;
                synchronized (mLack) {
                    // 标记该线程不是空闲状态
                    mWorkerIdleState[tage] = false;
                    if (!mActive) {
                        return;
                    }
                    // 每次从集合中取一个执行任务,集合为空时如果当前线程序号 > 最小化线程数 则设置tage-1返回,
                    // 否则释放锁资源,进入等待状态
                    if (!mExecuteQueue.isEmpty()) {
                        // HashMap order decides which task is claimed first, not submission order.
                        // The claimed task stays in the map while it runs, and its running flag
                        // keeps other workers away.
                        for (Integer keyString : mExecuteQueue.keySet()) {
                            temp = mExecuteQueue.get(keyString);
                            // 如果取到的TaskRunnable正在运行中,则把其置空,继续查找不是正在运行的TaskRunnable
                            if (temp.isRunning()) {
                                temp = null;
                                continue;
                            }
                            taskKey = keyString;
                            temp.setRunning(true);
                            break;
                        }
                    } else {
                        if (tage > mMinThreadSize) {
                            mTage--;
                            return;
                        }
                        try {
                            // 标记为空闲状态,释放锁并等待新任务
                            mWorkerIdleState[tage] = true;
                            mLack.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }

                // Runs outside mLack, so other workers can claim tasks and execute can queue them
                // meanwhile.
                if (temp != null) {
                    temp.run();
                }
                if (taskKey != null) {
                    synchronized (mLack) {
                        mExecuteQueue.remove(taskKey);
                        taskKey = null;
                    }
                }
                try {
                    Thread.sleep(DEFUALT_SLEEP_TIME);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Only indices below the started count are checked, so slots of exited workers are ignored.
     */
    private boolean hasIdleThread() {
        boolean flag = false;
        for (int i = 0; i < mTage; i++) {
            flag = mWorkerIdleState[i];
            if (flag) {
                return flag;
            }
        }
        return flag;
    }
}
