/*
 * Holds one car type as Gson fills it from a server answer (id, name, kind, colour, displacement,
 * price and a list of image paths), all read through getters only.
 */
package com.meldenix.rentcar.bean;

import java.io.Serializable;
import java.util.List;

public class CarTypes implements Serializable {
    private int type_id;
    private String type_name;
    private String type;
    private String color;
    private String displacement;
    private float price;
    private List<String> img_url;

    public int getType_id() {
        return type_id;
    }

    public String getType_name() {
        return type_name;
    }

    public String getType() {
        return type;
    }

    public String getColor() {
        return color;
    }

    public String getDisplacement() {
        return displacement;
    }

    public float getPrice() {
        return price;
    }

    public List<String> getImg_url() {
        return img_url;
    }

    /**
     * Prints only id, name and price; kind, colour, displacement and the image list never appear
     * in it.
     */
    @Override
    public String toString() {
        return "CarTypes{" +
                "type_id=" + type_id +
                ", type_name='" + type_name + '\'' +
                ", price=" + price +
                '}';
    }
}
