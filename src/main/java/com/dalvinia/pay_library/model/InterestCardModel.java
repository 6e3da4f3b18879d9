/*
 * Holds one interest card's amount, name, remark, code, remaining count and checked flag. The
 * adapters read and flip the checked flag.
 */
package com.dalvinia.pay_library.model;

public class InterestCardModel {

    private double amount;

    private String rightsRemark;
    private String rightsName;

    /**
     * Defaults to false; InterestsCardAdapter's refreshList keeps at most one card true.
     */
    private boolean isChecked;

    private int code;
    /**
     * InterestsCardAdapter shows this count only when it is above zero.
     */
    private int rightsNum;

    /**
     * Converts the double by string concatenation, so an amount of 5 comes back as "5.0" and the
     * default is "0.0".
     */
    public String getAmount() {
        return amount + "";
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getRightsRemark() {
        return rightsRemark;
    }

    public void setRightsRemark(String rightsRemark) {
        this.rightsRemark = rightsRemark;
    }

    /**
     * A null name reads as "", so a row's name text is never null.
     */
    public String getRightsName() {
        return null == rightsName ? "" : rightsName;
    }

    public void setRightsName(String rightsName) {
        this.rightsName = rightsName;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getRightsNum() {
        return rightsNum;
    }

    public void setRightsNum(int rightsNum) {
        this.rightsNum = rightsNum;
    }
}
