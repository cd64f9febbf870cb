/*
 * Callback that LocationUtil invokes on the main looper for each fix.
 */
package com.pelronor.hybird.module.baidumap.location;

import com.baidu.location.BDLocation;

/**
 * 接收 LocationUtil 的每次定位结果
 */
public interface LocationInterface {
    void onReceive(BDLocation bdLocation);
}
