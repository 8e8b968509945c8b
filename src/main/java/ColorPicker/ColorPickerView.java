package ColorPicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour picker: the hue runs from left to right and the brightness falls from top to bottom.
 * Touching or moving over the view hands the listener the colour under the finger.
 */
public class ColorPickerView extends View {

	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
			Color.BLUE, Color.MAGENTA, Color.RED};
	private final Paint paint = new Paint();
	private Shader hueShader;
	private Shader shadeShader;
	private OnColorChangedListener listener;

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	/** The colour drawn at (x, y), each clamped to the view. */
	private int colorAt(float x, float y) {
		float hue = 360f * Math.max(0f, Math.min(1f, x / getWidth()));
		float value = 1f - Math.max(0f, Math.min(1f, y / getHeight()));
		return Color.HSVToColor(new float[]{hue == 360f ? 0f : hue, 1f, value});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		hueShader = new LinearGradient(0, 0, w, 0, HUES, null, Shader.TileMode.CLAMP);
		shadeShader = new LinearGradient(0, 0, 0, h, Color.TRANSPARENT, Color.BLACK,
				Shader.TileMode.CLAMP);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setShader(hueShader);
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		paint.setShader(shadeShader);
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			if (listener != null)
				listener.onColorChanged(colorAt(event.getX(), event.getY()));
			return true;
		}
		return super.onTouchEvent(event);
	}
}
