/*
 * Stand-in for the Tencent open SDK (com.tencent.open.NetworkUnavailableException): no network for an
 * open API request. Passed to tauth.IRequestListener.
 */
package com.tencent.open;

public class NetworkUnavailableException extends Exception {
    private static final long serialVersionUID = 1L;
}
