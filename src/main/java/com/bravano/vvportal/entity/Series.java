/*
 * The Goods subclass that Message.fromJson picks when accessoryType isn't 1; it adds thumb.
 */
package com.bravano.vvportal.entity;

public class Series extends Goods {
    public String thumb;
}
