/*
 * Runs HTTP, image and other Runnable tasks on one shared static ThreadPoolExecutor, reached
 * through a lazily created singleton. execute prepares an HttpAsyncTask and may skip it,
 * executeImageTask skips tasks whose onPreExecuteCheckCache returns true, and executeTask and
 * processErrorTaskRetry submit directly. release stops the current pool and installs a fresh one,
 * and resumeTask resubmits the objects held in _taskList. The MSG_ constants are plain int codes
 * with no logic attached in this class.
 */
package com.android.common.http;

import com.android.common.http.task.GetImageAsyncTask;
import com.android.common.http.task.HttpAsyncTask;
import com.android.util.MyLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <B>description : Http控制管理类</B>
 * <li>使用线程池执行Http任务</li>
 * */
public class HttpController {

    /**
     * When the queue is full and all 15 threads are busy, the submitting thread runs the task
     * itself instead of having it rejected.
     */
    private static RejectedExecutionHandler rejectedExecutionHandler = new ThreadPoolExecutor.CallerRunsPolicy();

    private static final BlockingQueue<Runnable> sWorkQueue = new LinkedBlockingQueue<Runnable>(15);
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        // Shared by every pool built with this factory, including those made by release, so thread
        // numbers keep rising from 1.
        private AtomicInteger mCount = new AtomicInteger(1);
        @Override
        public Thread newThread(Runnable r) {
            int now = mCount.getAndIncrement();
            MyLog.i(":::::::::::::::create a new thread to send http : " + now);
            return new Thread(r, now + "_thread_HttpController");
        }
    };

    private static final int CORE_POOL_SIZE = 5;
    private static final int MAXIMUM_POOL_SIZE = 15;
    /**
     * Seconds an idle thread above the core count survives.
     */
    private static final int KEEP_ALIVE = 5;

    /**
     * With 5 core threads, a queue of 15 and a maximum of 15, submissions 1-5 start threads, 6-20
     * wait in the queue, 21-30 start extra threads, and a 31st while all are busy runs on the
     * caller. volatile lets other threads see the executor that release installs.
     */
    private static volatile ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE,
            MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sWorkQueue, sThreadFactory, rejectedExecutionHandler);

    public static final int MSG_CONTROLLER_DC_OPEN = 0;

    /** 异步任务执行成功 */
    public static final int MSG_TASK_EXECUTE_SUCCESS = 1;

    /** 异步任务执行失败 */
    public static final int MSG_TASK_EXECUTE_FAILED  = 2;
    /** 异步任务执行结束且得到数据 */
    public static final int MSG_TASK_HAS_RETURN_DATA = 3;

    /** 打开DC失败 */
    public static final int MSG_CONTROLLER_DC_OPEN_FAILED = 5;
    /** 打开DC时进行检查 */
    public static final int MSG_CONTROLLER_DC_OPEN_CHECK = 6;


    public static final int MSG_CONTROLLER_DC_OPEN_NO_SIM_CARD = 7;
    public static final int MSG_CONTROLLER_DC_OPEN_AIR_MODE = 8;

    /** 逻辑异常 */
    public static final int MSG_EXCEPTION_DO_LOGIC_POST = 9;
    /** 运行异常 */
    public static final int MSG_EXCEPTION_DO_RUNTIME_POST = 10;
    /** 强制退出异常 */
    public static final int MSG_EXCEPTION_DO_EXIT_APP_ERROR_POST = 11;

    public static final int                   MSG_LOGIC_TYPE_DO_POST_ERROR_SUCCESS_EXCEPTION_REPORT_ON      = 13;
    public static final int                   MSG_RUNNING_TYPE_DO_POST_ERROR_SUCCESS_EXCEPTION_REPORT_OFF   = 14;
    public static final int                   MSG_RUNNING_TYPE_DO_POST_ERROR_SUCCESS_EXCEPTION_REPORT_ON    = 15;

    public static final int                   MSG_CONTROLLER_ACCESS_NOT_AVAILABLE                           = 16;

    public static final int                   MSG_USER_NOT_LOGIN                                            = 17;
    /** 接入成功 */
    public static final int                   MSG_CONTROLLER_DC_OPEN_SUCCESS                                = 18;
    /** 下载完成 */
    public static final int                 MSG_CONTROLLER_DOWN_COMPLETE                            = 19;

    /**
     * Holds objects that resumeTask casts to Runnable and resubmits; guarded by its own monitor
     * there.
     */
    private List<Object> _taskList = new ArrayList<Object>();

    private static final class SingletonHolder{

        /**
         * Created when getInstance first touches the holder class, and class initialization makes
         * that happen once.
         */
        private static final HttpController INSTANCE = new HttpController();
    }
    
    private HttpController(){
    }
    
    public static HttpController getInstance(){

        return SingletonHolder.INSTANCE;
    }
    
    /**
     * shutdownNow interrupts running tasks and drops queued ones. A shut-down executor cannot be
     * restarted, so a new one with the same settings takes later submissions.
     */
    public void release() {
        if (sExecutor != null) {
            // shutdownNow returns the queued tasks it drops, and they are discarded here.
            sExecutor.shutdownNow();
            sExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(15), sThreadFactory, rejectedExecutionHandler);
        }
    }
    
    /**
     * <B>description : 根据任务的结束操作类型决定是否执行任务</B>
     * <li></li>
     * 
     * @param task
     * */
    public synchronized void execute(HttpAsyncTask task) {
        if (task != null) {

            // Must run before the type is read. A task whose type is 2 runs only when
            // isNeedUpadteCache is set, and any other type always runs, with the listener notified
            // just before submission.
            task.initTaskEndOperationType();

            // 操作类型为2且不需要更新缓存时不执行
            if (task.getTaskEndOperationType() != 2 || task.isNeedUpadteCache) {
                task.notifyHttpReqestingListener();
                sExecutor.execute(task);
            }
            
        }
    }
    
    /**
     * <B>description : 添加线程到线程池中执行</B>
     * <li></li>
     * 
     * @param task
     */
    public void executeTask(Runnable task) {
        if (task != null) {
            sExecutor.execute(task);
        }
    }
    
    public void executeImageTask(GetImageAsyncTask task) {
        if (task != null) {
            // Submitted only when onPreExecuteCheckCache returns false.
            if (!task.onPreExecuteCheckCache()) {
                sExecutor.execute(task);
            }
        }
        
    }
    
    /**
     * <B>description : 继续补充之前的任务</B>
     */
    private synchronized void resumeTask() {
        // Returns early, leaving _taskList untouched, when the executor is shut down. Otherwise
        // each stored object is submitted in list order, and the list is cleared only after all
        // are submitted, so a ClassCastException from a non-Runnable leaves it intact.
        int size = 0;
        
        MyLog.d("*********controller resumeTask : _taskList size =" + _taskList.size());
        if (sExecutor == null || sExecutor.isShutdown()) {
            return;
        }
        
        synchronized (_taskList) {

            if ((null != _taskList) && (0 < (size = _taskList.size()))) {
                
                for (int i = 0; i < size; i++) {

                    sExecutor.execute((Runnable) _taskList.get(i));
                    MyLog.d("*********execute resumeTask  =" + _taskList.get(i).toString());
                }
                
                _taskList.clear();
            }
        }

    }
    
    /**
     * <B>description : 把任务添加任务池进行再次执行</B>
     * <li></li>
     * 
     * @param task
     */
    public synchronized void processErrorTaskRetry(Runnable task) {
        MyLog.e("processErrorTaskRetry():task");
        // A null task makes execute throw NullPointerException.
        if (sExecutor == null || sExecutor.isShutdown()) {
            return;
        }
        sExecutor.execute(task);
    }
    
}
