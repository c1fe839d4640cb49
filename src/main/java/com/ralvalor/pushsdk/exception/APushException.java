package com.ralvalor.pushsdk.exception;

public class APushException extends Exception {

	private static final long serialVersionUID = 1L;
	/**
	 * err code:arple push-sdk error code
	 */
	private int eCode;
	/**
	 * err msg:arple push-sdk error msg code
	 */
	private String eMsg;
	/**
	 * error object cause by some exception
	 */
	private Object objEx;
	
	
	public int getECode() {
		return eCode;
	}
	public void setECode(int eCode) {
		this.eCode = eCode;
	}
	public String getEMsg() {
		return eMsg;
	}
	public void setEMsg(String eMsg) {
		this.eMsg = eMsg;
	}
	public Object getObjEx() {
		return objEx;
	}
	public void setObjEx(Object objEx) {
		this.objEx = objEx;
	}
	
}
