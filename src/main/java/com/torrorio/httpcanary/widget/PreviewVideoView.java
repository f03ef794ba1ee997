package com.torrorio.httpcanary.widget;

import android.content.Context;
import android.view.View;
import android.widget.VideoView;

/**
 * Video view that keeps the aspect ratio of the known video size: its height follows the width it
 * is given. A size that is not known (-1 or 0) leaves the measuring to VideoView.
 */
public class PreviewVideoView extends VideoView {

    public int videoWidth = -1;
    public int videoHeight = -1;

    public PreviewVideoView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (videoWidth <= 0 || videoHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) ((long) width * videoHeight / videoWidth);
        setMeasuredDimension(width, height);
    }
}
