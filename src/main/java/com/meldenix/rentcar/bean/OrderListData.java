/*
 * Holds one page of an order list as Gson fills it: the orders on this page, the total count, and
 * whether a next page exists and which number it has.
 */
package com.meldenix.rentcar.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class OrderListData implements Serializable {
    private boolean hasNext;
    private int nextPage;
    private int totalCount;
    private ArrayList<Order> result;

    public boolean isHasNext() {
        return hasNext;
    }

    public int getNextPage() {
        return nextPage;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public ArrayList<Order> getResult() {
        return result;
    }

    /**
     * The list goes through ArrayList.toString, which calls each Order's own toString.
     */
    @Override
    public String toString() {
        return "OrderListData{" +
                "hasNext=" + hasNext +
                ", nextPage=" + nextPage +
                ", totalCount=" + totalCount +
                ", result=" + result +
                '}';
    }
}
