/*
 * Base for pages built in code. A subclass sets content in onCreate, then calls text() and
 * button() to append views to it in order. onResume sets visible and posts ticker, which calls
 * refresh() and reposts itself every second; onPause clears visible and removes the pending
 * ticker, so refresh() runs only while the page is shown.
 */
package org.elvenor.detection;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A page built in code as one column of texts and buttons in content, with a status refresh
 * every second while the page is visible.
 */
abstract class FormActivity extends Activity {
    /**
     * Must be set before text() or button() is called, since both add their view to it.
     */
    LinearLayout content;
    boolean visible;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable ticker = new Runnable() {
        @Override public void run() {
            // Stops a tick that was already posted when the page was hidden.
            if (!visible) return;
            refresh();
            handler.postDelayed(this, 1000L);
        }
    };

    abstract void refresh();

    /**
     * Converts dp to pixels, rounded: 20 dp at density 2.0 gives 40 px.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(Color.rgb(24, 42, 57));
        view.setPadding(0, dp(8), 0, dp(8));
        content.addView(view);
        return view;
    }

    Button button(String label, Runnable action) {
        Button view = new Button(this);
        view.setText(label);
        view.setAllCaps(false);
        // Full width and a fixed 54 dp high.
        content.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(54)));
        view.setOnClickListener(ignored -> action.run());
        return view;
    }

    void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

    @Override protected void onResume() {
        super.onResume();
        visible = true;
        handler.post(ticker);
    }

    @Override protected void onPause() {
        visible = false;
        // Removing the pending tick keeps a later onResume from starting a second loop beside it.
        handler.removeCallbacks(ticker);
        super.onPause();
    }
}
