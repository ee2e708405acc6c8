/*
 * A checkbox preference whose title may wrap onto several lines; the constructors pass straight to
 * CheckBoxPreference, and only view binding changes.
 */
package com.caldedex.layangdungorestu;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
    public CustomCheckboxPreference(Context context)
    {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        // Runs after super.onBindViewHolder so the default binding cannot replace the multi-line
        // setting; a layout without the standard title view is left as bound.
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        if(title != null)
        {
            title.setSingleLine(false);
        }
    }
}
