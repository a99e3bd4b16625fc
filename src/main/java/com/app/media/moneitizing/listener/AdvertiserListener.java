/*
 * Receives true when a Banner begins loading and false once it has finished.
 */
package com.app.media.moneitizing.listener;

/**
 * Implemented by the host app to hear when a Banner starts and ends loading.
 */
public interface AdvertiserListener
{
    void isAdLoadingInProgress(boolean inProgress);
}
