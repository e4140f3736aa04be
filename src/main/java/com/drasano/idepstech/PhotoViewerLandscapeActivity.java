/*
 * Pages through FileManager's picture list, opening at the "position" extra. The adapter loads
 * each file into a recycled PhotoView with Glide. Tapping a photo toggles a black full-screen look
 * that slides the top bar away. The top bar shows file details, shares the file through the system
 * chooser, or deletes it after a confirm dialog and then reopens the viewer. curPosition is
 * updated on every page change and is the index all button actions use.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.torrelin.baselib.share2.FileUtil;
import com.torrelin.baselib.share2.Share2;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.utils.AnimationUtil;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.view.CommonDialog;
import com.drasano.idepstech.view.LooperViewPager;
import com.drasano.idepstech.view.MediaInfoDialog;
import com.drasano.idepstech.view.photoview.OnViewTapListener;
import com.drasano.idepstech.view.photoview.PhotoView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PhotoViewerLandscapeActivity extends BaseActivity implements View.OnClickListener{

    private LooperViewPager mCycleViewPager;
    private CyclePagerAdapter cycleAdapter;

    private TextView tvIndex;
    private TextView tvTitle;
    private RelativeLayout layoutMain;

    protected RelativeLayout layoutTop;

    private int curPosition;

    private List<BaseFile> localFiles = new ArrayList<>();

    private boolean isFullscreen = false;

    /**
     * The share is started for a result with this code, so onActivityResult can tell a return from
     * sharing.
     */
    private final int REQUEST_CODE_SHARE = 101;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStateBarShow(false);
        setContentView(R.layout.activity_photo_viewer);
        layoutTop = findViewById(R.id.layout_top);
        layoutMain = findViewById(R.id.layout_main);
        tvIndex = findViewById(R.id.tv_image_index);
        tvTitle = findViewById(R.id.tv_title);

        findViewById(R.id.btn_detail).setOnClickListener(this);
        findViewById(R.id.btn_return).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);

        isFullscreen = false;

        // Defaults to 0 when the extra is absent. The page change listener is attached after
        // setCurrentItem, so the final setIndex call shows the first counter and title.
        curPosition = getIntent().getIntExtra("position", 0);
        localFiles = FileManager.getInstance().getPictureList();

        mCycleViewPager = findViewById(R.id.loop_viewpager);
        mCycleViewPager.setAdapter(cycleAdapter = new CyclePagerAdapter());

        mCycleViewPager.setCurrentItem(curPosition);
        //ViewPager切换页面
        //选项卡切换监听
        mCycleViewPager.setOnPageChangeListener(new LooperViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            @Override
            public void onPageSelected(int position) {
                curPosition = position;
                setIndex();
            }
            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        setIndex();

    }

    /**
     * Flips isFullscreen and derives everything from the new value. Full screen gives a black
     * background, white index text and the top bar sliding out, and the other state restores
     * white, black and slides the bar back in.
     */
    private void changeBg(){
        isFullscreen = !isFullscreen;
        layoutMain.setBackgroundResource(isFullscreen ? R.color.color_full_black : R.color.color_full_white);
        tvIndex.setTextColor(getResources().getColor(isFullscreen ? R.color.color_full_white : R.color.color_full_black));
        if(!isFullscreen){
            AnimationUtil.transInTop(layoutTop);
        }else{
            AnimationUtil.transOutTop(layoutTop);
        }
    }

    /**
     * Shows a one-based counter and the file's creation time as the title: index 2 of 5 files
     * reads 3/5. Any exception is ignored. On an empty list the counter text is set before get
     * throws, so the title keeps its old text.
     */
    private void setIndex(){
        try {
            tvIndex.setText((curPosition+1)+"/"+localFiles.size());
            tvTitle.setText(localFiles.get(curPosition).getCreateTimeFormatStr());
        }catch (Exception e){

        }

    }



    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_detail:
                MediaInfoDialog infoDialog = new MediaInfoDialog(this,localFiles.get(curPosition));
                infoDialog.show();
                break;
            case R.id.btn_share:
                DDLog.w("分享图片:"+localFiles.get(curPosition).getFilePath());
                try {
                    // The file is wrapped in a Uri by FileUtil and shared as a single image. Any
                    // exception is logged, and no share takes place.
                    Uri uri = FileUtil.getFileUri(PhotoViewerLandscapeActivity.this,"*/*",new File(localFiles.get(curPosition).getFilePath()));
                    DDLog.e("file uri :"+uri.toString());
                    Share2.Builder builder = new Share2.Builder(PhotoViewerLandscapeActivity.this)
                            .setContentType("image/*")
                            .setIsSingle(true)
                            .setTitle("SHARE WITH FRIENDS")
                            .setOnActivityResult(REQUEST_CODE_SHARE)
                            .setShareFileUri(uri);
                    Share2 share2 = builder.build();
                    share2.shareBySystem();
                }catch (Exception e){
                    DDLog.w("分享出错:"+e.getMessage());
                }

                break;
            case R.id.btn_return:
                finish();
                break;
            case R.id.btn_delete:
                CommonDialog deleteDialog =  new CommonDialog(this,getResources().getString(R.string.txt_tips),getResources().getString(R.string.txt_sure_to_delete),getResources().getString(R.string.txt_cancel),getResources().getString(R.string.txt_sure));
                deleteDialog.setOnButtonClickedListener(new CommonDialog.OnButtonClickedListener() {
                    @Override
                    public void onLeftButtonClicked() {
                        deleteDialog.dismiss();
                    }

                    @Override
                    public void onRightButtonClicked() {
                        // Acts only if the current file is still in FileManager's list. It deletes
                        // the file, removes it from the list and closes this viewer. A new viewer
                        // opens only when pictures remain, so deleting the last one simply
                        // returns.
                        if(FileManager.getInstance().getPictureList().contains(localFiles.get(curPosition))){
                            FileManager.getInstance().deleteFile(localFiles.get(curPosition));
                            FileManager.getInstance().getPictureList().remove(localFiles.get(curPosition));
                            finish();
                            if(FileManager.getInstance().getPictureList().size()!=0){
                                // Steps back unless at the first picture, in the same viewer type.
                                // Deleting index 3 reopens at 2, while deleting index 0 reopens at
                                // 0, which now holds the next picture.
                                if(curPosition>0)curPosition--;
                                Intent intent  = new Intent(PhotoViewerLandscapeActivity.this,getClass());
                                intent.putExtra("position",curPosition);
                                startActivity(intent);
                            }

                        }
                    }
                });
                deleteDialog.show();
                break;
        }
    }



    /**
     * 循环播放图片ViewPager
     *
     */
    private class CyclePagerAdapter extends PagerAdapter {

        /**
         * destroyItem puts views here and instantiateItem reuses them, so paging does not create a
         * new PhotoView each time.
         */
        private LinkedList<View> mViewCache = new LinkedList<View>();
        /**
         * Set to the page count by notifyDataSetChanged. getItemPosition then reports
         * POSITION_NONE that many times, so the pager rebuilds its existing pages instead of
         * keeping stale ones.
         */
        private int mChildCount;

        @Override
        public void notifyDataSetChanged() {
            mChildCount = getCount();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return localFiles.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // After notifyDataSetChanged with 4 files, the next 4 queries return POSITION_NONE and
            // later ones use the default answer.
            if(mChildCount > 0){
                mChildCount--;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View layout = null;

            if (mViewCache.size() == 0) {
                layout = new PhotoView(PhotoViewerLandscapeActivity.this);
            } else {
                layout = mViewCache.removeFirst();
            }

            PhotoView photoView = (PhotoView) layout;
            photoView.setOnViewTapListener(viewTapListener);

            Uri photoUri = Uri.parse("file://" + localFiles.get(position).getFilePath());
            Glide
                    .with(PhotoViewerLandscapeActivity.this)
                    .load(photoUri)
                    .into(photoView);
            container.addView(layout);

            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // The removed view goes back to the cache instead of being discarded.
            if (object instanceof View) {
                View v = (View) object;
                container.removeView(v);
                mViewCache.add(v);
            }
        }
    }

    private OnViewTapListener viewTapListener = new OnViewTapListener() {
        @Override
        public void onViewTap(View view, float x, float y) {
            changeBg();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SHARE){
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

}
