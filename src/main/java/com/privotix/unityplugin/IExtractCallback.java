/*
 * Steps of one extraction, in order: onStart, the entry count, each entry's name and size, then
 * onError or onSucceed.
 */
package com.privotix.unityplugin;

public interface IExtractCallback {
    void onStart();

    void onGetFileNum(int fileNum);

    void onProgress(String name, long total);

    void onError(int errorCode, String message);

    void onSucceed();
}
