package com.prisaza.bitpocket.components;

/**
 * Receives the password (or the matched gesture) that a confirm dialog accepted.
 */
public interface OnPasswordConfirmListener {
    void onPasswordConfirm(String password);
}
