package com.dravivan.sdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Movie;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.widget.ImageView;

import com.dravivan.sdk.utils.log.DeveloperLog;

import java.io.File;

/**
 * An ImageView that plays an animated GIF from a file, looping. From Android 9 the platform's
 * animated drawable does the work; before that the frames are drawn from a {@link Movie}. A file
 * that cannot be decoded as an animation is shown as a still image. Playback pauses while the
 * view is off the window and carries on when it comes back.
 */
public class GifImageView extends ImageView {

    private AnimatedImageDrawable mAnimatedDrawable;
    private Movie mMovie;
    private long mMovieStart;
    private boolean mPlaying;

    public GifImageView(Context context) {
        super(context);
    }

    /**
     * Decodes the file and shows its first frame. Replaces whatever was set before.
     */
    public void setGifFile(File file) {
        stopAnimation();
        mAnimatedDrawable = null;
        mMovie = null;
        if (file == null || !file.exists()) {
            setImageDrawable(null);
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(file));
                if (drawable instanceof AnimatedImageDrawable) {
                    mAnimatedDrawable = (AnimatedImageDrawable) drawable;
                    mAnimatedDrawable.setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE);
                }
                setImageDrawable(drawable);
                return;
            }
            Movie movie = decodeMovie(file);
            if (movie != null && movie.duration() > 0) {
                mMovie = movie;
                // Frames are drawn in software; hardware layers cannot draw a Movie.
                setLayerType(LAYER_TYPE_SOFTWARE, null);
                setImageDrawable(null);
                requestLayout();
                invalidate();
                return;
            }
        } catch (Throwable e) {
            DeveloperLog.LogD("GifImageView decode error: " + e.getMessage());
        }
        setImageURI(Uri.fromFile(file));
    }

    /**
     * Starts (or restarts after a stop) the animation of the file set last. A still image stays
     * as it is.
     */
    public void play() {
        mPlaying = true;
        startAnimation();
    }

    @SuppressWarnings("deprecation")
    private static Movie decodeMovie(File file) {
        return Movie.decodeFile(file.getAbsolutePath());
    }

    private void startAnimation() {
        if (!mPlaying) {
            return;
        }
        if (mAnimatedDrawable != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mAnimatedDrawable.start();
        } else if (mMovie != null) {
            mMovieStart = 0;
            invalidate();
        }
    }

    private void stopAnimation() {
        if (mAnimatedDrawable != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mAnimatedDrawable.stop();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Movie movie = mMovie;
        if (movie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = resolveSize(movie.width() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(movie.height() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        Movie movie = mMovie;
        if (movie == null) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (mMovieStart == 0) {
            mMovieStart = now;
        }
        int duration = movie.duration();
        int time = mPlaying && duration > 0 ? (int) ((now - mMovieStart) % duration) : 0;
        movie.setTime(time);
        // Fit the frame inside the padded area, centred, keeping its proportions.
        int availW = getWidth() - getPaddingLeft() - getPaddingRight();
        int availH = getHeight() - getPaddingTop() - getPaddingBottom();
        if (availW <= 0 || availH <= 0 || movie.width() <= 0 || movie.height() <= 0) {
            return;
        }
        float scale = Math.min((float) availW / movie.width(), (float) availH / movie.height());
        float left = getPaddingLeft() + (availW - movie.width() * scale) / 2f;
        float top = getPaddingTop() + (availH - movie.height() * scale) / 2f;
        int save = canvas.save();
        canvas.translate(left, top);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restoreToCount(save);
        if (mPlaying && isAttachedToWindow()) {
            postInvalidateOnAnimation();
        }
    }
}
