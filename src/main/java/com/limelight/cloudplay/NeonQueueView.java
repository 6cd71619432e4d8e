/*
 * Draws an animated space backdrop: a vertical dark gradient, two pulsing coloured clouds, a
 * hundred twinkling stars and, on top, the logo bitmap with a rotating glowing arc, or pulsing
 * text when no bitmap was decoded. A single Runnable posted to the view's queue advances the
 * shared time counter and every star's phase about every 16 ms and calls invalidate, so onDraw
 * only reads that state. Stars get their random positions in onSizeChanged, not at construction.
 * Detaching clears running so the loop stops at its next run, and reattaching restarts it.
 */
package com.limelight.cloudplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.limelight.R;

import java.util.ArrayList;
import java.util.Random;

/**
 * Неоновая анимация: Космос с звёздами + неоновый CloudPlay логотип
 */
public class NeonQueueView extends View {

    /**
     * Shared by every star; each Star.draw sets colour and alpha on it before drawing, so nothing
     * carries over from one star to the next.
     */
    private Paint starPaint;
    /**
     * The blur radius given in init is replaced by a 25-pixel outer blur on every logo draw.
     */
    private Paint glowPaint;
    private Paint logoPaint;
    private Bitmap logoBitmap;
    private ArrayList<Star> stars = new ArrayList<>();
    private Random random = new Random();
    /**
     * Animation clock in nominal seconds: each loop tick adds 0.016, and the nebula, arc and
     * fallback text take their phases from it.
     */
    private float time = 0;
    /**
     * The loop checks this flag and stops reposting itself once it is false; onAttachedToWindow
     * reads it to tell whether a restart is needed.
     */
    private boolean running = true;
    /**
     * Kept so the same Runnable can be removed and reposted on reattach.
     */
    private Runnable loop;

    private class Star {
        float x, y;
        float size;
        float brightness;
        float twinkleSpeed;
        float twinklePhase;
        int color;

        /**
         * Randomizes every property; runs for all stars on each size change, so a resize
         * reshuffles the whole field.
         */
        void init(int width, int height) {
            x = random.nextFloat() * width;
            y = random.nextFloat() * height;
            // Разные размеры звёзд для реализма
            size = 1f + random.nextFloat() * 2.5f;
            // Base brightness is 0.3 to 1.0, and size gives a radius of 1 to 3.5 pixels.
            brightness = 0.3f + random.nextFloat() * 0.7f;
            twinkleSpeed = 0.02f + random.nextFloat() * 0.06f;
            // A random start between 0 and about 2π spreads the stars over the whole sine cycle,
            // so they do not twinkle in step.
            twinklePhase = random.nextFloat() * 6.28f;

            // Цвета звёзд - преимущественно белые с небольшими вариациями
            float colorChance = random.nextFloat();
            // Cumulative thresholds give 70% white, 15% bluish, 10% warm and 5% lavender.
            if (colorChance < 0.7f) {
                color = 0xFFFFFFFF; // Чисто белые
            } else if (colorChance < 0.85f) {
                color = 0xFFADD8E6; // Голубоватые
            } else if (colorChance < 0.95f) {
                color = 0xFFFFE4C4; // Теплые желтоватые
            } else {
                color = 0xFFE6E6FA; // Лавандовые
            }
        }

        void update() {
            // Adds 0.02 to 0.08 radians per tick; the sine in draw makes the value periodic, so it
            // is never reset.
            twinklePhase += twinkleSpeed;
        }

        void draw(Canvas canvas, Paint paint) {
            // The twinkle factor runs 0.2 to 1.0, so with brightness 0.3 to 1.0 the alpha ends
            // between about 15 and 255, e.g. brightness 0.5 at sin = 1 gives 0.5 and alpha 127.
            float twinkle = 0.4f + (float) Math.sin(twinklePhase) * 0.4f + 0.2f;
            float currentBrightness = brightness * twinkle;

            paint.setColor(color);
            // setColor above brings in the colour's opaque 0xFF alpha, so the alpha must be set
            // after it.
            paint.setAlpha((int)(255 * currentBrightness));
            canvas.drawCircle(x, y, size, paint);

            // Добавляем glow для крупных ярких звёзд
            if (size > 2f && currentBrightness > 0.6f) {
                // The halo has three times the radius and at most 60 alpha against 255, scaled by
                // the same brightness.
                paint.setAlpha((int)(60 * currentBrightness));
                canvas.drawCircle(x, y, size * 3f, paint);
            }
        }
    }

