/*
 * A ScrollView subclass that adds no behavior beyond a three-argument constructor.
 */
package com.evlalio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class TestSView extends ScrollView {
    public TestSView(Context context, AttributeSet attrs, int defStyle) {
        // Forwards all arguments unchanged to ScrollView.
        super(context, attrs, defStyle);
    }
}
