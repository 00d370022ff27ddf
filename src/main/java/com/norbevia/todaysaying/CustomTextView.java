/*
 * Adds nothing to TextView; the context-and-attributes constructor lets layouts inflate it from
 * XML.
 */
package com.norbevia.todaysaying;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
