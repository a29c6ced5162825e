/*
 * Interface with no methods; implementing it imposes no obligations.
 */
package com.bravano.vvportal.interfaces;

public interface OnPersonalPageSelectedListener {
}
