/*
 * Serializable response holder for an order list: an OrderListData payload, totals for days and
 * price, and the server's Result.
 */
package com.meldenix.rentcar.bean;

import java.io.Serializable;

public class OrderListInfo implements Serializable {
    private OrderListData data;
    /**
     * The totals are primitives, so if they are never set they read as 0 and 0.0f, and no value
     * can be told apart from a real zero.
     */
    private int total_days;
    private float total_price;
    private Result result;

    public OrderListData getData() {
        return data;
    }

    public void setData(OrderListData data) {
        this.data = data;
    }

    public int getTotal_days() {
        return total_days;
    }

    public void setTotal_days(int total_days) {
        this.total_days = total_days;
    }

    public float getTotal_price() {
        return total_price;
    }

    public void setTotal_price(float total_price) {
        this.total_price = total_price;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    /**
     * The data and result parts print through their own toString, or as "null" when they are not
     * set.
     */
    @Override
    public String toString() {
        return "OrderListInfo{" +
                "data=" + data +
                ", total_days=" + total_days +
                ", total_price=" + total_price +
                ", result=" + result +
                '}';
    }
}
