/*
 * Describes one HTTP request: URL, parameters, handler, timeout and method.
 */
package com.lib.api;

import com.lib.api.http.HttpHandler;

import java.util.Map;

public interface HttpBean {
	String getUrl();

	Map<String, String> getParams();

	HttpHandler getHandler();

	int getTimeOut();

	boolean isPost();
}
