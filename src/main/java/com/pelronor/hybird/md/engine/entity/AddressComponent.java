/*
 * Address parts of a reverse-geocoding result. Any field may be null.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * 逆地理编码的地址组成
 */
public class AddressComponent {
    public String country;
    public String province;
    public String city;
    public String district;
    public String street;
}
