/*
 * Lays out one song row. Artwork is vertically centred on the left, with the title at the top and
 * artist/album at the bottom beside it, and the duration follows the artist/album. The menu button
 * is centred on the right, with bpm at the top and key at the bottom just left of it. onMeasure
 * first sizes the bpm, key, menu and artwork views to find the width left for text. It then gives
 * the title exactly that width and shrinks artist/album so the duration still fits. All seven
 * children are found in onFinishInflate and used without null checks, so the inflated layout must
 * contain each id.
 */
package com.evlevan.crossdj.widgets;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.widgets.ContextMenuReyclerView;

import virtual.dj.mixer.circle.R;

/**
 * this layout is used to display informations about a song
 */
@SuppressLint({"WrongConstant", "ResourceType", "NewApi", "StaticFieldLeak"})
public final class RowSongLayout extends ViewGroup {


    private View mSongArtworkView;
    private View mSongTitleView;
    private View mSongArtistAlbumView;
    private View mSongDurationView;
    private View mSongBpmView;
    private View mSongKeyView;

    private View mItemMenuView;

    public RowSongLayout(Context context) {
        super(context);
    }


    public RowSongLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public RowSongLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RowSongLayout(Context context, AttributeSet attrs, int defStyleAttr,
                         int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSongArtworkView = findViewById(R.id.song_artwork_image_view);
        mSongTitleView = findViewById(R.id.song_title_text_view);
        mSongArtistAlbumView = findViewById(R.id.song_artist_and_album_text_view);
        mSongDurationView = findViewById(R.id.song_duration_text_view);
        mSongBpmView = findViewById(R.id.song_bpm_text_view);
        mSongKeyView = findViewById(R.id.song_key_text_view);
        mItemMenuView = findViewById(R.id.item_menu_image_button);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This sets a provisional size only and measures no children. The final
        // setMeasuredDimension call overwrites it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int totalHeight = MeasureSpec.getSize(heightMeasureSpec);
        int totalWidth = MeasureSpec.getSize(widthMeasureSpec);

        MarginLayoutParams mlp = (MarginLayoutParams) mSongBpmView.getLayoutParams();
        // The width is left unspecified so the view picks its own width. The height in the params
        // is used as an exact size, so these children need fixed heights in their layout params.
        mSongBpmView.measure(MeasureSpec.makeMeasureSpec(mlp.width, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(mlp.height, MeasureSpec.EXACTLY));

        int bpmSpace = mSongBpmView.getMeasuredWidth() + mlp.leftMargin + mlp.rightMargin;


        mlp = (MarginLayoutParams) mSongKeyView.getLayoutParams();
        mSongKeyView.measure(MeasureSpec.makeMeasureSpec(mlp.width, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(mlp.height, MeasureSpec.EXACTLY));

        // Bpm and key stack in the same right-hand column, so the column is as wide as the wider
        // of the two, margins included.
        int maxKeyBpmWidth = Math.max(bpmSpace, mSongKeyView.getMeasuredWidth() + mlp.leftMargin + mlp.rightMargin);

        mlp = (MarginLayoutParams) mItemMenuView.getLayoutParams();
        // The menu and artwork take exact width and height from their params, margins excluded.
        mItemMenuView.measure(MeasureSpec.makeMeasureSpec(mlp.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mlp.height, MeasureSpec.EXACTLY));

        int itemMenuSpace = mItemMenuView.getMeasuredWidth() + mlp.leftMargin + mlp.rightMargin;

        mlp = (MarginLayoutParams) mSongArtworkView.getLayoutParams();
        mSongArtworkView.measure(MeasureSpec.makeMeasureSpec(mlp.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mlp.height, MeasureSpec.EXACTLY));

        // Example: a 1080 px row, menu 48+16 = 64, artwork 120+16 = 136 and a 100 px key/bpm
        // column leave 780 for the text column.
        int totalWidthAvailable = totalWidth - itemMenuSpace -
                (mSongArtworkView.getMeasuredWidth() + mlp.leftMargin + mlp.rightMargin)
                - maxKeyBpmWidth;

        mlp = (MarginLayoutParams) mSongTitleView.getLayoutParams();
        // The title is forced to fill the whole text column less its own margins, 780-16 = 764
        // with 8 px margins.
        mSongTitleView.measure(MeasureSpec.makeMeasureSpec(totalWidthAvailable - (mlp.leftMargin + mlp.rightMargin), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mlp.height, MeasureSpec.EXACTLY));

        mlp = (MarginLayoutParams) mSongDurationView.getLayoutParams();
        mSongDurationView.measure(MeasureSpec.makeMeasureSpec(mlp.width, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(mlp.height, MeasureSpec.EXACTLY));


        int songDurationSpace = mSongDurationView.getMeasuredWidth() + mlp.leftMargin + mlp.rightMargin;

        mlp = (MarginLayoutParams) mSongArtistAlbumView.getLayoutParams();
        mSongArtistAlbumView.measure(MeasureSpec.makeMeasureSpec(mlp.width, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(mlp.height, MeasureSpec.EXACTLY));


        // This is the second measure of the same view. The first pass found its natural width, and
        // this pass caps it so the duration still fits after it. Example: 780 available, 16
        // margins and 80 duration give a limit of 684. A natural width of 500 stays 500, while 900
        // is cut to 684.
        mSongArtistAlbumView.measure(MeasureSpec.makeMeasureSpec(Math.min(mSongArtistAlbumView.getMeasuredWidth(),
                totalWidthAvailable - (mlp.leftMargin + mlp.rightMargin) - songDurationSpace),
                MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mlp.height, MeasureSpec.EXACTLY));


        // The row's size comes only from the specs, not from the children.
        setMeasuredDimension(totalWidth, totalHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // LTR layout
        MarginLayoutParams mlp = (MarginLayoutParams) mSongArtworkView.getLayoutParams();
        // Coordinates are local, so b - t is the row height. Artwork and menu are centred on this
        // line and their vertical margins are ignored.
        int centerHeight = (b - t) / 2;
        mSongArtworkView.layout(mlp.leftMargin, centerHeight - (mSongArtworkView.getMeasuredHeight() / 2),
                (mlp.leftMargin + mSongArtworkView.getMeasuredWidth()),
                (mSongArtworkView.getMeasuredHeight() / 2) + centerHeight);

        int xOffset = mlp.leftMargin + mSongArtworkView.getMeasuredWidth() + mlp.rightMargin;

        mlp = (MarginLayoutParams) mSongTitleView.getLayoutParams();
        // The title is aligned to its top margin, while artist/album and duration are aligned to
        // the bottom minus their bottom margins.
        mSongTitleView.layout(xOffset + mlp.leftMargin, mlp.topMargin,
                xOffset + mSongTitleView.getMeasuredWidth() + mlp.leftMargin, mlp.topMargin + mSongTitleView.getMeasuredHeight());

        mlp = (MarginLayoutParams) mSongArtistAlbumView.getLayoutParams();
        mSongArtistAlbumView.layout(xOffset + mlp.leftMargin, b - t - mSongArtistAlbumView.getMeasuredHeight() - mlp.bottomMargin,
                xOffset + mSongArtistAlbumView.getMeasuredWidth() + mlp.leftMargin,
                b - t - mlp.bottomMargin);

        // The duration starts right after the artist/album view, which is why that view's width
        // was capped during measure.
        xOffset = xOffset + mSongArtistAlbumView.getMeasuredWidth() + mlp.rightMargin + mlp.leftMargin;

        mlp = (MarginLayoutParams) mSongDurationView.getLayoutParams();
        mSongDurationView.layout(xOffset + mlp.leftMargin, b - t - mSongDurationView.getMeasuredHeight() - mlp.bottomMargin,
                xOffset + mlp.leftMargin + mSongDurationView.getMeasuredWidth(), b - t - mlp.bottomMargin);

        // right to left layout
        mlp = (MarginLayoutParams) mItemMenuView.getLayoutParams();

        mItemMenuView.layout(r - l - mItemMenuView.getMeasuredWidth() - mlp.rightMargin, centerHeight - (mItemMenuView.getMeasuredHeight() / 2),
                r - l - mlp.rightMargin,
                (mItemMenuView.getMeasuredHeight() / 2) + centerHeight);

        // xOffset is now the menu's left edge. Bpm and key both end at it minus their own right
        // margins, so they share a right edge.
        xOffset = r - l - mItemMenuView.getMeasuredWidth() - mlp.rightMargin;

        mlp = (MarginLayoutParams) mSongBpmView.getLayoutParams();
        mSongBpmView.layout(xOffset - mSongBpmView.getMeasuredWidth() - mlp.rightMargin, mlp.topMargin,
                xOffset - mlp.rightMargin, mlp.topMargin + mSongBpmView.getMeasuredHeight());

        mlp = (MarginLayoutParams) mSongKeyView.getLayoutParams();
        mSongKeyView.layout(xOffset - mSongKeyView.getMeasuredWidth() - mlp.rightMargin, b - t - mSongKeyView.getMeasuredHeight() - mlp.bottomMargin,
                xOffset - mlp.rightMargin, b - t - mlp.bottomMargin);
    }

    @Override
    public boolean isInTouchMode() {
        // When hosted in a ContextMenuReyclerView, the row reports that parent's touch mode
        // instead of its own.
        if (getParent() instanceof ContextMenuReyclerView) {
            return ((ContextMenuReyclerView) getParent()).isInTouchMode();
        }
        return super.isInTouchMode();
    }

    @Override
    public android.view.ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }
}
