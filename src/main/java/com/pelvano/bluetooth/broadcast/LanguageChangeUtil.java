/*
 * Decides whether the device language has changed since the last check, and whether it is Chinese.
 * getCurrentLanguage reads the default locale's language and the value stored in shared
 * preferences, then overwrites the stored value with the current one before returning. Because of
 * that write, only the first call after a locale switch can report a change; later calls with the
 * same locale return 0.
 */
package com.pelvano.bluetooth.broadcast;

import android.content.Context;

import com.pelvano.bluetooth.utils.LogSDK;
import com.pelvano.bluetooth.utils.SharePreferencesUtils;

import java.util.Locale;

/**
 * 语言切换检索工具类
 */

public class LanguageChangeUtil {

    private static final String TAG = "LanguageChangeUtil";
    private boolean isChange = false;

    public static int getCurrentLanguage(Context context){
        String language = Locale.getDefault().getLanguage();
        // Read before the write below, so the comparison sees the value stored by the previous
        // call. The code allows it to be null, for example on a first run, and then it never
        // matches.
        String locationLanguage = SharePreferencesUtils.getString(context, SharePreferencesUtils.LANGUAGE);
        if (language != null && locationLanguage != null){
            LogSDK.e(TAG, "locationLanguage ="+locationLanguage+"--language--"+language);
        }
        //没检测到当前语言的时候默认为英文
        if (language != null) {
            // Saved even when the result is 1 or 2, so the next call with an unchanged locale
            // returns 0.
            SharePreferencesUtils.putString(context, SharePreferencesUtils.LANGUAGE, language);
            // A match is tested before the Chinese test: stored "zh" with current "zh" gives 0,
            // while stored "en" with current "zh" gives 1.
            if (locationLanguage != null && locationLanguage.equals(language)){
                LogSDK.e(TAG, "语言检索一致");
                return 0;
            }else if(language.contains("zh")||language.contains("ZH")){
                LogSDK.e(TAG, "中文");
                return 1;
            }else {
                LogSDK.e(TAG, "英文");
                return 2;
            }
        }
        else{
            LogSDK.e(TAG, "默认使用英文");
        }
        return 2;
    }

    private void setLanguageChange(){

    }
}
