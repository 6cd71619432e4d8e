/*
 * Draws an animated space backdrop: a vertical gradient, two pulsing radial glows and 80 twinkling
 * stars. A Runnable started in init reposts itself about every 16 ms. On each tick it advances the
 * shared time counter and every star's phase, then invalidates the view so onDraw repaints from
 * that state. Star positions are only set in onSizeChanged, so every size change scatters the
 * stars anew. Detaching the view clears running, which stops the loop.
 */
package com.limelight.cloudplay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

/**
 * Космический фон со звёздами и туманностями
 */
public class SpaceBackgroundView extends View {

    private Paint paint;
    private ArrayList<Star> stars = new ArrayList<>();
    private Random random = new Random();
    /**
     * Grows by 0.016 per tick and drives only the pulsing of the two glows in drawNebula.
     */
    private float time = 0;
    /**
     * Once false, the animation Runnable stops reposting itself, and no further frames are
     * requested.
     */
    private boolean running = true;

    private class Star {
        float x, y;
        float size;
        float brightness;
        float twinkleSpeed;
        float twinklePhase;
        int color;

        /**
         * Random ranges: size 0.5–2.5 px, brightness 0.3–1.0, twinkleSpeed 0.02–0.07 radians per
         * tick and a start phase of 0–6.28 radians.
         */
        void init(int width, int height) {
            x = random.nextFloat() * width;
            y = random.nextFloat() * height;
            size = random.nextFloat() * 2f + 0.5f;
            brightness = random.nextFloat() * 0.7f + 0.3f;
            twinkleSpeed = random.nextFloat() * 0.05f + 0.02f;
            twinklePhase = random.nextFloat() * 6.28f;
            
            // Разные цвета звёзд
            int[] colors = {0xFFFFFFFF, 0xFFE8E8FF, 0xFFFFF8E8};
            color = colors[random.nextInt(colors.length)];
        }

        void update() {
            // The phase grows without wrapping; Math.sin accepts any value, so the twinkle simply
            // keeps cycling.
            twinklePhase += twinkleSpeed;
        }

        void draw(Canvas canvas, Paint p) {
            // The factor works out to 0.6 + 0.4·sin, so opacity swings between 0.2 and 1.0 of
            // brightness; at brightness 1 the alpha runs from 51 to 255.
            float alpha = brightness * (0.4f + 0.4f * (float)Math.sin(twinklePhase) + 0.2f);
            // setColor also sets the alpha from the opaque colour, so setAlpha must follow it to
            // take effect.
            p.setColor(color);
            p.setAlpha((int)(alpha * 255));
            canvas.drawCircle(x, y, size, p);
        }
    }

    public SpaceBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        // Создаём звёзды
        for (int i = 0; i < 80; i++) {
            stars.add(new Star());
        }
        
        // Запускаем анимацию
        post(new Runnable() {
            @Override
            public void run() {
                if (running) {
                    // Time advances a fixed step per tick rather than by measured elapsed time, so
                    // the animation speed follows how often the Runnable actually runs.
                    time += 0.016f;
                    for (Star star : stars) {
                        star.update();
                    }
                    invalidate();
                    postDelayed(this, 16); // ~60fps
                }
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Every star is re-randomised over the new bounds, since positions depend on width and
        // height.
        for (Star star : stars) {
            star.init(w, h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        int w = getWidth();
        int h = getHeight();
        
        // 1. Градиентный фон
        int[] colors = {
            0xFF050515,
            0xFF0A0A25,
            0xFF050510
        };
        
        // The gradient is rebuilt every frame from the current height; the null positions spread
        // the three colours evenly at top, middle and bottom.
        Shader bgGradient = new LinearGradient(
            0, 0, 0, h,
            colors,
            null,
            Shader.TileMode.CLAMP
        );
        paint.setShader(bgGradient);
        canvas.drawRect(0, 0, w, h, paint);
        // The shader is cleared so the next draws are not filled with the background gradient.
        paint.setShader(null);
        
        // 2. Туманности (мягкие радиальные градиенты)
        drawNebula(canvas, w, h);
        
        // 3. Звёзды
        for (Star star : stars) {
            star.draw(canvas, paint);
        }
    }
    
    private void drawNebula(Canvas canvas, int w, int h) {
        // Бирюзовая туманность слева
        float pulse1 = 0.2f + 0.05f * (float)Math.sin(time * 0.3f);
        // pulse1 ranges from 0.15 to 0.25, so this glow's alpha stays between 4 and 7 out of 255;
        // the second glow's stays between 3 and 6.
        int nebula1 = Color.argb((int)(pulse1 * 30), 0, 180, 216);
        
        // The gradient fades from the glow colour at the centre to fully transparent at the
        // radius. The circle is drawn with the same centre and radius, so its edge is invisible.
        RadialGradient gradient1 = new RadialGradient(
            w * 0.2f, h * 0.3f, w * 0.4f,
            nebula1, 0,
            Shader.TileMode.CLAMP
        );
        paint.setShader(gradient1);
        canvas.drawCircle(w * 0.2f, h * 0.3f, w * 0.4f, paint);
        
        // Розовая туманность справа
        float pulse2 = 0.2f + 0.05f * (float)Math.sin(time * 0.4f + 1);
        int nebula2 = Color.argb((int)(pulse2 * 25), 233, 30, 110);
        
        RadialGradient gradient2 = new RadialGradient(
            w * 0.8f, h * 0.7f, w * 0.35f,
            nebula2, 0,
            Shader.TileMode.CLAMP
        );
        paint.setShader(gradient2);
        canvas.drawCircle(w * 0.8f, h * 0.7f, w * 0.35f, paint);
        
        // The shader is reset so the stars drawn afterwards use their own flat colour.
        paint.setShader(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        running = false;
    }
}
