/*
 * Shows short toasts centered on screen by inflating my_toast_layout and putting the message into
 * its toast_text view. The two overloads differ only in taking a string or a string resource id.
 */
package com.dalvinia.pay_library.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvinia.pay_library.R;

public class ToastManager {

    public static void showShortToast(Context context, String msg) {
        // makeText is called with empty text only to get a Toast instance, and setView then
        // replaces its content with the inflated layout.
        Toast toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.my_toast_layout, null);
        TextView textView = layout.findViewById(R.id.toast_text);
        textView.setText(msg);
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

    }

    public static void showShortToast(Context context, int msg) {
        Toast toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.my_toast_layout, null);
        TextView textView = layout.findViewById(R.id.toast_text);
        // Here the int goes to TextView.setText(int), so it must be a valid string resource id, or
        // Resources.NotFoundException is thrown.
        textView.setText(msg);
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

    }
}
