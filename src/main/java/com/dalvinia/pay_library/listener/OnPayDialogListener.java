/*
 * Single no-argument onDismiss hook, held in ConfigModel alongside the pay listener.
 */
package com.dalvinia.pay_library.listener;

public interface OnPayDialogListener {
    void onDismiss();
}
