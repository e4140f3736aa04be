/*
 * Shows a list of BaseFile images in a full-screen pager, one PhotoView per item, all built up
 * front in initData. Glide loads each image only when its page or a neighbouring page is selected,
 * with memory and disk caching off. Tapping an image switches between a white view with the top
 * bar shown and a black view with the bar slid away. initData reads the pager and text views that
 * initView looks up, so the super constructor must have run initView first. Dismissing destroys
 * every PhotoView, empties the shared view list and clears Glide's memory cache.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.R;
import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.interfaces.AbsDialog;
import com.drasano.idepstech.utils.AnimationUtil;
import com.drasano.idepstech.view.photoview.OnViewTapListener;
import com.drasano.idepstech.view.photoview.PhotoView;
import com.drasano.idepstech.view.photoview.ShowImagesViewPager;

import java.util.ArrayList;
import java.util.List;

import notchtools.geek.com.notchtools.NotchTools;

public class ImagesDetailDialog extends AbsDialog implements View.OnClickListener {

    private TextView mIndexText;
    private ShowImagesViewPager mViewPager;
    private ShowImagesAdapter mAdapter;

    private List<String> mTitles = new ArrayList<>();
    private List<PhotoView> mViews = new ArrayList<>();
    /**
     * False means white background, black index text and a visible top bar; changeUi flips it on
     * each tap.
     */
    private boolean isFullscreen = false;

    private Context mContext;
    private ArrayList<BaseFile> items;
    /**
     * Index into items of the page on screen; onPageSelected and setCurPosition update it, and the
     * detail button reads it.
     */
    private int curPosition;
    private RelativeLayout layoutTop;
    private FrameLayout layoutMain;
    private ImageButton btnDetail;
    private OnImageDetailDialogListener listener;


    private TextView tvTitle;

    public ImagesDetailDialog(Context context, ArrayList<BaseFile> items, int curPos, OnImageDetailDialogListener listener) {
        super(context, R.layout.view_dialog_image_detail, R.style.ImageDetailDialog);
        NotchTools.getFullScreenTools().fullScreenUseStatus(this);
        // The dialog fills the screen both ways.
        setSize(MATCH_PARENT, MATCH_PARENT);
        this.mContext = context;
        this.items = items;
        this.curPosition = curPos;
        this.listener = listener;
        // Must come after the super constructor, because it uses mViewPager, mIndexText and
        // tvTitle found in initView.
        initData();

    }

    @Override
    protected void initView(Context context) {
        layoutTop = findViewById(R.id.layout_top);
        layoutMain = findViewById(R.id.layout_main);
        findViewById(R.id.btn_return).setOnClickListener(this);
        btnDetail = findViewById(R.id.btn_detail);
        btnDetail.setOnClickListener(this);
        mViewPager = findViewById(R.id.vp_images);
        mIndexText = findViewById(R.id.tv_image_index);
        tvTitle = findViewById(R.id.tv_title);
        configScreen();
    }

    /**
     * In portrait the top bar is padded down by the status bar height so its buttons sit below the
     * status bar; landscape adds no padding.
     */
    private void configScreen() {
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int statusBarHeight = NotchTools.getFullScreenTools().getStatusHeight(getWindow());
            layoutTop.setPadding(0, statusBarHeight, 0, 0);
        }
    }

    /**
     * Takes a View visibility constant; calls made before initView has found the button are
     * ignored.
     */
    public void setDetailButtonVisible(int visible) {
        if (btnDetail != null) {
            btnDetail.setVisibility(visible);
        }
    }


    private void initData() {
        // Builds one PhotoView and one title per item; the adapter gets these same list objects,
        // so later changes to mViews change what the pager sees.
        for (int i = 0; i < items.size(); i++) {
            PhotoView imageView = new PhotoView(mContext);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setOnViewTapListener(new OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    DDLog.i("onViewTap");
                    changeUi();
                }
            });
            mViews.add(imageView);
            // Titles are just the indices as text: "0", "1", "2" and so on.
            mTitles.add("" + i);
        }


        mAdapter = new ShowImagesAdapter(mViews, mTitles);
        mViewPager.setAdapter(mAdapter);
        // Starts at "1/N" whatever curPosition is; onPageSelected rewrites it when a page is
        // selected.
        mIndexText.setText(1 + "/" + items.size());
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Loads the selected page and its neighbours. With 5 items, position 2 loads 2, 3
                // and 1; position 0 loads 0 and 1; position 4 loads 4 and 3. With a single item,
                // position 0 also asks for 1, which loadImage ignores as out of range.
                if (position == 0) {
                    loadImage(0);
                    loadImage(1);
                } else if (position == items.size() - 1) {
                    loadImage(position);
                    loadImage(position - 1);
                } else {
                    loadImage(position);
                    loadImage(position + 1);
                    loadImage(position - 1);
                }
                mIndexText.setText((position + 1) + "/" + items.size());
                // curPosition has not been updated yet, so this logs the title of the page being
                // left.
                DDLog.i("title1:" + items.get(curPosition).getCreateTimeFormatStr());
                tvTitle.setText(items.get(position).getCreateTimeFormatStr());
                // Updated last so that the detail button describes the newly selected page.
                curPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mViewPager.setCurrentItem(curPosition);
        // Applies the same neighbour rule to the starting page; pages that onPageSelected has
        // already filled are skipped by loadImage's loaded check.
        if (curPosition == 0) {
            loadImage(0);
            loadImage(1);
        } else if (curPosition == items.size() - 1) {
            loadImage(curPosition);
            loadImage(curPosition - 1);
        } else {
            loadImage(curPosition);
            loadImage(curPosition + 1);
            loadImage(curPosition - 1);
        }
        tvTitle.setText(items.get(curPosition).getCreateTimeFormatStr());
    }

    /**
     * Returns early for positions outside the view list or for a PhotoView that already reports a
     * loaded image. Otherwise Glide reads the file path with no memory or disk cache and shows the
     * default picture if loading fails.
     */
    public void loadImage(int position) {
        // neighbours of the first or last page may not exist
        if (position < 0 || position >= mViews.size()) {
            return;
        }
        PhotoView photoView = mViews.get(position);
        if (photoView.isImageLoaded()) {
            return;
        }
        DDLog.i("load start");
        Glide.with(mContext)
                .load(items.get(position).getFilePath())
                .error(R.mipmap.img_picture_default)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(photoView);
    }

    /**
     * Because getItemPosition returns POSITION_NONE, this makes the pager rebuild every page.
     */
    public void notifyDataChanged() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the position before moving the pager, so the page listener and the detail button
     * agree on the current item.
     */
    public void setCurPosition(int pos) {
        curPosition = pos;
        mViewPager.setCurrentItem(pos);
    }

    /**
     * First tap: isFullscreen becomes true, giving a black background, white index text and the
     * top bar sliding out. The next tap reverses all three.
     */
    private void changeUi() {
        isFullscreen = !isFullscreen;
        layoutMain.setBackgroundResource(isFullscreen ? R.color.color_full_black : R.color.color_full_white);
        mIndexText.setTextColor(getContext().getResources().getColor(isFullscreen ? R.color.color_full_white : R.color.color_full_black));
        if (!isFullscreen) {
            AnimationUtil.transInTop(layoutTop);
        } else {
            AnimationUtil.transOutTop(layoutTop);
        }
    }

    public interface OnImageDetailDialogListener {
        void onItemDeleted(int pos);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_detail:
                // Opens the info dialog for the item at curPosition, which onPageSelected keeps
                // current.
                new MediaInfoDialog(getContext(), items.get(curPosition)).show();
                break;
            case R.id.btn_return:
                this.dismiss();
                break;
        }
    }

    @Override
    public void dismiss() {
        // Every dismissal, including the return button, goes through here, so the views are always
        // released after the dialog closes.
        super.dismiss();
        destroy();

    }

    /**
     * Destroys each PhotoView and notifies the adapter, then empties mViews; since the adapter
     * shares that list, its count becomes 0. Clearing Glide's memory cache drops any decoded
     * bitmaps still held.
     */
    private void destroy() {
        for (PhotoView view : mViews) {
            view.destroy();
        }
        mAdapter.notifyDataSetChanged();
        mViews.clear();
        Glide.get(getContext()).clearMemory();
    }


    /**
     * Serves the prebuilt PhotoViews. instantiateItem adds the view at a position and returns that
     * same view as the page key, isViewFromObject matches by identity, and destroyItem removes it
     * from the container.
     */
    public class ShowImagesAdapter extends PagerAdapter {

        private List<PhotoView> views;
        private List<String> titles;

        public ShowImagesAdapter(List<PhotoView> views, List<String> titles) {
            this.views = views;
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A null title list gives empty titles instead of failing.
            return (titles == null ? "" : titles.get(position));
        }

        @Override
        public int getItemPosition(Object object) {
            // Tells the pager that every page has changed, so notifyDataSetChanged removes and
            // re-adds all pages.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
