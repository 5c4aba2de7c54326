package com.gardevex.securitycomsdk.bean;

public enum DownloadState {
    //初始状态
    INITIAL,
    //安装状态
    INSTALLING,
    //安装完成状态
    INSTALLED,
    //下载状态
    RUNNING,
    //完成状态
    COMPLETED,
    //闲置状态
    IDLE,
    /**
     * NO_TEXT draws an empty label; NULL_URL draws the no-address message, and both reset progress
     * to zero when drawn.
     */
    NO_TEXT, NULL_URL
}
