package com.bravano.vvportal.entity;

public class Book extends Goods {
    public int type;
    public String cover;
    /** The percent of curPrice that is paid. */
    public int discount;
}
