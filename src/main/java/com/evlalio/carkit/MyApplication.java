/*
 * Initializes the Baidu map SDK with the application context when the app process starts, before
 * any activity runs.
 */
package com.evlalio.carkit;

import com.baidu.frontia.FrontiaApplication;
import com.baidu.mapapi.SDKInitializer;

public class MyApplication extends FrontiaApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        
        // 在使用 SDK 各组件之前初始化 context 信息，传入 ApplicationContext
        SDKInitializer.initialize(this);
    }
}
