/*
 * Splash image record with a getter and setter for every field except downloadStatus, which has
 * only a setter.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * 启动图：start_time、end_time 为秒，level 越大越优先；downloadStatus 0 未下载，1 已下载
 */
public class SplashEntity {
    public String title;
    /**
     * When two records are compared, the higher level wins.
     */
    public int level;
    /**
     * start_time and end_time bound the display window in seconds.
     */
    public long start_time;
    public long end_time;
    public String image_url;
    public String image_md5;
    /**
     * Stays 0 until the image is downloaded, then becomes 1.
     */
    public int downloadStatus;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public long getStart_time() {
        return start_time;
    }

    public void setStart_time(long start_time) {
        this.start_time = start_time;
    }

    public long getEnd_time() {
        return end_time;
    }

    public void setEnd_time(long end_time) {
        this.end_time = end_time;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getImage_md5() {
        return image_md5;
    }

    public void setImage_md5(String image_md5) {
        this.image_md5 = image_md5;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }
}
