/*
 * Shows live text from the React Native side in a picture-in-picture window, using one of three
 * layouts built in code: a single scrolling text, two stacked halves, or a list of recent rows
 * with translations. PipTextModule reaches the running activity through the static instance field
 * and calls updateText, updateText2 or updateText3. Each of these builds its layout on first use
 * and only swaps text after that. onPictureInPictureModeChanged measures the PiP window into
 * scale, which applyPipScale uses to resize whichever views exist. Leaving PiP blanks the screen,
 * brings MainActivity forward and then finishes this activity.
 */
package com.bralavan.outeyeai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;
import java.util.List;

public class PipTextActivity extends Activity {

    private TextView textView;
    private TextView updateTextView;
    private ScrollView scrollView;
    private ScrollView updateScrollView;
    /**
     * Set in onCreate and cleared in onStop or onDestroy; PipTextModule reads it to forward
     * updates, and drops them while it is null.
     */
    public static PipTextActivity instance;
    private boolean isInPip = false;
    private boolean justExitedPip = false;
    /**
     * Read by setupShowLayout when the activity is created, so callers must set it before starting
     * the activity for that text to appear.
     */
    public static String currentText = "";
    private PowerManager.WakeLock wakeLock;

    private LinearLayout update2Container;
    private LinearLayout update3Container;

    private View dividerView;

    private ImageView imageView;

    /**
     * One list entry for updateText3; missing keys arrive here as empty strings, not null.
     */
    private static class RowData {
        String text;
        String translation;
        RowData(String t, String tr) { text = t; translation = tr; }
    }

    private LinearLayout listStack;
    private ScrollView listScrollView;

    private TextView topTextView;
    private TextView bottomTextView;
    private ScrollView topScrollView;
    private ScrollView bottomScrollView;

    /**
     * Ratio of PiP window width to screen width; it stays 1.0 until the first PiP measurement, so
     * views sized before then use full design sizes.
     */
    private float scale = 1.0f;

    // Converts a size from the 720px-wide design to physical pixels on this screen
    private int scaleFromDesignPx(int designPx) {
        // Example: on a 1080px-wide screen, 40 becomes 40 × 1.5 = 60; the added 0.5 makes the int
        // cast round to nearest.
        float w = getResources().getDisplayMetrics().widthPixels;
        return (int) (designPx * (w / 720f) + 0.5f);
    }

    /**
     * Resizes only views that already exist, multiplying each design size by scale. It must run
     * again after any layout is built so new views pick up the current PiP size. Example: on a
     * 1080px screen with scale 0.5, text set to 40 design px becomes 60 × 0.5 = 30px.
     */
    private void applyPipScale() {
        Log.d("MyPipTextActivity", "applyPipScale scale=" + scale);

        if (imageView != null) {
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            // The image is created at 180 design px; after this call it is 200 × scale instead.
            params.width = (int) (scaleFromDesignPx(200) * scale);
            params.height = (int) (scaleFromDesignPx(200) * scale);
            imageView.setLayoutParams(params);
        }

        if (textView != null) {
            // The initial text size is 30 design px; from this call onward it is 40 × scale.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFromDesignPx(40) * scale);
        }

        if (updateTextView != null) {
            updateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFromDesignPx(40) * scale);
            int padH = (int) (scaleFromDesignPx(30) * scale);
            int padV = (int) (scaleFromDesignPx(34) * scale);
            updateTextView.setPadding(padH, padV, padH, padV);
        }

