/*
 * EditText that can draw a rule under every text line, in the current text color, before the text
 * itself is drawn; setShowline turns this on or off.
 */
package cwm.jhy.cwm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class MyEditText extends AppCompatEditText {

    private Paint linePaint;
    private Rect lineRect;
    /**
     * Off by default; the flag is read on each onDraw.
     */
    private boolean drawLines = false;

    // Every constructor gets the rect and paint that the line drawing uses.
    {
        lineRect = new Rect();
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.BLACK);
        linePaint.setAntiAlias(true);
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyEditText(Context context) {
        super(context);
    }

    public MyEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if(drawLines) {
            int lnCount = getLineCount();
            Rect rLine = lineRect;
            Paint pline = linePaint;
            for (int i = 0; i < lnCount; i++) {
                // getLineBounds returns the line's baseline and fills the rect, so each rule sits
                // 10 pixels below the baseline and spans the line's left to right bounds.
                int startY = getLineBounds(i, rLine);
                pline.setColor(getCurrentTextColor());
                canvas.drawLine(rLine.left, startY+10, rLine.right,
                        startY+10, pline);
            }
        }
        super.onDraw(canvas);
    }

    public void setShowline(boolean showline)
    {
        drawLines = showline;
    }
}
