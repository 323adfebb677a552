package com.branefen.bean;

/**
 * One row of the country-code list: the country's name and its calling code.
 */
public class CountryCodePair {
    /**
     * Set only by the constructor; a pair never changes afterwards.
     */
    private String country;
    private String code;

    public CountryCodePair(String country, String code) {
        this.country = country;
        this.code = code;
    }

    public String getCountry() {
        return country;
    }

    public String getCode() {
        return code;
    }
}
