package com.pelronor.hybird.md.engine.entity;

/**
 * 媒体属性
 */
public class MDMedia {

    /**
     * 图片来源
     */
    public String sourceType = "album";

    /**
     * 图片类型
     */
    public String encodingType = "png";


    /**
     * 多媒体格式 (视频，音频等）
     */
    public String mediaType = "pic";

    /**
     * 返回数据类型
     */
    public String destinationType = "url";


    /**
     * 压缩质量
     */
    public int quality = -1;

    /**
     * 输出图片宽
     */
    public int targetWidth = -1;

    /**
     * 输出图片高
     */
    public int targetHeight = -1;

    /**
     * 相机id ：0 背面摄像头 1 前置摄像头
     */
    public int cameraId = 0;


    /**
     * 是否保存到相册
     */
    public boolean saveToPhotoAlbum;

    /**
     * 是否可编辑
     */
    public boolean allowEdit;

}
