/*
 * Describes one server entry: country name and code, address, and its source text.
 */
package com.elvozo.org.newmodel;

public class DataItem {
    private String country, countryCode, ip, source;

    public String getCountry() {
        return country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getIp() {
        return ip;
    }

    public String getSource() {
        return source;
    }
}
