/*
 * Stand-in for the acplibrary loading dialog, which no registry serves: a spinner on a plain
 * dialog. Only the members the app calls.
 */
package cc.cloudist.acplibrary;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

/**
 * Builds a ProgressBar dialog whose builder tints the spinner with the theme color, makes its
 * minimum side the text size in dp (48 at density 2 gives 96 px) and fills the window with the
 * fade color.
 */
public class ACProgressFlower extends Dialog {

    public ACProgressFlower(Context context) {
        super(context);
        setContentView(new ProgressBar(context));
    }

    private ACProgressFlower(Builder builder) {
        super(builder.context);
        ProgressBar spinner = new ProgressBar(builder.context);
        spinner.getIndeterminateDrawable().setColorFilter(builder.themeColor, PorterDuff.Mode.SRC_IN);
        int size = (int) (builder.textSize * builder.context.getResources().getDisplayMetrics().density);
        spinner.setMinimumWidth(size);
        spinner.setMinimumHeight(size);
        setContentView(spinner);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(builder.fadeColor));
        }
    }

    public static class Builder {
        private final Context context;
        private int textSize = 48;
        private int themeColor = 0xFFFFFFFF;
        private int fadeColor = 0xFF444444;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder textSize(int size) {
            this.textSize = size;
            return this;
        }

        public Builder themeColor(int color) {
            this.themeColor = color;
            return this;
        }

        public Builder fadeColor(int color) {
            this.fadeColor = color;
            return this;
        }

        public ACProgressFlower build() {
            return new ACProgressFlower(this);
        }
    }
}
