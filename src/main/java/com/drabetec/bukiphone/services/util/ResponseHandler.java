package com.drabetec.bukiphone.services.util;

/**
 * Callback of the remote calls. Exactly one of onSuccess and onFailure ends a call; onProgress may
 * come before it.
 */
public interface ResponseHandler<T> {

    void onSuccess(T response);

    void onFailure(int statusCode, String message);

    void onProgress(int bytesWritten, int totalSize);
}
