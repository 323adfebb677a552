/*
 * Holds one purchase as plain mutable fields: every field starts null (amount 0) until its setter
 * is called, and no setter checks or converts the value it is given.
 */
package com.branefen.bean;

/**
 * What the game hands to pay: the product, its store type ("inapp" or "subs"), the game server and
 * the amount; handed back in PayCallBack.
 */
public class PayInfo {
    private String productId;
    private String skuType;
    private String serverId;
    /**
     * productType is kept apart from skuType, and nothing in this class links the two.
     */
    private String productType;
    private int amount;
    /**
     * ext is carried exactly as given; nothing here reads or parses it.
     */
    private String ext;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getSkuType() {
        return skuType;
    }

    public void setSkuType(String skuType) {
        this.skuType = skuType;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    @Override
    public String toString() {
        // Prints every field, with null ones as the word null, so the text suits logs; ext is
        // included as it stands.
        return "PayInfo{productId=" + productId + ", skuType=" + skuType + ", serverId=" + serverId
                + ", productType=" + productType + ", amount=" + amount + ", ext=" + ext + "}";
    }
}
