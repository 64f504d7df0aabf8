/*
 * Serializable response holder that pairs a list of CarTypes with the Result carrying the server's
 * status.
 */
package com.meldenix.rentcar.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializing it works only if CarTypes and Result are Serializable too, or writeObject throws
 * NotSerializableException.
 */
public class CarList implements Serializable {
    private ArrayList<CarTypes> carTypes;
    private Result result;

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public ArrayList<CarTypes> getCarTypes() {
        return carTypes;
    }

    public void setCarTypes(ArrayList<CarTypes> carTypes) {
        this.carTypes = carTypes;
    }

    @Override
    public String toString() {
        return "CarList{" +
                "carTypes=" + carTypes +
                ", result=" + result +
                '}';
    }
}
