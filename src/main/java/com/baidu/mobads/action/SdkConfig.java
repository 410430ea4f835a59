/*
 * Process-wide settings held in one eagerly built instance; readers see whatever was last set, and
 * null until then.
 */
package com.baidu.mobads.action;

/**
 * 全局配置，由接入方在上报前设置
 */
public class SdkConfig {

    private static final SdkConfig INSTANCE = new SdkConfig();

    /**
     * 应用配置信息（JSON 字符串），DataUtils.buildInfo 由它生成上报的 info
     */
    public String configInfo;

    private String id;

    private SdkConfig() {
    }

    public static SdkConfig getInstance() {
        return INSTANCE;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
