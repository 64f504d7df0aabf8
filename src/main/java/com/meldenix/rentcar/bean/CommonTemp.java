package com.meldenix.rentcar.bean;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 充值档位
 */
public class CommonTemp implements Serializable {
    private String title;
    private int level;

    public String getTitle() {
        return title;
    }

    public int getLevel() {
        return level;
    }

    /**
     * JSON, so that a stored list's toString() reads back with Gson.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
