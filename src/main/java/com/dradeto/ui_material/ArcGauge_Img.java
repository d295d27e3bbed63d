/*
 * An image view that draws a ring gauge over its image: a full translucent circle as the track,
 * plus an arc that starts at the top and runs clockwise, with a sweep proportional to the current
 * value within the min–max range. setCurValue clamps the value, converts it to degrees and
 * requests a redraw. onDraw rebuilds the arc rectangle and stroke width only when the view size
 * changes, and reuses one Paint for both arcs. Colors and the stroke-width ratio come from XML
 * attributes or from setPaintColor.
 */
package com.dradeto.ui_material;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class ArcGauge_Img extends AppCompatImageView
{

    private RectF RectF_Arc;
    private float mStrokeWidth;

    private Paint Paint_Arc=null;

    private int CurValue;
    private float CurArc;
    private int maximum;
    private int minimum;

    /**
     * Stroke width as a fraction of view width. When XML attributes are present, the default
     * becomes 0.07 instead.
     */
    private float StrokeWidthRate=0.08f;// 8 pixels for 100 pixels
    /**
     * These colors need no alpha byte, because onDraw sets the alpha after each setColor.
     */
    private int background_color=0x606060;
    private int line_color=0xffffff;

    private int old_Width=-1;
    private int old_Height=-1;

    public ArcGauge_Img(Context c) {
        this(c, null);
    }

    public ArcGauge_Img(Context context, AttributeSet attrs )
    {
        super(context, attrs);

        maximum=20;
        minimum=0;
        // Until setCurValue is called, the arc sweeps a half circle.
        CurArc=180f;


        if (attrs != null)
        {
            TypedArray a = getContext().obtainStyledAttributes(attrs,  R.styleable.ArcGauge_Img);

            StrokeWidthRate=a.getFloat(R.styleable.ArcGauge_Img_StrokeWidthRate,0.07f);
            int res=a.getResourceId(R.styleable.ArcGauge_Img_BackgroundColor,-1);
            if(res!=-1) {
                background_color = ContextCompat.getColor(context,res);
            }


            res=a.getResourceId(R.styleable.ArcGauge_Img_ArcLineColor,-1);
            if(res!=-1) {
                line_color = ContextCompat.getColor(context,res);
            }

            a.recycle();
        }
    }

    public void setMaxMin(int Max,int Min)
    {
      maximum=Max;
      minimum=Min;
    }

    public void setCurValue(int a)
    {
        if(a>maximum)
            a=maximum;
        if(a<minimum)
            a=minimum;

        CurValue=a;
        // With the default range 0–20, a value of 5 gives 360 × 5/20 = 90 degrees, a quarter ring.
        // The float cast prevents integer division from truncating the fraction to 0.
        CurArc = (360 * ( (float)(a - minimum) / (maximum - minimum)) );
        invalidate();
    }


    /**
     * Takes effect on the next draw, because this method does not call invalidate.
     */
    public void setPaintColor(int ArcbackgroundColor,int ArclineColor)
    {
        background_color =ArcbackgroundColor;
        line_color=ArclineColor;

    }

    @Override
    protected void onDraw(Canvas canvas)
    {

        super.onDraw(canvas);

        int Width=getWidth();
        int Height=getHeight();

        // The stored sizes start at -1, so the first draw always builds RectF_Arc before it is
        // used.
        boolean IsReset=(Width!=old_Width)||(Height!=old_Height);
        if(IsReset) {
            Create_ArcRect(Width, Height);
            old_Width = Width;
            old_Height = Height;
        }

        if(Paint_Arc==null)
        {
            Paint_Arc=new Paint();
            Paint_Arc.setStyle(Paint.Style.STROKE);
            Paint_Arc.setColor(Color.WHITE);
            Paint_Arc.setAntiAlias(true);
            Paint_Arc.setStrokeWidth(mStrokeWidth);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        }else if(IsReset)
        {
            // A size change alters mStrokeWidth, so the existing paint must pick up the new width.
            Paint_Arc.setStrokeWidth(mStrokeWidth);
        }



        Paint_Arc.setColor(background_color);
        // The track is a complete circle at alpha 220 with butt caps. The value arc is then drawn
        // on top, fully opaque with round ends, starting at 270 degrees, which is the top of the
        // ring.
        Paint_Arc.setAlpha(220);
        Paint_Arc.setStrokeCap(Paint.Cap.BUTT);
        canvas.drawArc(RectF_Arc, 0, 360, false, Paint_Arc);

        Paint_Arc.setColor(line_color);
        Paint_Arc.setAlpha(255);
        Paint_Arc.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawArc(RectF_Arc, 270, CurArc, false, Paint_Arc);

    }


  private void Create_ArcRect(int Width,int Height)
  {
        mStrokeWidth = Width * StrokeWidthRate;
        // Insetting by the stroke width on every side keeps the thick stroke inside the view. For
        // example, a 200 px width at rate 0.08 gives a 16 px stroke and a rectangle spanning 16 to
        // 184.
        RectF_Arc=new RectF(mStrokeWidth,mStrokeWidth, Width - mStrokeWidth,Height - mStrokeWidth);

  }

}
