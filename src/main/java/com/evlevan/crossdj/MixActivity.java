/*
 * Shows one mix passed in through the launching intent: its name, comments and cover image. An
 * action bar holds edit and save buttons that switch the text fields between read-only and
 * editable. The player SeekBar gets a BarDrawable background that paints evenly spaced vertical
 * bars in place of the progress drawable.
 */
package com.evlevan.crossdj;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import virtual.dj.mixer.circle.R;

public class MixActivity extends Activity implements View.OnClickListener {


    EditText mixNameView;
    ImageView mixCoverView;
    private EditText mixCommentsView;
    /**
     * Id read from the intent extra, -1 when the extra is absent.
     */
    long mixId;
    View mixActionEdit;
    View mixActionSave;
    View mixActionCancel;
    MediaPlayer mPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_mixes_activity);

        final ViewGroup actionbarLayout;
        // Setup action bar
        actionbarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.mix_action_bar, null);
        // getActionBar returns null when the theme has no action bar, so this screen needs a theme
        // that provides one.
        final ActionBar ab = getActionBar();
        ab.setDisplayShowCustomEnabled(true);
        ab.setCustomView(actionbarLayout);
        mixActionEdit = actionbarLayout.findViewById(R.id.mixActionEdit);
        mixActionEdit.setOnClickListener(this);
        mixActionSave = actionbarLayout.findViewById(R.id.mixActionSave);
        mixActionSave.setOnClickListener(this);

        final Intent mixIntent = getIntent();
        mixId = mixIntent.getLongExtra("mix_id", -1);

        mixNameView = findViewById(R.id.mixName);
        mixNameView.setText(mixIntent.getStringExtra("mix_name"));
        // Fields start read-only; the edit button in the action bar enables them.
        mixNameView.setEnabled(false);

        mixCommentsView = findViewById(R.id.mixComments);
        mixCommentsView.setText(mixIntent.getStringExtra("mix_comments"));
        mixCommentsView.setEnabled(false);

        mixCoverView = findViewById(R.id.mixCover);
        // createFromPath returns null when the path is null or the file cannot be decoded, and the
        // layout's own image then stays.
        Drawable coverDrawable = Drawable.createFromPath(mixIntent.getStringExtra("mix_cover"));
        if (coverDrawable != null) {
            mixCoverView.setImageDrawable(coverDrawable);
        }

        final SeekBar mixPlayerView = findViewById(R.id.mixPlayer);
        mixPlayerView.setBackground(new BarDrawable());
        // With the progress drawable removed, only the bar pattern of the background is drawn.
        mixPlayerView.setProgressDrawable(null);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        // Edit and save toggle each other: edit enables both fields and shows save, and save
        // disables them and shows edit again; this handler writes the values nowhere else.
        switch (v.getId()) {
            case R.id.mixActionEdit:
                mixNameView.setEnabled(true);
                mixCommentsView.setEnabled(true);
                mixActionEdit.setVisibility(View.GONE);
                mixActionSave.setVisibility(View.VISIBLE);
                break;
            case R.id.mixActionSave:
                mixNameView.setEnabled(false);
                mixCommentsView.setEnabled(false);
                mixActionSave.setVisibility(View.GONE);
                mixActionEdit.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Draws vertical bars across its bounds at a fixed step, with every size given in dp and
     * converted to pixels through the display density.
     */
    private class BarDrawable extends Drawable {

        Paint mPainter;
        /**
         * Right limit in pixels before which bars may start; it is 0 until bounds are set, so
         * nothing is drawn before then.
         */
        int width;
        float sizeRectangle;
        float paddingLeft;
        float paddingRight;
        float paddingTop;
        float paddingBottom;

        public BarDrawable() {
            super();
            mPainter = new Paint();
            mPainter.setColor(0xFF3A3C41);
            sizeRectangle = 1;
            paddingLeft = 0;
            paddingRight = 0;
            paddingTop = 0;
            paddingBottom = 0;
            width = 0;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            // Sizes are recomputed on every bounds change: with density 2, bounds 400px wide give
            // a 40px step and width 400 - 50 = 350.
            float density = getApplicationContext().getResources()
                    .getDisplayMetrics().density;
            sizeRectangle = 20 * density;
            paddingLeft = 0 * density;
            paddingRight = 25 * density;
            paddingTop = 5 * density;
            paddingBottom = 5 * density;
            width = bounds.right - bounds.left - (int) paddingRight;
        }

        @Override
        public void draw(Canvas canvas) {
            float rectangleWidth = 8 * getApplicationContext().getResources().getDisplayMetrics().density;
            // Bars are 8dp wide and start every 20dp until width; in the example above, 16px bars
            // start at 0, 40, ..., 320, nine in all, each spanning from paddingTop to 5dp above
            // the bottom.
            for (float i = paddingLeft; i < width; i += sizeRectangle)
                canvas.drawRect(i, paddingTop, i + rectangleWidth,
                        getBounds().bottom - paddingBottom, mPainter);

        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter cf) {

        }

        @Override
        public int getOpacity() {
            return 0;
        }
    }
}
