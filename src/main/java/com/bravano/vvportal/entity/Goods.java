/*
 * Serializable base for Book and Series, holding identifiers, name, price and the payed value.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

public class Goods implements Serializable {
    public int id;
    public String name;
    public double curPrice;
    public int payed;
    public int companyId;
    public String companyIdentifier;
    public String identifier;
}
