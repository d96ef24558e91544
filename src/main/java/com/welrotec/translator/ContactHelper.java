/*
 * Builds a contact dialog entirely in code: a title, a hint, a QR image and a note are stacked
 * vertically in a LinearLayout, wrapped in a ScrollView so tall content fits small screens, and
 * shown in an AlertDialog with one close button. dp converts the sizes from density-independent
 * units to pixels.
 */
package com.welrotec.translator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class ContactHelper {
    private ContactHelper() { }

    static void show(final Activity activity) {
        // A finishing activity cannot host a new dialog window, so the call is skipped.
        if (activity == null || activity.isFinishing()) return;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = dp(activity, 18);
        root.setPadding(pad, pad, pad, dp(activity, 12));

        TextView title = new TextView(activity);
        title.setText("联系我们");
        title.setTextColor(Color.rgb(18, 25, 38));
        title.setTextSize(20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        root.addView(title, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView tip = new TextView(activity);
        tip.setText("微信扫码添加客服");
        tip.setTextColor(Color.rgb(91, 102, 120));
        tip.setTextSize(14);
        tip.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tipParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tipParams.setMargins(0, dp(activity, 6), 0, dp(activity, 12));
        root.addView(tip, tipParams);

        ImageView qrImage = new ImageView(activity);
        qrImage.setImageResource(R.drawable.contact_wechat_qr);
        // Keeps the image's aspect ratio while the max width and height below cap it at 320 by 430
        // dp.
        qrImage.setAdjustViewBounds(true);
        qrImage.setMaxWidth(dp(activity, 320));
        qrImage.setMaxHeight(dp(activity, 430));
        qrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(qrImage, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView note = new TextView(activity);
        note.setText("添加时请备注来意");
        note.setTextColor(Color.rgb(115, 126, 145));
        note.setTextSize(13);
        note.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        noteParams.setMargins(0, dp(activity, 10), 0, 0);
        root.addView(note, noteParams);

        // The ScrollView lets the whole column scroll when the QR image and text exceed the screen
        // height.
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(root);

        new AlertDialog.Builder(activity)
                .setView(scrollView)
                .setPositiveButton("关闭", null)
                .show();
    }

    static int dp(Context context, int value) {
        // Rounds to the nearest pixel; at density 2.75, 18 dp gives 18 × 2.75 + 0.5 = 50.0, so 50
        // px.
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
