/*
 * Carries the plan's picture, id and name and the buyer's login name to the order screen, plus
 * three switches for the price, card activation and Alipay. It is Serializable because Payment
 * puts it into the Intent as an extra and OrderActivity reads it back with getSerializableExtra.
 * Every field is null or false until set, and OrderActivity sends a null planId or loginName as an
 * empty string.
 */
package com.ixdalio.rx.payment.model;

import java.io.Serializable;

/**
 * What the order screen shows for a plan and which ways to activate it offers.
 */
public class PlanOrderConfiguration implements Serializable {

    private String image;
    private String planId;
    private String planName;
    private String loginName;
    /**
     * When false, no order is made on opening the screen; the first Alipay tap makes it instead.
     */
    private boolean showPrice;
    private boolean showActivateCard;
    private boolean showAlipay;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public boolean isShowPrice() {
        return showPrice;
    }

    public void setShowPrice(boolean showPrice) {
        this.showPrice = showPrice;
    }

    public boolean isShowActivateCard() {
        return showActivateCard;
    }

    public void setShowActivateCard(boolean showActivateCard) {
        this.showActivateCard = showActivateCard;
    }

    public boolean isShowAlipay() {
        return showAlipay;
    }

    public void setShowAlipay(boolean showAlipay) {
        this.showAlipay = showAlipay;
    }
}
