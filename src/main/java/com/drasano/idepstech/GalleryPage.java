/*
 * Runs the gallery page, which has a videos tab and a photos tab, each a three-column grid backed
 * by a list from FileManager. The video grid is built at construction. The photo grid is inflated
 * from a ViewStub the first time the photos tab opens, so photoRecyclerView, photoList and
 * photoAdapter stay null until then. In select mode, taps mark files instead of opening
 * VideoPlayerActivity or PhotoViewerActivity. deleteFile removes the marked files of the current
 * tab from disk and from the list. Each adapter holds the same list object the page edits, and the
 * owner hears of select mode changes through onSelectListener.
 */
package com.drasano.idepstech;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.utils.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 * 文件管理页面
 * */
public class GalleryPage implements View.OnClickListener {

    /**
     * Tab indexes. The adapters are built with the same values, 0 for videos and 1 for photos, as
     * their media type.
     */
    private final int INDEX_VIDEOS = 0;
    private final int INDEX_PHOTOS = 1;
    private View baseView;
    private TextView tvIndicatorVideos, tvIndicatorPhotos, tvSelect;
    private ImageView imgVideosLine, imgPhotosLine;

    private RelativeLayout layoutBottom;

    private RecyclerView videoRecyclerView, photoRecyclerView;
    /**
     * Lists taken from FileManager and handed by reference to the adapters, so removing from them
     * here changes what the grids show once the adapter is notified.
     */
    private ArrayList<BaseFile> videoList, photoList;
    private BaseAdapter videoAdapter, photoAdapter;

    /**
     * Tab currently shown. It also decides which list setSelectUi and deleteFile act on.
     */
    private int curIndex = INDEX_VIDEOS;
    private boolean isSelectMode = false;


