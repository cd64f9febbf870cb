/*
 * Mutable result of one async task. success starts false and data starts empty.
 */
package com.pelronor;

import java.util.HashMap;
import java.util.Map;

/**
 * 异步任务结果：type 为任务类型，success 为是否成功，data 为结果数据
 */
public class TaskResult {
    public int type;
    public boolean success;
    public Map<String, Object> data = new HashMap<>();

    public void put(String key, Object value) {
        data.put(key, value);
    }
}
