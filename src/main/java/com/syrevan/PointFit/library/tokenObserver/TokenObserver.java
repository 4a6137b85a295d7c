/*
 * Callback that receives 1 when a token was obtained, otherwise 0.
 */
package com.syrevan.PointFit.library.tokenObserver;

public interface TokenObserver {
    public void onTokenChange(Integer res);
}
