package com.lib.api;

/***
 * 用户行为提取模块的api，包括登录注册日志、订单日志、支付日志等需要
 * 重点协调的日志
 */
public abstract class APILog{
	/****
	 * 发送提取出的日志信息
	 */
	public abstract void sendLog();

	/****
	 * 记录用户行为信息
	 */
	public abstract void recordLog(String paramStr);
	/***
	 * 发送app产生的错误log
	 * @param errMsg
	 * @param throwable
	 */
	public abstract void sendAppErrLog(String errMsg, Throwable throwable);
	
	/***
	 * 销毁提取模块的缓存信息，包括map、handler中的实例对象
	 */
	public void onDestory(){
		
	}
}
