/*
 * Mutable holder for one async task. put writes into the public data map.
 */
package com.pelronor;

import java.util.HashMap;
import java.util.Map;

/**
 * 异步任务参数：type 为任务类型，data 为任务所需的数据
 */
public class TaskParams {
    public int type;
    public Map<String, Object> data = new HashMap<>();

    public void put(String key, Object value) {
        data.put(key, value);
    }
}
