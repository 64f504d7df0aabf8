/*
 * Shared string constants: server result codes compared with the resultCode in responses, and
 * broadcast action names that receivers filter on.
 */
package com.meldenix.rentcar.common;

public interface Constants {
	public String WX_APP_ID = "YOUR_WX_APP_ID";
	public String TENCENT_ID = "YOUR_TENCENT_APP_ID";
	public String RESULT_OK = "200001";
	
	public String PUSH_RECEIVER = "com.meldenix.rentcar.PUSH_RECEIVER";
	/**
	 * MyInfoFragment treats any of these three codes as an expired login.
	 */
	public String ERROR_1 = "401001";
	public String ERROR_2 = "401002";
	public String ERROR_3 = "403009";
	public String PAY_OK = "com.meldenix.rentcar.PAY_OK";
	public String ORDER_ADD = "com.meldenix.rentcar.ORDER_ADD";
	public String UPDATA_UI = "com.meldenix.rentcar.UPDATA_ORDERINFO";
	public String BALANCE_PAY_OK = "200102";
	public String BALANCE_NOTOK = "200101";
}
