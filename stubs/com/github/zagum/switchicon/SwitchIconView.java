// Stand-in for the SwitchIconView library (not available here): an ImageView dimmed and greyed when disabled.
package com.github.zagum.switchicon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SwitchIconView extends ImageView {

    public SwitchIconView(Context context) {
        super(context);
    }

    public SwitchIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // The state is applied at once, animate or not, so it can be read back straight away.
    public void setIconEnabled(boolean enabled, boolean animate) {
        if (enabled) {
            clearColorFilter();
            setAlpha(1f);
        } else {
            // The grey tint and 0.4 alpha are fixed here, while the library takes its disabled
            // colour and alpha from attributes and draws a dash.
            setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
            setAlpha(0.4f);
        }
    }
}
