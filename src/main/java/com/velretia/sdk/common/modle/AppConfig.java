package com.velretia.sdk.common.modle;

public class AppConfig {
    public String appId;
    public String appKey;


    public AppConfig(Builder builder) {
        this.appId = builder.appId;
        this.appKey = builder.appKey;
        String extra3 = builder.extra3;
        String extra4 = builder.extra4;
        String extra5 = builder.extra5;
        String extra6 = builder.extra6;
        String extra7 = builder.extra7;
        String extra8 = builder.extra8;
        String extra9 = builder.extra9;
        String extra10 = builder.extra10;
        String extra11 = builder.extra11;
        String extra12 = builder.extra12;
        String extra14 = builder.extra14;
        String extra13 = builder.extra13;
        String extra15 = builder.extra15;
        String extra16 = builder.extra16;
        String extra17 = builder.extra17;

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