    public GalleryPage(View baseView) {
        this.baseView = baseView;
        tvIndicatorVideos = baseView.findViewById(R.id.tv_indicator_videos);
        tvIndicatorPhotos = baseView.findViewById(R.id.tv_indicator_photos);
        imgVideosLine = baseView.findViewById(R.id.img_indicator_line_videos);
        imgPhotosLine = baseView.findViewById(R.id.img_indicator_line_photos);
        tvSelect = baseView.findViewById(R.id.tv_select);

        layoutBottom = baseView.findViewById(R.id.layout_bottom);

        tvIndicatorVideos.setOnClickListener(this);
        tvIndicatorPhotos.setOnClickListener(this);
        tvSelect.setOnClickListener(this);

        videoRecyclerView = baseView.findViewById(R.id.video_list);
        videoRecyclerView.setLayoutManager(new GridLayoutManager(baseView.getContext(), 3));
        videoRecyclerView.setItemAnimator(new DefaultItemAnimator());

        videoList = FileManager.getInstance().getVideoList();
        // Media type 0 selects the video row layout and the duration and thumbnail binding.
        videoAdapter = new BaseAdapter(0, videoList);
        videoRecyclerView.setAdapter(videoAdapter);
        videoAdapter.setOnItemClickListener(videoItemClickedListener);

        // curIndex already equals INDEX_VIDEOS here, so this call returns at its first check and
        // leaves the indicators as the layout defines them.
        setCurPage(curIndex);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_indicator_photos:
                setCurPage(INDEX_PHOTOS);
                break;
            case R.id.tv_indicator_videos:
                setCurPage(INDEX_VIDEOS);
                break;
            case R.id.tv_select:
                setSelectUi(!isSelectMode);
                break;
        }
    }

    // set select mode
    private void setSelectUi(boolean selectMode) {
        // The flag is set before the listener is told. Leaving select mode clears every mark in
        // the current tab's list and rebinds all of its rows.
        isSelectMode = selectMode;
        if (onSelectListener != null)
            onSelectListener.onSelectMode(selectMode);
        tvSelect.setText(selectMode ? baseView.getContext().getResources().getString(R.string.txt_cancel) : baseView.getContext().getResources().getString(R.string.txt_select));
        if (!selectMode) {
            switch (curIndex) {
                case INDEX_VIDEOS:
                    for (BaseFile file : videoList) {
                        if (file.isSelect())
                            file.setSelect(false);
                    }
                    videoAdapter.notifyDataSetChanged();
                    break;
                case INDEX_PHOTOS:
                    for (BaseFile file : photoList) {
                        if (file.isSelect())
                            file.setSelect(false);
                    }
                    photoAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    /*
     * 删除选中的文件
     * */
    public void deleteFile() {
        // Only selected files that FileManager reports as deleted leave the list. A failed delete
        // keeps its row, and its mark is cleared when select mode ends below.
        switch (curIndex) {
            case INDEX_VIDEOS:
                Iterator<BaseFile> iteratorVideo = videoList.iterator();
                while (iteratorVideo.hasNext()) {
                    BaseFile file = iteratorVideo.next();
                    if (file.isSelect()) {
                        if (FileManager.getInstance().deleteFile(file)) {
                            DDLog.w("删除:" + file.getFilePath());
                            // The position is read before removal, because indexOf would return -1
                            // afterwards. With b and c selected in [a, b, c], b goes at position
                            // 1, then c, now at 1, also goes at 1.
                            int removePos = videoList.indexOf(file);
                            iteratorVideo.remove();
                            videoAdapter.notifyItemRemoved(removePos);
                        }
                    }
                }
                break;
            case INDEX_PHOTOS:
                Iterator<BaseFile> iteratorPhoto = photoList.iterator();
                while (iteratorPhoto.hasNext()) {
                    BaseFile file = iteratorPhoto.next();
                    if (file.isSelect()) {
                        if (FileManager.getInstance().deleteFile(file)) {
                            DDLog.w("删除:" + file.getFilePath());
                            int removePos = photoList.indexOf(file);
                            iteratorPhoto.remove();
                            photoAdapter.notifyItemRemoved(removePos);
                        }
                    }
                }
                break;
        }
        // Ends select mode after a delete. setSelectUi also resets the button text and tells the
        // listener.
        if (isSelectMode) {
            isSelectMode = false;
            setSelectUi(isSelectMode);
        }
    }

    public void setVisibility(int visibility) {
        baseView.setVisibility(visibility);
    }

    /**
     * Shows FileManager's current lists, which other screens change (photo viewer, camera).
     */
    public void refresh() {
        // The photo adapter exists only after the photos tab has been opened once.
        videoAdapter.notifyDataSetChanged();
        if (photoAdapter != null)
            photoAdapter.notifyDataSetChanged();
    }

    private void setCurPage(int index) {
        // Tapping the tab already shown does nothing, so select mode survives it.
        if (curIndex == index)
            return;
        // The selection is cleared while curIndex still names the old tab, so marks are dropped
        // from the list being left.
        setSelectUi(false);
        if (index == INDEX_VIDEOS) {
            tvIndicatorVideos.setTextColor(baseView.getContext().getResources().getColor(R.color.color_full_white));
            tvIndicatorVideos.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            imgVideosLine.setVisibility(View.VISIBLE);
            tvIndicatorPhotos.setTextColor(baseView.getContext().getResources().getColor(R.color.color_main_gallery_indicator_gray));
            tvIndicatorPhotos.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            imgPhotosLine.setVisibility(View.INVISIBLE);
            if (photoRecyclerView != null)
                photoRecyclerView.setVisibility(View.GONE);
            videoRecyclerView.setVisibility(View.VISIBLE);
        } else if (index == INDEX_PHOTOS) {
            tvIndicatorPhotos.setTextColor(baseView.getContext().getResources().getColor(R.color.color_full_white));
            tvIndicatorPhotos.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            imgPhotosLine.setVisibility(View.VISIBLE);
            tvIndicatorVideos.setTextColor(baseView.getContext().getResources().getColor(R.color.color_main_gallery_indicator_gray));
            tvIndicatorVideos.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            imgVideosLine.setVisibility(View.INVISIBLE);
            // The stub can be inflated only once, because it leaves the view hierarchy on inflate.
            // The null check makes later switches reuse the same grid.
            if (photoRecyclerView == null) {
                ViewStub viewStub = baseView.findViewById(R.id.stub_photos);
                photoRecyclerView = (RecyclerView) viewStub.inflate().findViewById(R.id.photo_list);
                GridLayoutManager gridLayoutManager = new GridLayoutManager(baseView.getContext(), 3);
                photoRecyclerView.setLayoutManager(gridLayoutManager);
                photoRecyclerView.setItemAnimator(new DefaultItemAnimator());

                // The photo list is fetched only here, the first time the photos tab opens.
                photoList = FileManager.getInstance().getPictureList();
                photoAdapter = new BaseAdapter(1, photoList);
                photoRecyclerView.setAdapter(photoAdapter);
                photoAdapter.setOnItemClickListener(photoItemClickedListener);
            }
            videoRecyclerView.setVisibility(View.GONE);
            photoRecyclerView.setVisibility(View.VISIBLE);
        }
        curIndex = index;
    }


    OnItemClickListener videoItemClickedListener = new OnItemClickListener() {
        @Override
        public void onItemClicked(int pos, BaseFile file) {
            // In select mode a tap toggles the file's mark and rebinds just that row. Otherwise
            // only files typed as video open the player, which receives the file itself.
            if (isSelectMode) {
                file.setSelect(!file.isSelect());
                videoAdapter.notifyItemChanged(pos);
            } else {
                if (file.getMediaType() == BaseFile.TYPE_VIDEO) { // VIDEO
                    try {
                        Intent intent = new Intent(baseView.getContext(), VideoPlayerActivity.class);
                        intent.putExtra("isPort", true);
                        intent.putExtra("file", file);
                        baseView.getContext().startActivity(intent);
                    } catch (Exception e) {
                    }
                }
            }
        }
    };

    OnItemClickListener photoItemClickedListener = new OnItemClickListener() {
        @Override
        public void onItemClicked(int pos, BaseFile file) {
            if (isSelectMode) {
                file.setSelect(!file.isSelect());
                photoAdapter.notifyItemChanged(pos);
            } else {
                if (file.getMediaType() == BaseFile.TYPE_PICTURE) { // Photo
                    try {
                        Intent intent = new Intent(baseView.getContext(), PhotoViewerActivity.class);
                        // Only the tapped position is passed to the viewer, not the file.
                        intent.putExtra("position", pos);
                        baseView.getContext().startActivity(intent);
                    } catch (Exception e) {
                    }
                }
            }
        }
    };

    /*
     *
     * item点击监听接口
     * */
    private interface OnItemClickListener {
        void onItemClicked(int pos, BaseFile file);
    }

    /**
     * Shared adapter for both grids. mediaType 0 binds video rows with duration text and a
     * thumbnail file; any other value binds photo rows with creation time and the image file
     * itself.
     */
    protected class BaseAdapter extends RecyclerView.Adapter<BaseViewHolder> implements View.OnClickListener {
        private int mediaType;
        private List<BaseFile> list;


        public BaseAdapter(int mediaType, List<BaseFile> list) {
            this.mediaType = mediaType;
            this.list = list;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(baseView.getContext()).inflate(mediaType == 0 ? R.layout.view_item_video_port : R.layout.view_item_picture_port, parent, false);
            return new BaseViewHolder(view);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            BaseFile file = list.get(position);
            // For videos, the thumbnail is only loaded when a thumbnail path exists on disk; a
            // recycled row is emptied of what it showed before. For photos, the file itself is
            // loaded with a 1% size preview first.
            if (mediaType == 0) {
                if (file.getDurationFormatStr() != null)
                    holder.tvInfo.setText(file.getDurationFormatStr());
                else
                    holder.tvInfo.setText("");
                if (file.getThumbPath() != null && new File(file.getThumbPath()).exists()) {
                    Glide.with(baseView.getContext()).load(file.getThumbPath()).thumbnail(0.2f).into(holder.imgThumbnail);
                } else {
                    Glide.clear(holder.imgThumbnail);
                }
            } else {
                if (file.getCreateTimeFormatStr() != null)
                    holder.tvInfo.setText(file.getCreateTimeFormatStr());
                Glide.with(baseView.getContext()).load(file.getFilePath()).thumbnail(0.01f).into(holder.imgThumbnail);
            }
            // Marked rows show the check image and a half-transparent thumbnail.
            holder.imgSelect.setVisibility(file.isSelect() ? View.VISIBLE : View.INVISIBLE);
            holder.imgThumbnail.setAlpha(file.isSelect() ? 0.5f : 1f);
            holder.layoutMain.setOnClickListener(this);
            // The file and the position at bind time are stored on the row. The shared click
            // handler finds the file's current position, since rows after a removed one keep the
            // position they were bound with.
            holder.layoutMain.setTag(R.id.tag_first, file);
            holder.layoutMain.setTag(R.id.tag_second, position);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }


        @Override
        public void onClick(View v) {
            // The click is passed to the page's listener using the tag set in onBindViewHolder.
            switch (v.getId()) {
                case R.id.layout_main:
                    if (listener != null)
                        listener.onItemClicked(list.indexOf(v.getTag(R.id.tag_first)), (BaseFile) v.getTag(R.id.tag_first));
                    break;
            }
        }

        private OnItemClickListener listener;

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

    }

    /**
     * Holds the row views found by id once, so binding does not search the layout again.
     */
    protected class BaseViewHolder extends RecyclerView.ViewHolder {
        TextView tvInfo;
        ImageView imgThumbnail, imgSelect;
        RelativeLayout layoutMain;

        public BaseViewHolder(View itemView) {
            super(itemView);
            tvInfo = itemView.findViewById(R.id.tv_info);
            imgThumbnail = itemView.findViewById(R.id.img_thumbnail);
            imgSelect = itemView.findViewById(R.id.img_select);
            layoutMain = itemView.findViewById(R.id.layout_main);
        }
    }

    /*
     * 选择模式回调
     * */
    public interface onSelectListener {
        void onSelectMode(boolean isSelected);
    }

    /**
     * Owner's callback for select mode changes. It may stay null, and then changes are not
     * reported.
     */
    private onSelectListener onSelectListener;

    public void setOnSelectListener(onSelectListener listener) {
        this.onSelectListener = listener;
    }
}
