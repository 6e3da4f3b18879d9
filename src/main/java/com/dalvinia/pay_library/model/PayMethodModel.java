/*
 * Plain holder for one pay channel as it is parsed, plus an isChecked flag for the sheet's
 * selection.
 */
package com.dalvinia.pay_library.model;

/**
 * A pay channel of the pay sheet. payType 0 is Alipay, 1 WeChat.
 */
public class PayMethodModel {

    /**
     * id and status have setters only; nothing here reads them back.
     */
    private int id;
    private String name;
    private String code;
    private String icon;
    private int status;
    private int payType;

    private boolean isChecked;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * The tests show that the parser stores the icon with the image host already prefixed, so this
     * returns a full URL.
     */
    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}
