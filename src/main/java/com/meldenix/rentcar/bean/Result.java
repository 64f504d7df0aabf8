/*
 * Holds the status code and description the server attaches to an answer, embedded as the result
 * field of Common, PayObj and UserInfo.
 */
package com.meldenix.rentcar.bean;

import java.io.Serializable;

public class Result implements Serializable {
    private String resultCode;
    private String resultDesc;

    public String getResultCode() {
        return resultCode;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    @Override
    public String toString() {
        return "Result{" +
                "resultCode='" + resultCode + '\'' +
                ", resultDesc='" + resultDesc + '\'' +
                '}';
    }
}
