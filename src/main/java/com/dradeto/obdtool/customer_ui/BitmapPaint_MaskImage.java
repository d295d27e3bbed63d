/*
 * Draws a horizontal progress bar over the normal image-view content and clips it to the shape of
 * a mask picture. The setters store the mask resource, the bar colour and the bar's start and span
 * as fractions of the view width, and setCurBarRatio stores the fill fraction. Each onDraw
 * rescales the mask whenever the view size changes. It then draws the bar into an offscreen layer
 * and composites the mask with DST_IN, so bar pixels survive only where the mask is opaque.
 * setMaskPicture must come before the first draw at a nonzero size, and CUI_Release frees the mask
 * bitmap.
 */
package com.dradeto.obdtool.customer_ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import java.io.IOException;
import java.io.InputStream;

public class BitmapPaint_MaskImage extends AppCompatImageView implements CustomerUI_Release.iUI_Release
{
    private Context context;

    private int MaskPictureID;
    /**
     * Opaque black by default. It is only read when Paint_Bar is first built in onDraw, so later
     * changes take effect only after CUI_Release clears the paint.
     */
    private int Bar_Color=0xff000000;
    private Paint Paint_Bar;
    /**
     * Fill fraction that scales the bar's end point, not its span; see the worked example in
     * onDraw.
     */
    private float CurBarRatio=0;
    private Bitmap bmap_Mask;
    /**
     * Last size the mask was scaled to. The initial 0×0 makes the first draw at a real size build
     * the mask.
     */
    private int old_Width=0;
    private int old_Height=0;

    //--------------------------------------------------------------------------------------
    // 設定進度條吋的寬度與起始偏移量(為圖片寬度的百份比，如 0.25f, 0.67f等等)
    //--------------------------------------------------------------------------------------
    private float BarSizeInWidth=1.0f;
    private float BarStartOffset=0;
    //--------------------------------------------------------------------------------------

    private static PorterDuffXfermode xfermode;
    public BitmapPaint_MaskImage(Context context) {
        this(context,null);
    }

    public BitmapPaint_MaskImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;

        // DST_IN keeps the already drawn bar pixels, multiplied by the mask's alpha, and drops the
        // mask's own colour.
        if (xfermode==null)
            xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN); //计算方式
    }

    public void setMaskPicture(int ID)
    {
        MaskPictureID=ID;
    }

    public void setBar_Color(int color)
    {
        Bar_Color=color;
    }

    public void setBarSizeInWidth(float psize)
    {
        BarSizeInWidth=psize;
    }

    public void setBarStartOffset(float poffset)
    {
        BarStartOffset=poffset;
    }

    /**
     * Replaces the mask with one scaled exactly to the view size, without filtering, after
     * recycling the previous one.
     */
    private void Create_Bitmap(int wid,int hig)
    {
        if (bmap_Mask!=null)
            bmap_Mask.recycle();

        Bitmap tmpbmp=getLocalBitmap(context,MaskPictureID);
        bmap_Mask=Bitmap.createScaledBitmap(tmpbmp,wid,hig,false);

        // createScaledBitmap can return the source itself when the size already matches, so the
        // source is recycled only when it is a separate bitmap.
        if (tmpbmp!=bmap_Mask)
            tmpbmp.recycle();
    }

    private Bitmap getLocalBitmap(Context context, int resID)
    {
        InputStream is = context.getResources().openRawResource(resID);
        // A sample size of 0 is handled like 1 by BitmapFactory, so the picture decodes at full
        // resolution.
        Bitmap bmap = BitmapFactory.decodeStream(is, null, getBitmapOptions(0));
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmap;
    }

    private BitmapFactory.Options getBitmapOptions(int sampleSize){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return options;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int Width=getWidth();
        int Height=getHeight();

        // The mask is rebuilt only when width or height differ from the last build, which avoids a
        // decode on every frame.
        boolean bReCreate = !((Width==old_Width) && (Height==old_Height));
        if (bReCreate)
        {
            Create_Bitmap(Width,Height);
            old_Width=Width;
            old_Height=Height;
        }

        // The paint is built once. FILL overrides the earlier STROKE style, and the stroke width
        // equals the height at first draw, so the line covers the full height around Height/2.
        if (Paint_Bar==null) {
            Paint_Bar = new Paint();
            Paint_Bar.setStyle(Paint.Style.STROKE);
            Paint_Bar.setColor(Bar_Color);
            Paint_Bar.setStyle(Paint.Style.FILL);
            Paint_Bar.setAlpha(255);
            Paint_Bar.setAntiAlias(true);
            Paint_Bar.setStrokeWidth(Height);

            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        }

        // Example with width 200, offset 0.066, size 0.93 and ratio 0.5: startx is 13, endx is
        // 186, and the line runs from x=13 to x=93.
        int startx = (int)(BarStartOffset*Width);
        int endx= (int)(BarSizeInWidth*Width);

        // The offscreen layer keeps DST_IN from erasing the image content that super.onDraw
        // already painted.
        canvas.saveLayer(0, 0, Width, Height, null, Canvas.MATRIX_SAVE_FLAG |
                Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        canvas.drawLine(startx,Height/2,CurBarRatio*endx,Height/2, Paint_Bar);
        // The xfermode applies only to the mask draw and is cleared afterwards, so the next
        // frame's line draws normally.
        Paint_Bar.setXfermode(xfermode);
        canvas.drawBitmap(bmap_Mask,0,0, Paint_Bar);
        Paint_Bar.setXfermode(null);
        canvas.restore();
    }

    /**
     * Only stores the value; callers must call invalidate to redraw.
     */
    public void setCurBarRatio(float ratio)
    {CurBarRatio=ratio;}

    @Override
    public void CUI_Release() {
        Paint_Bar=null;
        if (bmap_Mask!=null)
        {
            bmap_Mask.recycle();
            bmap_Mask=null;
        }
        context=null;
    }
}
