package com.drasano.idepstech.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose pages loop: swiping past the last page shows the first and the other way
 * round. With more than one page the given adapter is wrapped with one extra page at each end
 * (a copy of the last page before the first, a copy of the first after the last); when a swipe
 * settles on a copy the pager jumps without animation to the real page. Callers only see real
 * positions: setCurrentItem(int) and the listener set with setOnPageChangeListener use indexes
 * into the given adapter. OnPageChangeListener is the inherited ViewPager.OnPageChangeListener.
 */
public class LooperViewPager extends ViewPager {

    private LoopAdapter loopAdapter;
    private OnPageChangeListener outerListener;

    public LooperViewPager(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        super.addOnPageChangeListener(innerListener);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        loopAdapter = new LoopAdapter(adapter);
        super.setAdapter(loopAdapter);
        super.setCurrentItem(loopAdapter.toInner(0), false);
    }

    /**
     * item is a real position. Only this one-argument form is translated: ViewPager itself calls
     * the two-argument form with inner positions (keyboard paging).
     */
    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(loopAdapter.toInner(item));
    }

    /**
     * Replaces the caller's listener; it receives real positions.
     */
    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        outerListener = listener;
    }

    private final OnPageChangeListener innerListener = new OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (outerListener != null) {
                outerListener.onPageScrolled(loopAdapter.toReal(position), positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            if (outerListener != null) {
                outerListener.onPageSelected(loopAdapter.toReal(position));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == SCROLL_STATE_IDLE && loopAdapter.isLooping()) {
                // Settled on a copy at either end: jump to the real page it stands for.
                int cur = getCurrentItem();
                int last = loopAdapter.getCount() - 1;
                if (cur == 0 || cur == last) {
                    LooperViewPager.super.setCurrentItem(loopAdapter.toInner(loopAdapter.toReal(cur)), false);
                }
            }
            if (outerListener != null) {
                outerListener.onPageScrollStateChanged(state);
            }
        }
    };

    /**
     * Wraps the caller's adapter with an extra page at each end when it has more than one page.
     */
    private static class LoopAdapter extends PagerAdapter {
        private final PagerAdapter real;

        LoopAdapter(PagerAdapter real) {
            this.real = real;
            // Passes the caller's notifyDataSetChanged on to the pager.
            real.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }
            });
        }

        boolean isLooping() {
            return real.getCount() > 1;
        }

        int toInner(int realPos) {
            return isLooping() ? realPos + 1 : realPos;
        }

        int toReal(int innerPos) {
            int n = real.getCount();
            if (n <= 1) {
                return innerPos;
            }
            // Inner 0 is the last real page and inner n + 1 the first.
            return ((innerPos - 1) % n + n) % n;
        }

        @Override
        public int getCount() {
            int n = real.getCount();
            return n > 1 ? n + 2 : n;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return real.isViewFromObject(view, object);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            return real.instantiateItem(container, toReal(position));
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            real.destroyItem(container, toReal(position), object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Only POSITION_NONE / POSITION_UNCHANGED are meaningful through the wrapper.
            int pos = real.getItemPosition(object);
            return pos == POSITION_NONE ? POSITION_NONE : POSITION_UNCHANGED;
        }

        @Override
        public void startUpdate(@NonNull ViewGroup container) {
            real.startUpdate(container);
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            real.setPrimaryItem(container, toReal(position), object);
        }

        @Override
        public void finishUpdate(@NonNull ViewGroup container) {
            real.finishUpdate(container);
        }
    }
}
