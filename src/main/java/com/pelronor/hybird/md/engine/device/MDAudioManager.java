/*
 * Records microphone audio as AMR narrowband into a path the caller chooses, one recording at a
 * time, through a lazily created singleton. Starting a new recording stops any running one first.
 * The duration is measured with elapsedRealtime, so changes to the wall clock do not skew it. The
 * file path stays set after stopping until it is cleared, so a caller can still fetch it.
 */
package com.pelronor.hybird.md.engine.device;

import android.media.MediaRecorder;
import android.os.SystemClock;

import com.pelronor.ExitState;

import java.io.File;
import java.io.IOException;

/**
 * 录音：录到指定文件，停止时给出录音时长
 */
public class MDAudioManager {
    private static MDAudioManager instance;

    private MediaRecorder mediaRecorder;
    private String currentFilePath;
    private long startTime;

    public static synchronized MDAudioManager getInstance() {
        if (instance == null) {
            instance = new MDAudioManager();
        }
        return instance;
    }

    /**
     * 开始录音到 path，正在进行的录音先停止
     */
    public void startRecord(String path) {
        if (mediaRecorder != null) {
            stopReord();
        }
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        currentFilePath = path;
        // MediaRecorder requires this setter order, source then format then encoder then file,
        // before prepare.
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mediaRecorder.setOutputFile(path);
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
            startTime = SystemClock.elapsedRealtime();
        } catch (IOException e) {
            ExitState.log("MDAudioManager", 0, "录音失败：" + e.getMessage(), 0);
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    /**
     * 停止录音，返回录音时长（毫秒），没有在录音时为0
     */
    public long stopReord() {
        if (mediaRecorder == null) {
            return 0;
        }
        // The duration runs from start to this call. For example, starting at 5000 ms elapsed and
        // stopping at 8200 gives 3200, even if stop then throws.
        long duration = SystemClock.elapsedRealtime() - startTime;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            //录音时间过短时没有有效数据
            ExitState.log("MDAudioManager", 2, "停止录音出错：" + e.getMessage(), 0);
        }
        mediaRecorder.release();
        mediaRecorder = null;
        return duration;
    }

    /**
     * 当前（最近一次）录音文件的路径
     */
    public String getCurrentFilePath() {
        return currentFilePath;
    }

    /**
     * 录音结果已交出：清除当前录音文件路径
     */
    public void clearCurrentFilePath() {
        currentFilePath = null;
    }
}
