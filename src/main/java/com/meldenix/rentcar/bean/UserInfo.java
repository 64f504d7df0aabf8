/*
 * Serves as both request and answer for account calls: username, passwd, code, user_id and old_pwd
 * have only setters and are filled before sending, while token, uid and result have only getters
 * and are filled by Gson from the answer.
 */
package com.meldenix.rentcar.bean;

import java.io.Serializable;

public class UserInfo implements Serializable {
    private String username;
    private String passwd;
    private String code;
    private String user_id;
    private String old_pwd;
    private String token;
    private String uid;
    private Result result;

    /**
     * No-argument constructor for filling through setters, and for Gson.
     */
    public UserInfo() {
    }

    public UserInfo(String username) {
        this.username = username;
    }

    public UserInfo(String username, String passwd) {
        this.username = username;
        this.passwd = passwd;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setOld_pwd(String old_pwd) {
        this.old_pwd = old_pwd;
    }

    public Result getResult() {
        return result;
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Leaves out passwd, old_pwd, code and token, so printing it does not show them.
     */
    @Override
    public String toString() {
        return "UserInfo{" +
                "username='" + username + '\'' +
                ", uid='" + uid + '\'' +
                ", result=" + result +
                '}';
    }
}
