/*
 * Result callback: onSuccess gets the parsed response, onFail a message.
 */
package com.zaldefen.ulifeplus.net.cyulife;

public interface GosgamCallBack<T> {

    void onSuccess(T t);

    void onFail(String errMsg);
}
