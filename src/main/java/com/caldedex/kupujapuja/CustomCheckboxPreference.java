/*
 * This checkbox preference lets the standard binding run, then looks up the bound title view and
 * turns off single-line mode so long titles wrap. Its four constructors pass straight through to
 * CheckBoxPreference.
 */
package com.caldedex.kupujapuja;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * CheckBoxPreference whose title may span several lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // allow the title to wrap onto several lines
        TextView tv = (TextView) holder.findViewById(android.R.id.title);
        // The layout may have no title view, in which case nothing changes.
        if (tv != null) {
            tv.setSingleLine(false);
        }
    }
}
