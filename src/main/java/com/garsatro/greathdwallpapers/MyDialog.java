/*
 * Builds its whole view in code. Any type other than "about", null included, gives the Help title
 * and text. The text sits padded inside a ScrollView so that long text can scroll.
 */
package com.garsatro.greathdwallpapers;

import android.app.Dialog;
import android.content.Context;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The Help ("dialog") and About ("about") dialogs of the options menu.
 */
public class MyDialog extends Dialog {

    public MyDialog(Context context, String type) {
        super(context);
        boolean about = "about".equals(type);
        setTitle(about ? R.string.about_title : R.string.help_title);

        TextView text = new TextView(context);
        text.setText(about ? R.string.about_text : R.string.help_text);
        text.setPadding(20, 20, 20, 20);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(text);
        setContentView(scroll);
    }
}