    public NeonQueueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Field initializers have already run at this point, so stars and random exist when init
        // fills the list and schedules the loop.
        init();
    }

    private void init() {
        // Draws this view in a software layer, where the BlurMaskFilter glows set on the paints
        // below are rendered.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        starPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowPaint.setMaskFilter(new BlurMaskFilter(60, BlurMaskFilter.Blur.OUTER));

        logoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        logoPaint.setFilterBitmap(true);

        // Загружаем логотип
        try {
            // decodeResource can return null as well as throw; either way logoBitmap stays null
            // and drawNeonLogo falls back to text.
            logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cloudplay_logo);
        } catch (Exception e) {
            // Если логотип не найден - будем рисовать текст
            logoBitmap = null;
        }

        // Создаём звёзды
        for (int i = 0; i < 100; i++) {
            // Each star starts with every field zero, size and brightness included, until
            // onSizeChanged calls init with real dimensions.
            stars.add(new Star());
        }

        // Анимационный цикл
        post(loop = new Runnable() {
            @Override
            public void run() {
                // Once running is false the Runnable returns without reposting, which ends the
                // chain.
                if (running) {
                    time += 0.016f; // ~60fps

                    for (Star star : stars) {
                        star.update();
                    }

                    invalidate();
                    // 16 ms aims at about 60 frames per second; time advances by a fixed step
                    // rather than by elapsed time, so the animation slows when ticks run late.
                    postDelayed(this, 16);
                }
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Инициализируем звёзды когда знаем размер экрана
        for (Star star : stars) {
            star.init(w, h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        // Тёмно-синий градиентный фон
        Paint bgPaint = new Paint();
        // Three colours with null positions are spread evenly over the top, middle and bottom of
        // the view.
        bgPaint.setShader(new LinearGradient(
                0, 0, 0, h,
                new int[]{0xFF0a0a1a, 0xFF0d1025, 0xFF050510},
                null, Shader.TileMode.CLAMP
        ));
        canvas.drawRect(0, 0, w, h, bgPaint);

        // Nebula-эффект - цветные облака
        drawNebula(canvas, w, h);

        // Рисуем все звёзды
        for (Star star : stars) {
            // Drawn after the background and nebula and before the logo, so the logo covers any
            // star behind it.
            star.draw(canvas, starPaint);
        }

        // Рисуем неоновый логотип
        drawNeonLogo(canvas, w, h);
    }

    private void drawNebula(Canvas canvas, int w, int h) {
        Paint nebulaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Голубое облако слева
        float pulse1 = 0.3f + (float) Math.sin(time * 0.5f) * 0.1f;
        // pulse1 swings between 0.2 and 0.4, giving a centre alpha of 8 to 16; the gradient fades
        // to transparent at the same radius the circle is drawn with, so the cloud has no hard
        // edge.
        nebulaPaint.setShader(new RadialGradient(
                w * 0.3f, h * 0.4f, w * 0.5f,
                Color.argb((int)(40 * pulse1), 0, 180, 216),
                0x00000000, Shader.TileMode.CLAMP
        ));
        canvas.drawCircle(w * 0.3f, h * 0.4f, w * 0.5f, nebulaPaint);

        // Розовое облако справа
        float pulse2 = 0.3f + (float) Math.sin(time * 0.7f + 1) * 0.1f;
        // The right cloud uses a different rate and a phase offset, with alpha 6 to 12, so the two
        // clouds do not brighten in step.
        nebulaPaint.setShader(new RadialGradient(
                w * 0.7f, h * 0.6f, w * 0.4f,
                Color.argb((int)(30 * pulse2), 233, 30, 110),
                0x00000000, Shader.TileMode.CLAMP
        ));
        canvas.drawCircle(w * 0.7f, h * 0.6f, w * 0.4f, nebulaPaint);
    }

    private void drawNeonLogo(Canvas canvas, int w, int h) {
        if (logoBitmap == null) {
            // Если логотип не загружен - рисуем текст "CloudPlay"
            drawFallbackLogo(canvas, w, h);
            return;
        }

        // Масштаб логотипа - 55% ширины
        float targetWidth = w * 0.55f;
        // Fits the bitmap to 55% of the view width and keeps its aspect: w = 1080 and a 400×300
        // bitmap give targetWidth 594, scale 1.485, logoHeight 445.5 and x = 243.
        float scale = targetWidth / logoBitmap.getWidth();
        float logoWidth = targetWidth;
        float logoHeight = logoBitmap.getHeight() * scale;

        // Центрируем логотип по горизонтали, выше центра
        float x = (w - logoWidth) / 2;
        float y = h * 0.15f; // Чуть выше

        // Рисуем неоновую дугу вокруг логотипа
        float arcCenterX = w / 2f;
        float arcCenterY = y + logoHeight / 2; // Центр логотипа
        // The radius is 65% of the larger side, which is beyond the logo's half-width; with the
        // numbers above it is 594 × 0.65 = 386.1.
        float arcRadius = Math.max(logoWidth, logoHeight) * 0.65f;

        // Drawn before both bitmap passes, so the logo is painted over the arc.
        drawNeonArc(canvas, arcCenterX, arcCenterY, arcRadius);

        // Сначала рисуем мягкое свечение (увеличенный glow)
        glowPaint.setMaskFilter(new BlurMaskFilter(25, BlurMaskFilter.Blur.OUTER));
        // SRC_ATOP with an opaque colour tints every visible pixel of the logo blue and keeps its
        // alpha, and the OUTER blur paints only outside that shape, which gives a halo.
        glowPaint.setColorFilter(new PorterDuffColorFilter(
                0xFF00b4d8, PorterDuff.Mode.SRC_ATOP));
        glowPaint.setAlpha(100);

        // The canvas is scaled instead of the bitmap, so the bitmap is drawn at 0,0 in local
        // space; restore undoes the transform before the next pass.
        canvas.save();
        canvas.translate(x, y);
        canvas.scale(scale, scale);
        canvas.drawBitmap(logoBitmap, 0, 0, glowPaint);
        canvas.restore();

        // Рисуем основной логотип
        logoPaint.setColorFilter(null);
        logoPaint.setAlpha(255);

        canvas.save();
        canvas.translate(x, y);
        canvas.scale(scale, scale);
        canvas.drawBitmap(logoBitmap, 0, 0, logoPaint);
        canvas.restore();
    }

    private void drawNeonArc(Canvas canvas, float cx, float cy, float radius) {
        Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        // Анимация - угол вращения
        float startAngle = (time * 90) % 360; // Вращение
        float sweepAngle = 120f; // Размер дуги

        // Пульсация цвета между синим и розовым
        float colorPulse = (float)(Math.sin(time * 1.5f) * 0.5 + 0.5);
        int neonBlue = 0xFF00b4d8;
        int neonPink = 0xFFe91e6e;
        int currentColor = blendColors(neonBlue, neonPink, colorPulse);

        RectF arcRect = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);

        // 3 слоя: внешний glow, средний, яркий центр

        // Внешний glow
        arcPaint.setStrokeWidth(20);
        // The three strokes go from wide, faint and heavily blurred to thin, opaque and barely
        // blurred, on the same rect and angles, so they stack into one glowing line.
        arcPaint.setMaskFilter(new BlurMaskFilter(30, BlurMaskFilter.Blur.NORMAL));
        arcPaint.setColor(Color.argb(80, Color.red(currentColor), Color.green(currentColor), Color.blue(currentColor)));
        canvas.drawArc(arcRect, startAngle, sweepAngle, false, arcPaint);

        // Средний слой
        arcPaint.setStrokeWidth(12);
        arcPaint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));
        arcPaint.setColor(Color.argb(150, Color.red(currentColor), Color.green(currentColor), Color.blue(currentColor)));
        canvas.drawArc(arcRect, startAngle, sweepAngle, false, arcPaint);

        // Яркая центральная линия
        arcPaint.setStrokeWidth(4);
        arcPaint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));
        // Each channel gains 50, capped at 255, so the core is lighter than the outer layers; at
        // the blue end 0, 180, 216 becomes 50, 230, 255.
        arcPaint.setColor(Color.argb(255, Math.min(255, Color.red(currentColor) + 50),
                Math.min(255, Color.green(currentColor) + 50),
                Math.min(255, Color.blue(currentColor) + 50)));
        canvas.drawArc(arcRect, startAngle, sweepAngle, false, arcPaint);

        // Яркая точка на переднем конце дуги
        float endAngle = (float) Math.toRadians(startAngle + sweepAngle);
        float endX = cx + (float) Math.cos(endAngle) * radius;
        float endY = cy + (float) Math.sin(endAngle) * radius;

        // FILL turns the next circles into solid dots, and the stroke width no longer applies.
        arcPaint.setStyle(Paint.Style.FILL);
        arcPaint.setMaskFilter(new BlurMaskFilter(25, BlurMaskFilter.Blur.NORMAL));

        // Свечение точки
        arcPaint.setColor(Color.argb(200, Color.red(currentColor), Color.green(currentColor), Color.blue(currentColor)));
        canvas.drawCircle(endX, endY, 15, arcPaint);

        // Яркое ядро точки
        arcPaint.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL));
        arcPaint.setColor(0xFFFFFFFF);
        canvas.drawCircle(endX, endY, 6, arcPaint);
    }

    private void drawFallbackLogo(Canvas canvas, int w, int h) {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Text size is 12% of the width and y is the baseline at 35% of the height; CENTER
        // alignment puts x at the middle of the text.
        textPaint.setTextSize(w * 0.12f);
        textPaint.setFakeBoldText(true);

        float x = w / 2f;
        float y = h * 0.35f;

        // Мощное неоновое свечение
        float pulse = 0.7f + (float) Math.sin(time * 2) * 0.3f;

        // Внешнее большое свечение
        textPaint.setMaskFilter(new BlurMaskFilter(40 * pulse, BlurMaskFilter.Blur.OUTER));
        // pulse runs from 0.4 to 1.0, so the glow blur spans 16 to 40 pixels and its alpha 80 to
        // 200; setAlpha follows setColor because setColor resets the alpha.
        textPaint.setColor(0xFF00b4d8);
        textPaint.setAlpha((int)(200 * pulse));
        canvas.drawText("CloudPlay", x, y, textPaint);

        // Яркий центр
        textPaint.setMaskFilter(null);
        // The blur is cleared first, so a sharp white copy lands on top of the halo.
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setAlpha(255);
        canvas.drawText("CloudPlay", x, y, textPaint);
    }

    private int blendColors(int color1, int color2, float ratio) {
        // Interpolates each channel linearly, truncating toward zero: ratio 0 returns color1's
        // RGB, ratio 1 returns color2's, and Color.rgb makes the result fully opaque.
        float inverseRatio = 1f - ratio;
        int r = (int)(Color.red(color1) * inverseRatio + Color.red(color2) * ratio);
        int g = (int)(Color.green(color1) * inverseRatio + Color.green(color2) * ratio);
        int b = (int)(Color.blue(color1) * inverseRatio + Color.blue(color2) * ratio);
        return Color.rgb(r, g, b);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attached again after a detach: the loop that the detach stopped starts over.
        if (!running) {
            running = true;
            // Dropping any still-queued run matters when detach and reattach both happen before it
            // fires: that run would see running true again and continue, and the new post would
            // start a second chain.
            removeCallbacks(loop);
            post(loop);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only clears the flag; the loop ends when its next run sees it.
        running = false;
    }
}
