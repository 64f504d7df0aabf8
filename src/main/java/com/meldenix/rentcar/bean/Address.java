package com.meldenix.rentcar.bean;

import com.google.gson.Gson;

import java.io.Serializable;

public class Address implements Serializable {
    private String address;

    public String getAddress() {
        return address;
    }

    /**
     * JSON, so that a stored list's toString() reads back with Gson.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
