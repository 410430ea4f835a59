/*
 * Holds an application id and key, assembled through a fluent Builder. The builder starts appId at
 * "10000" and appKey at "100", each setter replaces one value and returns the builder for
 * chaining, and build copies appId and appKey into a new AppConfig.
 */
package com.velretia.sdk.common.modle;

public class AppConfig {
    public String appId;
    public String appKey;


    /**
     * Reads the builder's values at construction time, so later setter calls on the same builder
     * do not change this instance.
     */
    public AppConfig(Builder builder) {
        this.appId = builder.appId;
        this.appKey = builder.appKey;

    }

    public static class Builder {
        private String appId = "10000";
        private String appKey = "100";

        private String extra3 = "";
        private String extra4 = "";
        private String extra5 = "";
        private String extra6 = "";
        private String extra7 = "";
        private String extra8 = "";
        private String extra9 = "";
        private String extra10 = "";
        private String extra11 = "";
        private String extra12 = "";

        private String extra13 = "";
        private String extra14 = "";
        private String extra15 = "";
        private String extra16 = "";
        private String extra17 = "";

        /**
         * Null is accepted and passed through unchanged to the built config.
         */
        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public AppConfig build() {
            return new AppConfig(this);
        }
    }


}
