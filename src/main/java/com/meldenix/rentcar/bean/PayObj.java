/*
 * Holds the payment parameters the server returns for one order: result reports the outcome, the
 * fields from appid to sign build a WeChat payment request, and data holds a single order string
 * for the other payment path.
 */
package com.meldenix.rentcar.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 支付参数: WeChat's fields, or Alipay's order string in data.
 */
public class PayObj implements Serializable {
    private Result result;
    private String appid;
    private String partnerid;
    private String prepayid;
    /**
     * package is a Java keyword, so the field is named _package and Gson maps it to the JSON key
     * package.
     */
    @SerializedName("package")
    private String _package;
    private String noncestr;
    private String timestamp;
    private String sign;
    private String data;

    public Result getResult() {
        return result;
    }

    public String getAppid() {
        return appid;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public String get_package() {
        return _package;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getSign() {
        return sign;
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        return "PayObj{" +
                "result=" + result +
                ", prepayid='" + prepayid + '\'' +
                ", data='" + data + '\'' +
                '}';
    }
}
