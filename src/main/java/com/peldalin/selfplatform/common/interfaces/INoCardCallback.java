package com.peldalin.selfplatform.common.interfaces;

/**
 * answer of the no-card dialog
 */
public interface INoCardCallback {

    /**
     * @param isBind true: the user wants to bind a card now
     */
    void isBindNow(boolean isBind);
}
