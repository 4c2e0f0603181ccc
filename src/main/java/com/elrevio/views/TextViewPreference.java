package com.elrevio.views;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Preference that shows a piece of text: its title and summary in the list and, when tapped, a
 * dialog with its dialog title and its dialog message as scrollable text (links clickable) and
 * only an OK button. When a click listener is set, the listener handles the tap instead of the
 * dialog (e.g. Settings opens the view named by the dialog title).
 */
public class TextViewPreference extends DialogPreference {

    public TextViewPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(null);
    }

    @Override
    protected void onClick() {
        if (getOnPreferenceClickListener() != null) {
            // The click listener decides what a tap does.
            return;
        }
        super.onClick();
    }

    @Override
    protected View onCreateDialogView() {
        Context context = getContext();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        TextView textView = new TextView(context);
        textView.setPadding(padding, padding, padding, padding);
        CharSequence message = getDialogMessage();
        textView.setText(message != null ? message : "");
        Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(textView);
        return scrollView;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // The message is in the dialog view, not repeated by the builder.
        builder.setMessage(null);
    }
}
