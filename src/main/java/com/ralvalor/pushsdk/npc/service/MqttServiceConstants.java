/*
 * Shared string keys and codes for the push service. They include the UNREGISTER_PUSH marker that
 * unsubscribe reads as "all topics of a package", the push state codes passed to sendPushCode, and
 * the guard service action used to bind.
 */
package com.ralvalor.pushsdk.npc.service;

public interface MqttServiceConstants {

	String SEND_ACTION = "send";
	String UNSUBSCRIBE_ACTION = "unsubscribe";
	String SUBSCRIBE_ACTION = "subscribe";
	String DISCONNECT_ACTION = "disconnect";
	String ON_CONNECTION_LOST_ACTION = "onConnectionLost";

	String UNREGISTER_PUSH =  "UNREGISTER_PUSH";

	String CALLBACK_ACTION = "MqttService.callbackAction";

	String CALLBACK_ERROR_MESSAGE = "MqttService.errorMessage";
	String CALLBACK_EXCEPTION_STACK = "MqttService.exceptionStack";
	String CALLBACK_INVOCATION_CONTEXT = "MqttService.invocationContext";
	String CALLBACK_ACTIVITY_TOKEN = "MqttService.activityToken";
	String CALLBACK_EXCEPTION = "MqttService.exception";

	String PING_SENDER = "MqttService.pingSender.noshare";

	String PING_WAKELOCK = "MqttService.client.";

	String PUSH_STATE = "com.ralvalor.npcs.PUSHSTATE";

	String PUSH_CODE = "pushcode";

	/**
	 * State codes travel as strings through pushStateChange; MqttService sends PUSH_SUCCESS after
	 * each successful connect.
	 */
	String PUSH_SUCCESS = "10000";

	String PUSH_FAIL = "10001";

	String PUSH_NET_CONNECT = "10002";

	String PUSH_NET_DISCONNECT = "10003";

	/*客户端与核心消息服务器建立连接失败*/
	String PUSH_CONNECT_FAIL = "10004";

	/*消息中心通知解绑*/
	String PUSH_UNBIND = "10005";

	String AIDLS_ACTION = "com.ralvalor.service.guardservice";
}
