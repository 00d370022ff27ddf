/*
 * Adds nothing to Button; the context-and-attributes constructor lets layouts inflate it from XML.
 */
package com.norbevia.todaysaying;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomButton extends Button {

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
