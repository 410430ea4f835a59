/*
 * Probes a list of URLs in order and reports the first one that answers HTTP 200 through the
 * callback's onSuccess, or the last URL through onFailed once every entry has failed.
 * checkUrlEnable wraps the list and callback in a task and runs it on a new cached thread pool.
 * All probing happens in doInBackground, so both callbacks run on that worker thread, not the UI
 * thread.
 */
package com.nordevik.tools;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.nordevik.interfaces.HYGameCommonResult;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * url是否有效检测工具，用来检测url是否可以有效访问
 *
 */
public class HYGameUrlCheckModel {
    public static HYGameUrlCheckModel urlCheckTool;
    private HYGameUrlCheckModel()
    {}

    public static HYGameUrlCheckModel getInstance()
    {
        if (urlCheckTool == null)
        {
            urlCheckTool = new HYGameUrlCheckModel();
        }

        return urlCheckTool;
    }

    /**
     * 依次检测URL列表，回调第一个可访问的URL
     * */
    public void checkUrlEnable(Activity act, List<String> urlList, HYGameCommonResult commonCb) {
        // 要注意你的AsyncTask 必须执行在 UI 线程.
        HYGameUrlCheckTask task = new HYGameUrlCheckTask(urlList, commonCb);
        task.executeOnExecutor(Executors.newCachedThreadPool());
    }

    class HYGameUrlCheckTask extends AsyncTask<String, Integer, String> {
        private HYGameCommonResult commonCb;
        private List<String> urlList;
        public HYGameUrlCheckTask(List<String> urlList, HYGameCommonResult cb) {
            this.commonCb =cb;
            this.urlList = urlList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Each URL gets its own connection, and a non-200 code or an exception moves on to the
            // next. An empty list skips the loop, so neither callback fires.
            for(int i =0; i < urlList.size(); i++) {
                HttpURLConnection conn = null; // 提前定义
                try {
                    URL url = new URL(urlList.get(i));
                    conn = (HttpURLConnection)url.openConnection();
                    conn.setUseCaches(false);
                    conn.setInstanceFollowRedirects(true);
                    // Two seconds each for connect and read, so an unreachable host delays the
                    // next URL by up to about four seconds.
                    conn.setConnectTimeout(2000);
                    conn.setReadTimeout(2000);
                    Log.d("HYGameUrlCheckModel", "start connect");
                    conn.connect(); //实际网络链接
                    int code =conn.getResponseCode();
                    // Only 200 counts as usable, so codes such as 204 or 404 both count as
                    // failure.
                    if(code == HttpURLConnection.HTTP_OK ) {
                        //链接成功
                        Log.d("HYGameUrlCheckModel", "OK, code = " + code);
                        commonCb.onSuccess(urlList.get(i));
                        return null;
                    }
                    //链接失败
                    Log.d("HYGameUrlCheckModel", "not OK, code = " + code);
                    // onFailed fires once, with the last URL, only when that final entry also
                    // fails. For example, if three URLs all return 500, onFailed receives the
                    // third.
                    if(i == (urlList.size()-1)) {
                        commonCb.onFailed(urlList.get(i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("HYGameUrlCheckModel", "Exception");
                    if(i == (urlList.size()-1)) {
                        commonCb.onFailed(urlList.get(i));
                    }
                } finally {
                    // Runs on every path, including the early return after success, so each
                    // connection is released.
                    if (conn != null) {
                        conn.disconnect(); // 释放conn
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) { // result 和doInBackgroud返回结果对应，返回给主线程
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) { //background 更新进度
            super.onProgressUpdate(values);
        }
    }
}
