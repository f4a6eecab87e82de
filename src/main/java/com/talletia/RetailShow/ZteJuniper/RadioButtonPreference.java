/*
 * A checkbox preference that uses the preference_widget_radiobutton widget layout and lets its
 * title wrap. After each click's normal toggle it notifies an optional listener.
 */
package com.talletia.RetailShow.ZteJuniper;

import android.content.Context;
import android.content.res.Resources;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class RadioButtonPreference extends CheckBoxPreference {
    public RadioButtonPreference(Context context){
        this(context, null);
    }

    public RadioButtonPreference(Context context, AttributeSet attrs){
        // Looks up the platform's checkBoxPreferenceStyle attribute by name, so the default style
        // matches a stock checkbox preference; getIdentifier returns 0 if the attribute isn't
        // found.
        this(context, attrs, Resources.getSystem().getIdentifier("checkBoxPreferenceStyle", "attr", "android"));
    }

    public RadioButtonPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWidgetLayoutResource(R.layout.preference_widget_radiobutton);
    }

    @Override
    protected void onBindView(View view){
        super.onBindView(view);

        TextView title = view.findViewById(android.R.id.title);
        if(title != null){
            // Lets a long title wrap instead of being cut to one line, up to three lines.
            title.setSingleLine(false);
            title.setMaxLines(3);
        }
    }

    public interface ClickListener{
        void onRadioSelected(RadioButtonPreference preference);
    }

    /**
     * While this is null, clicks only toggle the checked state.
     */
    private ClickListener listener = null;

    public void setClickListener(ClickListener listener){
        this.listener = listener;
    }

    @Override
    public void onClick(){
        // Toggles as the checkbox does, then tells the listener, if one is set.
        super.onClick();
        if(listener != null){
            listener.onRadioSelected(this);
        }
    }
}
