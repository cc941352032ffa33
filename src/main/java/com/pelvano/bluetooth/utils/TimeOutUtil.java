/*
 * Runs a one-shot timeout on an Android Handler. The two-argument constructor or
 * setOnTimeOutCallBack posts the runnable after the given delay, and removeCallBack cancels it.
 * The runnable reads the callback field when it fires, so replacing or clearing the callback
 * changes what runs.
 */
package com.pelvano.bluetooth.utils;

import android.os.Handler;

/**
 * @Description 定时 工具
 */

public class TimeOutUtil{

    ITimeOutCallBack timeOutCallBack;
    /**
     * A Handler built without a Looper binds to the constructing thread's looper, so this class
     * must be created on a thread that has one.
     */
    Handler handler = new Handler();
    Runnable runnable = new Runnable(){
        @Override
        public void run() {
            if(null != timeOutCallBack){
                timeOutCallBack.onTimeOut();
            }
        }
    };

    /**
     * Posts nothing; setOnTimeOutCallBack must be called to start a timeout.
     */
    public TimeOutUtil(){}

    public TimeOutUtil(ITimeOutCallBack timeOutCallBack,int delayMilSeconds){
        this.timeOutCallBack = timeOutCallBack;
        handler.postDelayed(runnable,delayMilSeconds);
    }

    /**
     * An earlier pending run is removed first, so a repeated call restarts the timeout with the
     * latest callback.
     */
    public void setOnTimeOutCallBack(ITimeOutCallBack callBack,int delayMilSeconds ){
        timeOutCallBack = callBack;
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable,delayMilSeconds);
    }

    public void removeCallBack(){
        timeOutCallBack = null;
        if(handler != null && runnable != null) handler.removeCallbacks(runnable);
    }

    public interface ITimeOutCallBack{
        public void onTimeOut();
    }
}