        if (topTextView != null) {
            topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFromDesignPx(40) * scale);
            int p = (int) (scaleFromDesignPx(30) * scale);
            topTextView.setPadding(p, p, p, p);
        }
        if (bottomTextView != null) {
            bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFromDesignPx(40) * scale);
            int p = (int) (scaleFromDesignPx(30) * scale);
            bottomTextView.setPadding(p, p, p, p);
        }

        // Rows exist only once the list layout is built. Each row's original text is set to 68
        // here, so after this runs older rows no longer keep their smaller 64 size.
        if (listStack != null && update3Container != null) {
            int childCount = listStack.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = listStack.getChildAt(i);
                if (child instanceof LinearLayout) {
                    LinearLayout ll = (LinearLayout) child;
                    ll.setPadding(
                        (int) (scaleFromDesignPx(48) * scale),
                        (int) (scaleFromDesignPx(16) * scale),
                        (int) (scaleFromDesignPx(48) * scale),
                        (int) (scaleFromDesignPx(32) * scale)
                    );
                    if (ll.getChildCount() >= 1) {
                        // Relies on renderUpdateText3 adding the original text first and the
                        // translation second in each row.
                        TextView tvOriginal = (TextView) ll.getChildAt(0);
                        tvOriginal.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFromDesignPx(68) * scale);
                    }
                    if (ll.getChildCount() >= 2) {
                        TextView tvTranslation = (TextView) ll.getChildAt(1);
                        tvTranslation.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFromDesignPx(48) * scale);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MyPipTextActivity", "onCreate");
        // Published before the layout is built so the module can forward updates as soon as
        // possible.
        instance = this;

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Keeps the CPU running while the screen is off; the one-hour timeout lets it lapse even
        // if onDestroy never runs.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pip:text");
        wakeLock.acquire(3600000L);

        setupShowLayout(currentText);
        showPip();
    }

    private void setupShowLayout(String text) {
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(android.graphics.Color.parseColor("#D4ECFC"));
        container.setGravity(android.view.Gravity.CENTER);
        container.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));

        scrollView = new ScrollView(this);
        // Stretches the content to the viewport height, so short text stays vertically centred by
        // the CENTER gravity.
        scrollView.setFillViewport(true);

        LinearLayout scrollContent = new LinearLayout(this);
        scrollContent.setOrientation(LinearLayout.VERTICAL);
        scrollContent.setGravity(android.view.Gravity.CENTER);

        imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.empty_translation);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                scaleFromDesignPx(180),
                scaleFromDesignPx(180)
        );
        imageParams.gravity = android.view.Gravity.CENTER;
        imageView.setLayoutParams(imageParams);

        textView = new TextView(this);
        textView.setTextColor(android.graphics.Color.parseColor("#3D3D3D"));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFromDesignPx(30));
        textView.setGravity(android.view.Gravity.CENTER);
        textView.setLineSpacing(0f, 1.2f);
        textView.setIncludeFontPadding(false);
        textView.setText(text);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        textView.setLayoutParams(textParams);

        scrollContent.addView(imageView);
        scrollContent.addView(textView);

        scrollView.addView(scrollContent, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));

        container.addView(scrollView);
        setContentView(container);

        // Posted so the scroll runs after layout has measured the content; an immediate call would
        // see zero height.
        scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
    }

    public void updateText(String text) {
        // Stored on the caller's thread before the UI work is queued, so an activity created later
        // still starts with the newest text.
        currentText = text;
        runOnUiThread(() -> {
            // The first call replaces whatever content view is showing with a top-left aligned
            // text layout; later calls change its text and show it again if another layout
            // replaced it.
            if (updateTextView == null) {
                LinearLayout container = new LinearLayout(this);
                container.setOrientation(LinearLayout.VERTICAL);
                container.setBackgroundColor(android.graphics.Color.parseColor("#D4ECFC"));
                container.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                ));
                updateScrollView = new ScrollView(this);
                updateScrollView.setFillViewport(true);
                LinearLayout scrollContent = new LinearLayout(this);
                scrollContent.setOrientation(LinearLayout.VERTICAL);
                scrollContent.setGravity(android.view.Gravity.START | android.view.Gravity.TOP);
                updateTextView = new TextView(this);
                updateTextView.setTextColor(android.graphics.Color.parseColor("#3D3D3D"));
                updateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFromDesignPx(34));
                updateTextView.setLineSpacing(0f, 1.2f);
                updateTextView.setGravity(android.view.Gravity.START | android.view.Gravity.TOP);
                updateTextView.setIncludeFontPadding(false);
                updateTextView.setSingleLine(false);
                updateTextView.setHorizontallyScrolling(false);
                updateTextView.setText(text);
                updateTextView.setHyphenationFrequency(android.text.Layout.HYPHENATION_FREQUENCY_FULL);
                LinearLayout.LayoutParams initTextParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                updateTextView.setLayoutParams(initTextParams);
                scrollContent.addView(updateTextView);
                updateScrollView.addView(scrollContent, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                ));
                container.addView(updateScrollView, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                ));
                setContentView(container);
                // Sizes the new text view to the current scale, overriding the 34 design px set
                // above.
                applyPipScale();
            } else {
                updateTextView.setText(text);
                View container = (View) updateScrollView.getParent();
                if (container.getParent() == null) setContentView(container);
            }
            if (updateScrollView != null) {
                // Keeps the latest text in view by scrolling to the bottom after the new text is
                // laid out.
                updateScrollView.post(() -> updateScrollView.fullScroll(View.FOCUS_DOWN));
            }
        });
    }

    public void updateText2(String upText, String downText) {
        runOnUiThread(() -> {
            // update2Container doubles as the marker that the two-pane layout was already built.
            if (update2Container == null) {
                update2Container = new LinearLayout(this);
                update2Container.setOrientation(LinearLayout.VERTICAL);
                update2Container.setBackgroundColor(android.graphics.Color.parseColor("#B6F7E3"));
                update2Container.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                ));

                topScrollView = new ScrollView(this);
                topScrollView.setVerticalScrollBarEnabled(false);
                // Height 0 with weight 1 on both panes splits the space evenly between them,
                // whatever their text length.
                LinearLayout.LayoutParams partTopParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1
                );
                LinearLayout topTextContainer = new LinearLayout(this);
                topTextContainer.setOrientation(LinearLayout.VERTICAL);
                topTextView = new TextView(this);
                topTextView.setTextColor(android.graphics.Color.parseColor("#00091A"));
                topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFromDesignPx(68));
                topTextView.setLineSpacing(0f, 1.2f);
                topTextView.setPadding(scaleFromDesignPx(48), scaleFromDesignPx(48), scaleFromDesignPx(48), scaleFromDesignPx(48));
                topTextView.setHyphenationFrequency(android.text.Layout.HYPHENATION_FREQUENCY_FULL);
                topTextContainer.addView(topTextView);
                topScrollView.addView(topTextContainer);
                update2Container.addView(topScrollView, partTopParams);

                dividerView = new View(this);
                // The divider is one design pixel high and is not resized by applyPipScale.
                LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scaleFromDesignPx(1));
                dividerView.setBackgroundColor(android.graphics.Color.parseColor("#96E2E0"));
                update2Container.addView(dividerView, dividerParams);

                bottomScrollView = new ScrollView(this);
                bottomScrollView.setVerticalScrollBarEnabled(false);
                LinearLayout.LayoutParams partBottomParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1
                );
                LinearLayout bottomTextContainer = new LinearLayout(this);
                bottomTextContainer.setOrientation(LinearLayout.VERTICAL);
                bottomTextView = new TextView(this);
                bottomTextView.setTextColor(android.graphics.Color.parseColor("#9900091A"));
                bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFromDesignPx(68));
                bottomTextView.setLineSpacing(0f, 1.2f);
                bottomTextView.setPadding(scaleFromDesignPx(48), scaleFromDesignPx(48), scaleFromDesignPx(48), scaleFromDesignPx(48));
                bottomTextView.setHyphenationFrequency(android.text.Layout.HYPHENATION_FREQUENCY_FULL);
                bottomTextContainer.addView(bottomTextView);
                bottomScrollView.addView(bottomTextContainer);
                update2Container.addView(bottomScrollView, partBottomParams);

                setContentView(update2Container);
                applyPipScale();
            } else if (update2Container.getParent() == null) {
                // Shown again after another layout replaced it.
                setContentView(update2Container);
            }
            // Both panes are refreshed on every call; passing null for one half clears it.
            topTextView.setText(upText);
            bottomTextView.setText(downText);
            topScrollView.post(() -> topScrollView.fullScroll(View.FOCUS_DOWN));
            bottomScrollView.post(() -> bottomScrollView.fullScroll(View.FOCUS_DOWN));
        });
    }

    public void updateText3(ReadableArray textArray) {
        runOnUiThread(() -> {
            int size = textArray.size();
            // Only the last five rows are shown
            int start = Math.max(0, size - 5);
            List<RowData> rows = new ArrayList<>();
            for (int i = start; i < size; i++) {
                ReadableMap m = textArray.getMap(i);
                // A missing key becomes an empty string, so that row still shows with blank text.
                String source = m.hasKey("text") ? m.getString("text") : "";
                String translation = m.hasKey("translation") ? m.getString("translation") : "";
                rows.add(new RowData(source, translation));
            }
            renderUpdateText3(rows);
        });
    }

     /**
      * Rebuilds the whole list on every call rather than patching it. The container is built once,
      * then every row is recreated from the given list, so the last element is always treated as
      * the newest. Rows are sized from design pixels times the current PiP scale.
      */
     private void renderUpdateText3(List<RowData> rows) {
         if (update3Container == null) {
             update3Container = new LinearLayout(this);
             update3Container.setOrientation(LinearLayout.VERTICAL);
             update3Container.setBackgroundColor(android.graphics.Color.parseColor("#BFDEEA"));

             listScrollView = new ScrollView(this);
             listScrollView.setVerticalScrollBarEnabled(false);
             listStack = new LinearLayout(this);
             listStack.setOrientation(LinearLayout.VERTICAL);
             listScrollView.addView(listStack);
             update3Container.addView(listScrollView, new LinearLayout.LayoutParams(
                     LinearLayout.LayoutParams.MATCH_PARENT,
                     LinearLayout.LayoutParams.MATCH_PARENT
             ));
             setContentView(update3Container);
             applyPipScale();
         } else if (update3Container.getParent() == null) {
             // Shown again after another layout replaced it.
             setContentView(update3Container);
         }

         // Clearing first means rows dropped by the five-row window disappear instead of piling
         // up.
         listStack.removeAllViews();
         for (int i = 0; i < rows.size(); i++) {
             RowData row = rows.get(i);
             // Older rows fade out
             int level = (rows.size() - 1) - i;
             float alpha;
             switch (level) {
                 case 0: alpha = 1.0f; break;
                 case 1: alpha = 0.8f; break;
                 case 2: alpha = 0.6f; break;
                 case 3: alpha = 0.4f; break;
                 default: alpha = 0.2f; break;
             }

             LinearLayout rowLayout = new LinearLayout(this);
             rowLayout.setOrientation(LinearLayout.VERTICAL);
             rowLayout.setPadding((int) (scaleFromDesignPx(48) * scale), (int) (scaleFromDesignPx(16) * scale),
                     (int) (scaleFromDesignPx(48) * scale), (int) (scaleFromDesignPx(32) * scale));

             TextView tvOriginal = new TextView(this);
             tvOriginal.setText(row.text);
             tvOriginal.setTextColor(android.graphics.Color.parseColor("#063F7C"));
             // Only the newest row's original text is 68 design px; older rows use 64.
             tvOriginal.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFromDesignPx(i == rows.size() - 1 ? 68 : 64) * scale);
             tvOriginal.setAlpha(alpha);
             rowLayout.addView(tvOriginal);

             TextView tvTranslation = new TextView(this);
             tvTranslation.setText(row.translation);
             tvTranslation.setTextColor(android.graphics.Color.parseColor("#063F7C"));
             tvTranslation.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFromDesignPx(48) * scale);
             tvTranslation.setAlpha(alpha);
             rowLayout.addView(tvTranslation);

             listStack.addView(rowLayout);
         }

         // Scrolls after layout so the newest row at the bottom is visible.
         listScrollView.post(() -> listScrollView.fullScroll(View.FOCUS_DOWN));
     }


    private int applyAlpha(int baseColor, float alpha) {
        int a = Math.min(255, Math.max(0, (int) (alpha * 255)));
        return (a << 24) | (baseColor & 0x00FFFFFF);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPip) {
        super.onPictureInPictureModeChanged(inPip);
        Log.d("MyPipTextActivity", "inPip: " + inPip);
        // Read by showPip, to avoid re-entering PiP, and by onStop, to keep the instance reachable
        // while it stays in PiP.
        isInPip = inPip;

        if (inPip) {
            // Delay measurement until layout is done, obtain PiP window width and compute scale; posted
            // on the window, which stays attached whichever layout is showing.
            getWindow().getDecorView().post(() -> new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    int pipWidth = getWindow().getDecorView().getWidth();
                    float screenWidth = getResources().getDisplayMetrics().widthPixels;
                    // Example: a 540px PiP window on a 1080px screen gives scale 0.5.
                    scale = pipWidth / screenWidth;
                    Log.d("MyPipTextActivity", "pipWidth=" + pipWidth + " scale=" + scale);
                    applyPipScale();
                }
            }, 100));
        }

        if (!inPip) {
            // When leaving PIP, remove current content first
            runOnUiThread(() -> setContentView(new View(this)));
            // Bring MainActivity to front
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(PipTextActivity.this, MainActivity.class);
                    // Reorders an existing MainActivity to the front instead of creating a new
                    // copy.
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    );
                    startActivity(intent);
                }
            }, 500);

            // Close PipTextActivity after short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                   finishPip();
                }
            }, 1000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Do not clear instance when backgrounding while still in PiP,
        // otherwise future update calls won't reach this instance.
        if (!isFinishing() && isInPip) {
            return;
        }
        instance = null;
    }

    public void showPip() {
        runOnUiThread(() -> {
            if (!isInPip) {
                // Requests PiP only when not already in it; the 16:9 ratio fixes the window shape
                // that onPictureInPictureModeChanged later measures.
                enterPictureInPictureMode(
                        new android.app.PictureInPictureParams.Builder()
                                .setAspectRatio(new android.util.Rational(16, 9))
                                .build()
                );
            }
        });
    }

    public void finishPip() {
        Log.d("MyPipTextActivity", "finishPip");
        // Also removes the activity's task from recents, not just this activity.
        finishAndRemoveTask();
    }

    @Override
    protected void onDestroy() {
        instance = null;
        // Checked because the timed acquire may already have expired, and releasing a lock that is
        // no longer held throws.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        Log.d("MyPipTextActivity", "onDestroy");
        super.onDestroy();
    }
}
