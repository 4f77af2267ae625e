/*
 * Receives a finished command's output path, or its nonzero exit code.
 */
package com.admob.ads;

public interface cmdProcessListener {

    void onSuccess(String output);

    void onFailure(int errCode);
}
