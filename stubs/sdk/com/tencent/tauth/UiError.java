/*
 * Stand-in for the Tencent open SDK (com.tencent.tauth.UiError): an error of the QQ sign-in UI,
 * passed to IUiListener.onError. The app reads nothing from it.
 */
package com.tencent.tauth;

public class UiError {
}
