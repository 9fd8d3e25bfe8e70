package com.jalnetia.resmd.regulatory;

/**
 * Receives the answer of a yes/no question, such as the one AskUserDialogFragment asks.
 */
public interface PositiveNegativeListener {

    void doPositiveClick();

    void doNegativeClick();
}
