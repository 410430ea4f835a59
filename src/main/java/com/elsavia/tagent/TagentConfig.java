package com.elsavia.tagent;

/**
 * Settings applied by the first {@link TagentManager#init}.
 */
public class TagentConfig {
    /** Folder, under the app's files folder, that holds the encrypted event files. */
    public String fileConfig = "tagent";
    /** Address the stored event files are posted to. */
    public String uploadConfig;
    public String channel;
    public String appVersion;
    public String sdkVersion;
    public String extraInfo;
    /** Also the key the event files are encrypted with. */
    public String appKey;
    public int eventLimit;
    /** Delay, in milliseconds, of the flush armed while the cache holds one entry. */
    public long timeLimit = 30000;
}
