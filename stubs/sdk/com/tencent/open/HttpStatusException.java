/*
 * Stand-in for the Tencent open SDK (com.tencent.open.HttpStatusException): the open API answered
 * with an HTTP error status. Passed to tauth.IRequestListener.
 */
package com.tencent.open;

public class HttpStatusException extends Exception {
    private static final long serialVersionUID = 1L;
}
