// Stand-in for ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator (not served by the registry):
// a row of dots, one per page of the attached ViewPager or item of the attached RecyclerView, the
// current one in the selected colour. Only the members the app calls.
package ru.tinkoff.scrollingpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

public class ScrollingPagerIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotSize = 8 * getResources().getDisplayMetrics().density;
    private int dotColor = Color.LTGRAY;
    private int selectedDotColor = Color.DKGRAY;
    private int count;
    private int current;

    /**
     * Layout attributes are ignored in this stub, unlike the library, which reads dot colours and
     * sizes from them.
     */
    public ScrollingPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDotColor(int color) {
        dotColor = color;
        invalidate();
    }

    public void setSelectedDotColor(int color) {
        selectedDotColor = color;
        invalidate();
    }

    public void attachToPager(ViewPager pager) {
        update(pager.getAdapter() == null ? 0 : pager.getAdapter().getCount(), pager.getCurrentItem());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                update(pager.getAdapter() == null ? 0 : pager.getAdapter().getCount(), position);
            }
        });
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                RecyclerView.Adapter<?> adapter = view.getAdapter();
                int first = view.getLayoutManager() instanceof LinearLayoutManager
                        ? ((LinearLayoutManager) view.getLayoutManager()).findFirstVisibleItemPosition() : 0;
                update(adapter == null ? 0 : adapter.getItemCount(), Math.max(first, 0));
            }
        });
    }

    private void update(int newCount, int newCurrent) {
        if (newCount != count) {
            count = newCount;
            requestLayout();
        }
        current = newCurrent;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension((int) (dotSize * Math.max(2 * count - 1, 0)), (int) dotSize);
    }

    /**
     * Every page gets a full-size dot in this stub, in one row as wide as the count needs, unlike
     * the library, which shows only a limited number of dots at a time, scrolls them with the
     * pager and shrinks the ones at the edges.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < count; i++) {
            paint.setColor(i == current ? selectedDotColor : dotColor);
            canvas.drawCircle(dotSize * (2 * i + 0.5f), dotSize / 2, dotSize / 2, paint);
        }
    }
}
