package com.app.ehang.copter.bean;

/**
 * A row of the country list: type 0 is a letter header (ab), type 1 a country with its English
 * and Chinese names (read from the country JSON).
 */
public class CountryBean {
    private int type;
    private String ab;
    private String country_name_en;
    private String country_name_cn;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getAb() {
        return ab;
    }

    public void setAb(String ab) {
        this.ab = ab;
    }

    public String getCountry_name_en() {
        return country_name_en;
    }

    public String getCountry_name_cn() {
        return country_name_cn;
    }
}
