/*
 * Serializable data holder for one order, with plain getters and setters over its fields and a
 * toString that prints every field. Amounts are boxed Float and counts and codes are boxed
 * Integer, so any field can stay null until it is set. It nests a CarTypes object and a Result,
 * and it can also hold a car type by the numeric id in car_typeID.
 */
package com.meldenix.rentcar.bean;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java computes one from the class shape; adding or removing a
 * field changes it and breaks reading objects serialized before the change.
 */
public class Order implements Serializable{
    /**
     * Times are held as plain strings; no parsing or format check happens in this class.
     */
    private String create_tm;

    private String order_id;

    /**
     * Unboxing a null getter into a primitive, as in int d = getDays(), throws
     * NullPointerException, and the same holds for every boxed field here.
     */
    private Integer days;

    /**
     * price and cur_price are separate fields and the setters never keep them in step.
     */
    private Float price;

    private Float cur_price;

    private String get_time;

    private Integer get_type;

    private Integer return_type;

    /**
     * The status, get_type, return_type and isPay codes are stored as received; this class defines
     * no constants or checks for their values.
     */
    private Integer status;

    /**
     * toString includes the phone number, so logging an Order writes it out in full.
     */
    private String phone_num;

    private String get_addr;

    private String return_addr;

    private Float insurance;

    private Integer child_seat;

    private Float service_fee;

    private Float petrol_costs;

    private Float other_costs;

    private String get_driver;

    private String return_driver;

    private String return_time;

    private Float seat_costs;

    private Float car_costs;

    private Float assign_costs;

    private Integer isPay;

    /**
     * Serializing an Order fails with NotSerializableException unless CarTypes and Result are
     * Serializable as well.
     */
    private CarTypes carTypeObj;

    private Result result;

    /**
     * Carries the car type as an id next to carTypeObj; setting one never updates the other.
     */
    private Integer car_typeID;

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public Integer getDays() {
        return days;
    }

    public void setDays(Integer days) {
        this.days = days;
    }

    public Float getPrice() {
        return price;
    }

    public void setPrice(Float price) {
        this.price = price;
    }



    public String getGet_time() {
        return get_time;
    }

    public void setGet_time(String get_time) {
        this.get_time = get_time;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getPhone_num() {
        return phone_num;
    }

    public void setPhone_num(String phone_num) {
        this.phone_num = phone_num;
    }

    public String getGet_addr() {
        return get_addr;
    }

    public void setGet_addr(String get_addr) {
        this.get_addr = get_addr;
    }



    public Float getInsurance() {
        return insurance;
    }

    public void setInsurance(Float insurance) {
        this.insurance = insurance;
    }

    public Integer getChild_seat() {
        return child_seat;
    }

    public void setChild_seat(Integer child_seat) {
        this.child_seat = child_seat;
    }

    public Float getService_fee() {
        return service_fee;
    }

    public void setService_fee(Float service_fee) {
        this.service_fee = service_fee;
    }

    public Float getPetrol_costs() {
        return petrol_costs;
    }

    public void setPetrol_costs(Float petrol_costs) {
        this.petrol_costs = petrol_costs;
    }

    public Float getOther_costs() {
        return other_costs;
    }

    public void setOther_costs(Float other_costs) {
        this.other_costs = other_costs;
    }

    public String getGet_driver() {
        return get_driver;
    }

    public void setGet_driver(String get_driver) {
        this.get_driver = get_driver;
    }

    public String getReturn_time() {
        return return_time;
    }

    public void setReturn_time(String return_time) {
        this.return_time = return_time;
    }

    public Float getSeat_costs() {
        return seat_costs;
    }

    public void setSeat_costs(Float seat_costs) {
        this.seat_costs = seat_costs;
    }

    public Float getCar_costs() {
        return car_costs;
    }

    public void setCar_costs(Float car_costs) {
        this.car_costs = car_costs;
    }

    public Float getAssign_costs() {
        return assign_costs;
    }

    public void setAssign_costs(Float assign_costs) {
        this.assign_costs = assign_costs;
    }

    public Integer getIsPay() {
        return isPay;
    }

    public void setIsPay(Integer isPay) {
        this.isPay = isPay;
    }

    public String getCreate_tm() {
        return create_tm;
    }

    public void setCreate_tm(String create_tm) {
        this.create_tm = create_tm;
    }

    public CarTypes getCarTypeObj() {
        return carTypeObj;
    }

    public void setCarTypeObj(CarTypes carTypeObj) {
        this.carTypeObj = carTypeObj;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public Float getCur_price() {
        return cur_price;
    }

    public void setCur_price(Float cur_price) {
        this.cur_price = cur_price;
    }

    public Integer getGet_type() {
        return get_type;
    }

    public void setGet_type(Integer get_type) {
        this.get_type = get_type;
    }

    public Integer getReturn_type() {
        return return_type;
    }

    public void setReturn_type(Integer return_type) {
        this.return_type = return_type;
    }

    public String getReturn_addr() {
        return return_addr;
    }

    public void setReturn_addr(String return_addr) {
        this.return_addr = return_addr;
    }

    public String getReturn_driver() {
        return return_driver;
    }

    public void setReturn_driver(String return_driver) {
        this.return_driver = return_driver;
    }

    public Integer getCar_typeID() {
        return car_typeID;
    }

    public void setCar_typeID(Integer car_typeID) {
        this.car_typeID = car_typeID;
    }

    /**
     * Fields are printed in an order different from their declaration; nested objects print
     * through their own toString, and null fields print as "null".
     */
    @Override
    public String toString() {
        return "Order{" +
                "order_id='" + order_id + '\'' +
                ", cur_price=" + cur_price +
                ", days=" + days +
                ", price=" + price +
                ", get_time='" + get_time + '\'' +
                ", get_type=" + get_type +
                ", return_type=" + return_type +
                ", status=" + status +
                ", phone_num='" + phone_num + '\'' +
                ", get_addr='" + get_addr + '\'' +
                ", return_addr='" + return_addr + '\'' +
                ", insurance=" + insurance +
                ", child_seat=" + child_seat +
                ", service_fee=" + service_fee +
                ", petrol_costs=" + petrol_costs +
                ", other_costs=" + other_costs +
                ", get_driver='" + get_driver + '\'' +
                ", return_driver='" + return_driver + '\'' +
                ", return_time='" + return_time + '\'' +
                ", seat_costs=" + seat_costs +
                ", car_costs=" + car_costs +
                ", assign_costs=" + assign_costs +
                ", isPay=" + isPay +
                ", create_tm='" + create_tm + '\'' +
                ", carTypeObj=" + carTypeObj +
                ", result=" + result +
                ", car_typeID=" + car_typeID +
                '}';
    }
}
