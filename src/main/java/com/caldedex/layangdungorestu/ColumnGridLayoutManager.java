package com.caldedex.layangdungorestu;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that adjusts the number of columns to the width of the RecyclerView:
 *
 * 1. The user-supplied number of columns is interpreted as a baseline. The column width this baseline yields on the
 *    full screen width drives the rest of the calculation.
 * 2. Starting at the baseline, increasing column counts are tried, and the one whose column width is closest to the
 *    baseline column width is used.
 * 3. If the RecyclerView has no width yet, the calculation is repeated after the next layout pass.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Weak, so a detached view is not kept alive. While it is empty, calculateSpanCount returns
     * the baseline unchanged.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    /**
     * The baseline: the last count passed to setSpanCount. Calculated counts go to the super
     * class only, so each recalculation starts from the baseline.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    protected final int calculateSpanCount(int baselineColumnCount)
    {
        int spanCount = baselineColumnCount;

        final RecyclerView recyclerView = this.recyclerView.get();
        if(recyclerView != null)
        {
            // Meanwhile the baseline is returned. The listener recalculates after layout and
            // registers again if the width is still 0.
            if (recyclerView.getWidth() == 0)
            {
                // width not known yet: recalculate after the next layout pass
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            }
            else if (ScreenUtil.isHandset(recyclerView.getContext()))
            {
                int recyclerViewWidthPx = recyclerView.getWidth();

                int screenWidthPx = ScreenUtil.getScreenWidth(recyclerView.getContext());
                // baselineColumnCount must be positive; 0 divides by zero here.
                int baselineColumnWidthPx = screenWidthPx / baselineColumnCount;

                // try increasing span counts, keep the one whose column width comes closest to the baseline column
                // width and stop as soon as the distance grows again
                int previousBestSpanCount = baselineColumnCount;
                int previousBestDistance = Integer.MAX_VALUE;
                int previousDistance = Integer.MAX_VALUE;
                // Tries at most baseline through baseline + 8. Example: screen 1080 px and
                // baseline 2 give 540 px, and a 1600 px view gives 800, then 533, then 400 px. The
                // distance grows at 400, so 3 wins.
                for (int i = 0; i < 9; i++)
                {
                    int potentialSpanCount = baselineColumnCount + i;
                    int potentialColumnWidth = recyclerViewWidthPx / potentialSpanCount;
                    int distance = Math.abs(potentialColumnWidth - baselineColumnWidthPx);
                    if (distance < previousBestDistance)
                    {
                        previousBestSpanCount = potentialSpanCount;
                        previousBestDistance = distance;
                    }
                    else if (distance > previousDistance)
                    {
                        break;
                    }
                    previousDistance = distance;
                }
                spanCount = previousBestSpanCount;
            }
            else
            {
                // Non-handset screens keep the baseline count.
            }
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<>(view);
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout()
        {
            final RecyclerView recyclerView = this.recyclerView;
            // The listener is removed first so it runs only once. The older method name is needed
            // below Jelly Bean.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
