package com.dalvinia.pay_library.listener;

public abstract interface OnPayActivityListener {
    /**
     * Stored in ConfigModel through setOnPayActivityListener; takes no arguments.
     */
    public abstract void onDestroy();
}
