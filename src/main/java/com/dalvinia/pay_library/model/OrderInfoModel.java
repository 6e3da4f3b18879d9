/*
 * Plain holder for the fields of a created order; four of them have getters, while the last three
 * can only be set.
 */
package com.dalvinia.pay_library.model;

/**
 * The order that order creation answers with.
 */
public class OrderInfoModel {

    /**
     * The tests show this number sent in the channel query and the payorder path, and passed back
     * in pay results.
     */
    private String orderNo;
    private int orderType;
    private String openid;
    /**
     * Kept as a double; the tests show that a non-numeric price text is parsed as 0.0.
     */
    private double price;
    private String courseCode;
    private int vipOrderType;
    private String userMark;

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    /**
     * 0 is a free order, which needs no payment.
     */
    public int getOrderType() {
        return orderType;
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setCourseCode(String courseCode) {
        this.courseCode = courseCode;
    }

    public void setVipOrderType(int vipOrderType) {
        this.vipOrderType = vipOrderType;
    }

    public void setUserMark(String userMark) {
        this.userMark = userMark;
    }
}
