// Stand-in for the animation renderer's view: while it plays, it shows one solid circle in the
// colour of the animation's solid layer.
package com.airbnb.lottie;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class LottieAnimationView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean playing;

    public LottieAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads the animation from the given asset; a missing or unreadable one fails. */
    public void setAnimation(String assetName) {
        try (InputStream in = getContext().getAssets().open(assetName)) {
            JSONObject animation = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            paint.setColor(Color.parseColor(animation.getJSONArray("layers").getJSONObject(0).getString("sc")));
        } catch (Exception e) {
            throw new IllegalStateException("Unable to load animation " + assetName, e);
        }
        invalidate();
    }

    /** Plays the animation. */
    public void playAnimation() {
        playing = true;
        invalidate();
    }

    /** Cancels the animation. */
    public void cancelAnimation() {
        playing = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (playing) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
        }
    }
}
