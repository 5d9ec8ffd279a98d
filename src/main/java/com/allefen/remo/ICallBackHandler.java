/*
 * Lets SelfieScanner report scan progress through a single handleMessage method.
 */
package com.allefen.remo;

import android.os.Message;

public interface ICallBackHandler {
    void handleMessage(Message msg);
}
