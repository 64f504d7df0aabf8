/*
 * Gives several server answers one shape: Gson fills whichever fields a given answer has and
 * leaves the rest null or zero. The nested items field is the same class, so a config answer's
 * values (version, url, advisory number, insurance, child seat, service fee, assign) are read as
 * getItems().getX(). toString emits JSON, so a stored Common can be parsed back with Gson into
 * this same class.
 */
package com.meldenix.rentcar.bean;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The answer of the start-up requests (addresses, texts, balance, recharge levels, config, version)
 * and the config items themselves.
 */
public class Common implements Serializable {
    private Result result;
    private ArrayList<Address> addresses;
    private String address;
    private String content;
    private String link;
    /**
     * Zero, not null, when an answer carries no balance, since a float field has no absent value.
     */
    private float money;
    private ArrayList<CommonTemp> rechargeDTO;
    private Common items;
    private String version;
    private String url;
    private String advisoryNumber;
    private String insurance;
    private String child_seat;
    private String service_fee;
    private String assign;

    public Result getResult() {
        return result;
    }

    public ArrayList<Address> getAddresses() {
        return addresses;
    }

    public String getAddress() {
        return address;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public float getMoney() {
        return money;
    }

    public ArrayList<CommonTemp> getRechargeDTO() {
        return rechargeDTO;
    }

    public Common getItems() {
        return items;
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getAdvisoryNumber() {
        return advisoryNumber;
    }

    public String getInsurance() {
        return insurance;
    }

    public String getChild_seat() {
        return child_seat;
    }

    public String getService_fee() {
        return service_fee;
    }

    public String getAssign() {
        return assign;
    }

    /**
     * JSON, so that the stored config reads back with Gson.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
