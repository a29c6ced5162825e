/*
 * Scanned QR data; BookStoreActivity shelves by userId and itemId and builds the detail URL from
 * both identifiers.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

public class QRResult implements Serializable {
    public int openType;
    public int itemId;
    public int companyId;
    public String companyIdentifier;
    public String itemIdentifier;
    public String code;
    public int userId;
    public int payStatus;
    public boolean activateSuccess;
}
