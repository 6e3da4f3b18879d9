package com.dalvinia.pay_library.listener;

public abstract interface OnPayDialogListener {
    /**
     * Stored in ConfigModel through setOnPayDialogListener; takes no arguments.
     */
    public abstract void onDismiss();
}
