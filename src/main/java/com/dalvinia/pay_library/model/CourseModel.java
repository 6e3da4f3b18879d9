/*
 * Carries the course data shown in the payment flow: name, price, a base interest card, the lists
 * of interest cards and payment methods, the agreement flag and the protocol text. It is filled in
 * through setters and read back through getters.
 */
package com.dalvinia.pay_library.model;

import java.util.ArrayList;
import java.util.List;

public class CourseModel {

    private String courseName;
    /**
     * The price is kept as text, so no arithmetic is done on it here.
     */
    private String coursePrice;
    private InterestCardModel baseInterestCardModel;
    private List<InterestCardModel> interestCardModelList;
    private List<PayMethodModel> payMethodModelList;
    /**
     * The agreement starts unaccepted until setCheckedAgreement(true) is called.
     */
    private boolean checkedAgreement = false;
    private String protocol;

    public boolean isCheckedAgreement() {
        return checkedAgreement;
    }

    public void setCheckedAgreement(boolean checkedAgreement) {
        this.checkedAgreement = checkedAgreement;
    }

    /**
     * When unset, returns a new empty list that is not stored, so items added to it are lost; set
     * a list first in order to mutate it.
     */
    public List<PayMethodModel> getPayMethodModelList() {
        return null == payMethodModelList ? new ArrayList<PayMethodModel>() : payMethodModelList;
    }

    public void setPayMethodModelList(List<PayMethodModel> payMethodModelList) {
        this.payMethodModelList = payMethodModelList;
    }

    /**
     * Unlike the payment method list, this returns null when unset.
     */
    public List<InterestCardModel> getInterestCardModelList() {
        return interestCardModelList;
    }

    public void setInterestCardModelList(List<InterestCardModel> interestCardModelList) {
        this.interestCardModelList = interestCardModelList;
    }

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public String getCoursePrice() {
        return coursePrice;
    }

    public void setCoursePrice(String coursePrice) {
        this.coursePrice = coursePrice;
    }

    public InterestCardModel getBaseInterestCardModel() {
        return baseInterestCardModel;
    }

    public void setBaseInterestCardModel(InterestCardModel baseInterestCardModel) {
        this.baseInterestCardModel = baseInterestCardModel;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }
}
