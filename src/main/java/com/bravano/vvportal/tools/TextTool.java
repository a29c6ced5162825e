/*
 * Computes a book's discounted price as curPrice × discount ÷ 100, rounded half-up to cents; for
 * example, 19.99 and 85 give 16.99.
 */
package com.bravano.vvportal.tools;

import com.bravano.vvportal.entity.Book;

import java.math.*;

public class TextTool {

    public static double calculateDiscountPrice(Book book) {
        return BigDecimal.valueOf(book.curPrice).multiply(BigDecimal.valueOf(book.discount)).movePointLeft(2)
                .setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
