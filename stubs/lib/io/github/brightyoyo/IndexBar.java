// Stand-in for the IndexBar widget (io.github.brightyoyo): a View listing its section letters top to bottom;
// touching or dragging over it hands the letter under the finger to its IIndexBarFilter.
package io.github.brightyoyo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class IndexBar extends View {
    public interface IIndexBarFilter {
        void filterList(float sideIndex, int position, String previewStr);
    }

    private String[] sections = new String[0];
    private IIndexBarFilter filter;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IndexBar(Context context) {
        this(context, null);
    }

    public IndexBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setSections(String[] sections) {
        this.sections = sections == null ? new String[0] : sections;
        invalidate();
    }

    public void setIndexBarFilter(IIndexBarFilter filter) {
        this.filter = filter;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sections.length == 0) return;
        float cell = (float) getHeight() / sections.length;
        for (int i = 0; i < sections.length; i++) {
            canvas.drawText(sections[i], getWidth() / 2f, cell * i + (cell + paint.getTextSize()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            return super.onTouchEvent(event);
        }
        if (sections.length > 0 && getHeight() > 0) {
            float y = event.getY();
            int position = Math.max(0, Math.min(sections.length - 1, (int) (y * sections.length / getHeight())));
            if (filter != null) filter.filterList(y, position, sections[position]);
        }
        return true;
    }
}
