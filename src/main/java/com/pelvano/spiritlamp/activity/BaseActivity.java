/*
 * Gives subclasses a Handler whose messages are all forwarded to the overridable baseHandler hook,
 * plus a register/unregister pair for a DeviceResponeReceiver that posts to that same handler. The
 * isRegister flag turns repeated register or unregister calls into no-ops. The lifecycle overrides
 * only call super.
 */
package com.pelvano.spiritlamp.activity;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelvano.spiritlamp.broadcast.DeviceResponeReceiver;

/**
 * activity的基类，
 * 目前主要的功能是注册广播
 *
 */
public class BaseActivity extends Activity {

    private final String TAG = BaseActivity.class.getSimpleName();
    private DeviceResponeReceiver bltConnStateReceiver;//广播接收
    /**
     * Built during field initialisation, so it is bound to the looper of the thread creating the
     * activity; every message it receives is passed to baseHandler(msg).
     */
    public Handler baseHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            baseHandler(msg);
        }
    };

    public void baseHandler(Message msg){

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Guards both directions, because unregistering a receiver that is not registered makes
     * unregisterReceiver throw IllegalArgumentException.
     */
    private boolean isRegister = false;
    public void registerDeviceResponeReceiver(IntentFilter filter){
        if(!isRegister){//没有注册广播才要注册广播
            if(bltConnStateReceiver==null){
                // Created lazily once and reused across register and unregister cycles.
                bltConnStateReceiver = new DeviceResponeReceiver(this.baseHandler);
            }
            // Only senders holding the named permission are delivered; the null scheduler runs
            // onReceive on the main thread.
            this.registerReceiver(bltConnStateReceiver, filter, "com.lenovo.vb10.premission", null);
            isRegister = true;
        }
    }

    public void unRegisterDeviceResponeReceiver(){
        if(isRegister){//注册了广播才要卸载广播
            this.unregisterReceiver(bltConnStateReceiver);
            isRegister = false;
        }
    }
}
