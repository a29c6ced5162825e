/*
 * Logged-in member; id keys local data, and token goes with buy list requests.
 */
package com.bravano.vvportal.entity;

public class Member {
    public int id;
    public int type;
    public String token;
}
