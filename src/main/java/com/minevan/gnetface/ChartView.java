/*
 * Draws two series of numbers as overlaid vertical bars, one blue and one red, with defaultSpan
 * bars across. The constructor derives chartWidth from the display, rounded down to a multiple of
 * defaultSpan, and takes each bar's width from it. onMeasure reports that width with the height
 * the parent offers, and onDraw scales every value against that height. Nothing is drawn until
 * both series arrays are set.
 */
package com.minevan.gnetface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class ChartView extends View {
    Paint paint = new Paint();
    /**
     * Bar baseline; onMeasure replaces it with the measured height before any drawing.
     */
    int height = 400;
    int width = 5000;
    int offsetY = 60;
    int padding = 24;
    int strokeWidth = 1;

    public static int defaultSpan = 128;
    float density = 1.0f;
    int screenWidth = 1080;
    int screenHeight = 1080;
    /**
     * A value of 1 or 9 sizes the chart by screen width and any other value by screen height; only
     * the constructor reads it.
     */
    static int layoutMode = 1;
    int chartWidth = 5000;
    int barSpacing = 50;

    String color1 = "FF0000";
    String color2 = "FF0000";
    String title = "LEVEL";

    double value1 = 0;
    float y1 = 0;

    double value2 = 0;
    float y2 = 0;

    double seriesOne[];
    double seriesTwo[];


    int counter1 = 0;
    int counter2 = 0;
    int counter3 = 0;
    int counter4 = 0;
    int counter5 = 0;
    int counter6 = 0;

    String label1 = "";
    String label2 = "";
    String label3 = "";
    String label4 = "";
    String label5 = "";
    String label6 = "";

    public ChartView(Context context) {
        super(context);

        try {
            this.setBackgroundColor(0);

            density = getContext().getResources().getDisplayMetrics().density;

            screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;

            offsetY = 0;
            barSpacing = defaultSpan;

            padding = (int) (8.0f * density + 0.5f);


            if (layoutMode == 1 || layoutMode==9) {
                // On a 1080-pixel screen, 1080 / 128 = 8, so chartWidth = 1024 and each bar is 8
                // pixels wide, with no partial bar at the end.
                chartWidth = (screenWidth / defaultSpan) * defaultSpan;
            } else {
                chartWidth = (screenHeight / defaultSpan) * defaultSpan;
            }
            strokeWidth = chartWidth / defaultSpan;

        } catch (Exception e) {

        }
    }

    void drawBlueLine(int i, Canvas canvas){
        color1="6666FF";
        paint.setColor(Color.parseColor("#FF" + color1));
        canvas.drawLine(strokeWidth * i, height, strokeWidth * i, y1, paint);
    }

    void drawRedLine(int i, Canvas canvas){
        color2="FF6666";
        paint.setColor(Color.parseColor("#FF" + color2));
        canvas.drawLine(strokeWidth * i, height, strokeWidth * i, y2 , paint);
    }

    @Override
    public void onDraw(Canvas canvas) {

        try {
            if (seriesOne==null || seriesTwo==null){
                return;
            }

            Paint paint2 = new Paint();
            paint2.setColor(Color.parseColor("#484848"));
            paint2.setStrokeWidth(strokeWidth/2);

            paint.setColor(Color.WHITE);
            // A stroke as wide as the bar slot makes adjacent bars touch.
            paint.setStrokeWidth(strokeWidth);
            paint.setDither(false);
            paint.setStyle(Paint.Style.FILL);


            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
        } catch (Exception e) {
            return;
        }
        // One bar per span, so the bars exactly fill chartWidth. A series shorter than 128
        // reuses the previous bar's height for the missing entries.
        int itemCount = defaultSpan;

        for (int i = 0; i < itemCount; i++) {
            try {
                paint.setStrokeWidth(strokeWidth);
                try {
                    value1 = seriesOne[i];
                    // range
                    y1 = (int) ((float) height * (0.3f - value1) / 0.3f);
                } catch (Exception e) {
                    color1 = "000000";
                }

                try {
                    value2 = seriesTwo[i];
                    // range
                    y2 = (int) ((float) height * (0.3f - value2) / 0.3f);
                } catch (Exception e) {

                }

                // A larger y means a shorter bar, so it is painted second and stays visible over
                // the taller one.
                if (y1 >= y2) {
                    drawRedLine(i, canvas);
                    drawBlueLine(i, canvas);
                }else{
                    drawBlueLine(i, canvas);
                    drawRedLine(i, canvas);
                }
            } catch (Exception e) {

            }
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            width = chartWidth;

            // The chart takes the full height the parent specifies, and onDraw scales bars to this
            // height.
            height = MeasureSpec.getSize(heightMeasureSpec);

            setMeasuredDimension(width, height);
        } catch (Exception e) {

        }
    }
}
