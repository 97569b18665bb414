/*
 * Lets the web layer repaint the area behind the system bars through a "Bars" plugin with one
 * method, setColors. setColors parses the "top" and "bottom" strings and hands the results to
 * setWindowColors on the UI thread. setWindowColors paints the window's decor view, also sets the
 * bar colors directly on older Android versions, and then resolves the call.
 */
package com.galvatix.wowme;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Window;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Bars")
public class BarsPlugin extends Plugin {

    /**
     * Fills the upper half of its bounds with one color and the lower half with the other. For
     * bounds running from y 0 to 1001, mid is 0 + 1001/2 = 500, so rows 0 to 499 get top and rows
     * 500 to 1000 get bottom.
     */
    public static final class SplitDrawable extends Drawable {
        private final int top, bottom;
        private final Paint paint = new Paint();

        public SplitDrawable(int top, int bottom) {
            this.top = top;
            this.bottom = bottom;
        }

        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            int mid = b.top + b.height() / 2;
            paint.setColor(top);
            canvas.drawRect(b.left, b.top, b.right, mid, paint);
            paint.setColor(bottom);
            canvas.drawRect(b.left, mid, b.right, b.bottom, paint);
        }

        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(ColorFilter cf) {}
        /**
         * Colors from parse always carry full alpha, because only six-digit strings get through,
         * so reporting OPAQUE matches what is drawn.
         */
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    private void setWindowColors(Integer top, Integer bottom, PluginCall call) {
        Window w = getActivity().getWindow();

        // Both colors give a split background and only top gives a solid one. With only bottom, or
        // with neither, the decor background is left as it was.
        if (top != null && bottom != null) {
            w.getDecorView().setBackground(new SplitDrawable(top, bottom));
        } else if (top != null) {
            w.getDecorView().setBackgroundColor(top);
        }

        // Below API 35 the bar colors are also set through these setters. From API 35 on, only the
        // decor background set above changes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            if (top != null) w.setStatusBarColor(top);
            if (bottom != null) w.setNavigationBarColor(bottom);
        }
        call.resolve();
    }

    private static Integer parse(String s) {
        // Only "#" followed by exactly six hex digits is accepted, so "#FFF", "#80FFFFFF" or null
        // give null, and that side is left unchanged.
        if (s == null || !s.matches("#[0-9A-Fa-f]{6}")) return null;
        try { return Color.parseColor(s); } catch (IllegalArgumentException e) { return null;}
    }

    @PluginMethod
    public void setColors(PluginCall call) {
        Integer top = parse(call.getString("top"));
        Integer bottom = parse(call.getString("bottom"));
        // Both colors are parsed before the hop to the UI thread, and the call is resolved there
        // after painting.
        getActivity().runOnUiThread(() -> setWindowColors(top, bottom, call));
    }

}
