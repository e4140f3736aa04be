/*
 * A five-column grid of captured pictures or videos, taken from FileManager according to the
 * "MediaGalleryToList" extra. Tapping a cell opens the matching viewer for a result. Select mode
 * turns taps into toggles on each BaseFile's select flag, and the detail button deletes the
 * selected files after a confirm dialog. The adapter reads the activity's list and mediaType
 * directly, and reports taps back with the BaseFile as the view tag. When a viewer returns, the
 * list size recorded before opening it is compared with FileManager's, and the screen is recreated
 * if they differ.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.utils.AnimationUtil;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.view.CommonDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class ListActivity extends BaseActivity implements View.OnClickListener {
    private boolean isSelectMode = false;
    private RecyclerView recyclerView;
    private BaseAdapter adapter;
    private int mediaType;
    private ArrayList<BaseFile> list;
    private final int REQUEST_CODE_TO_DETAIL = 102;
    private Button btnSelect;
    private ImageView imgNone;
    private RelativeLayout layoutBottom;
    /**
     * Holds the list size at the moment a viewer was opened, for the check in onActivityResult.
     */
    private int fileListLength = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStateBarShow(false);
        setContentView(R.layout.activity_list_base);
        // A missing extra falls back to the picture gallery. Any value other than TYPE_PICTURE
        // loads the video list.
        mediaType = getIntent().getIntExtra("MediaGalleryToList", BaseFile.TYPE_PICTURE);
        if (mediaType == BaseFile.TYPE_PICTURE){
            list = FileManager.getInstance().getPictureList();
        }else{
            list = FileManager.getInstance().getVideoList();
        }
        for (int i = 0;i<list.size();i++){
            DDLog.i("file:" + list.get(i).getFilePath());
        }
        initView();
    }

    private void initView() {
        imgNone = findViewById(R.id.img_none);
        if (list.size() == 0) setEmptyUi();
        TextView titleTv = findViewById(R.id.tv_title);
        titleTv.setText(getString(mediaType == BaseFile.TYPE_VIDEO ? R.string.txt_video_gallery : R.string.txt_picture_gallery));
        findViewById(R.id.btn_return).setOnClickListener(this);
        findViewById(R.id.btn_detail).setOnClickListener(this);
        btnSelect = findViewById(R.id.btn_select);
        btnSelect.setOnClickListener(this);
        layoutBottom = findViewById(R.id.layout_bottom);
        // Five columns per row. The adapter has one view type, whose layout depends on mediaType.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 5);
        recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new BaseAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClicked(BaseFile file) {
                // The tag is the BaseFile bound to the tapped row. If deleteFiles has already
                // removed that file from the list, the tap is ignored.
                if (!list.contains(file)) return;
                int index = list.indexOf(file);
                if (isSelectMode){
                    // In select mode a tap only flips the file's flag and redraws that one cell.
                    list.get(index).setSelect(!list.get(index).isSelect());
                    adapter.notifyItemChanged(index);
                }else {
                    try {
                        // Records the size now, so a delete made inside the viewer can be detected
                        // when it returns.
                        fileListLength = list.size();
                        if (mediaType == BaseFile.TYPE_VIDEO){
                            Intent intent = new Intent(ListActivity.this, VideoPlayerLandActivity.class);
                            // The video viewer receives the BaseFile object itself, while the
                            // picture viewer receives only its index in the list.
                            intent.putExtra("file", file);
                            startActivityForResult(intent, REQUEST_CODE_TO_DETAIL);
                        }else {
                            Intent intent = new Intent(ListActivity.this, PhotoViewerLandscapeActivity.class);
                            intent.putExtra("position",index);
                            startActivityForResult(intent, REQUEST_CODE_TO_DETAIL);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request and result codes are not checked, so any return triggers the check. Example: 12
        // pictures when the viewer opened and 11 in FileManager now means recreate() rebuilds the
        // activity, which reloads the list.
        if (mediaType == BaseFile.TYPE_VIDEO){
            if (fileListLength != FileManager.getInstance().getVideoList().size()){
                recreate();
            }
        }else if (mediaType == BaseFile.TYPE_PICTURE){
            if (fileListLength != FileManager.getInstance().getPictureList().size()){
                recreate();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_return:
                finish();
                break;
            case R.id.btn_select:
                isSelectMode = !isSelectMode;
                setSelectUi();
                break;
            case R.id.btn_detail:
                // The detail button only acts as delete while select mode is on and at least one
                // file is selected. Otherwise the tap does nothing.
                if (isSelectMode&&hasFileSelected()){
                    CommonDialog dialog = new CommonDialog(this, getResources().getString(R.string.txt_tips),
                            getResources().getString(R.string.txt_sure_to_delete), getResources().getString(R.string.txt_cancel),getResources().getString(R.string.txt_sure));
                    dialog.setOnButtonClickedListener(new CommonDialog.OnButtonClickedListener() {
                        @Override
                        public void onLeftButtonClicked() {
                            dialog.dismiss();
                        }

                        @Override
                        public void onRightButtonClicked() {
                            // The delete runs before the dismiss, so the grid updates while the
                            // dialog is still closing.
                            deleteFiles();
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
                break;
        }
    }

    private void deleteFiles(){
        // Removal goes through the iterator, because removing from the list during a for-each loop
        // would throw ConcurrentModificationException.
        Iterator<BaseFile> iterator = list.iterator();
        while (iterator.hasNext()){
            BaseFile file = iterator.next();
            if (file.isSelect()){
                if (FileManager.getInstance().deleteFile(file)){
                    DDLog.w("删除:" + file.getFilePath());
                    // The index must be read before remove(); after removal indexOf would return
                    // -1, and the adapter needs the old position to animate the row out.
                    int index = list.indexOf(file);
                    iterator.remove();
                    adapter.notifyItemRemoved(index);
                }
            }
        }
        if (list.size() == 0)setEmptyUi();
        // A file whose delete fails stays in the list. Leaving select mode here clears its flag
        // along with all others.
        if (isSelectMode){
            isSelectMode = false;
            setSelectUi();
        }
    }

    private boolean hasFileSelected(){
        if (list != null){
            for (BaseFile file : list) {
                if (file.isSelect()) return true;
            }
        }
        return false;
    }

    private boolean deleteFile(int position){
        if (FileManager.getInstance().deleteFile(list.get(position))){
            list.remove(position);
            adapter.notifyItemRemoved(position);
        }else {
            return false;
        }
        if (list.size() == 0)setEmptyUi();
        return true;
    }

    private void setSelectUi(){
        if (!isSelectMode){
            // The bottom bar is set to GONE only when the slide-out animation ends, so it stays
            // visible while it slides.
            AnimationUtil.transOutBottom(layoutBottom, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }
                @Override
                public void onAnimationEnd(Animation animation) {
                    layoutBottom.setVisibility(View.GONE);}
                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
            boolean hasFileSelect = false;
            for (BaseFile file : list){
                if (file.isSelect()){
                    hasFileSelect = true;
                    file.setSelect(false);
                }
            }
            // A full rebind happens only if some flag was actually cleared, which avoids redrawing
            // the whole grid for nothing.
            if (hasFileSelect) adapter.notifyDataSetChanged();
        }else {
            AnimationUtil.transInBottom(layoutBottom);
        }
        btnSelect.setText(getString(isSelectMode ? R.string.txt_cancel : R.string.txt_select));
    }

    private void setEmptyUi(){
        // This only ever shows the placeholder. Nothing in this activity hides it again.
        imgNone.setVisibility(View.VISIBLE);
        imgNone.setImageResource(mediaType == BaseFile.TYPE_PICTURE? R.mipmap.img_bg_empty_picture : R.mipmap.img_bg_empty_video);
    }

    protected class BaseAdapter  extends RecyclerView.Adapter<BaseViewHolder> implements View.OnClickListener{
        private OnItemClickListener listener;

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(ListActivity.this).inflate((mediaType == BaseFile.TYPE_VIDEO ? R.layout.view_item_video_land : R.layout.view_item_picture_land), parent,false);
            return new BaseViewHolder(view);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            BaseFile file = list.get(position);
            if (mediaType == BaseFile.TYPE_VIDEO){
                // A recycled cell is reused for another file, so the duration text is reset to
                // empty when the file has none. Otherwise the previous file's text would remain.
                if (file.getDurationFormatStr() != null){
                    holder.tvInfo.setText(file.getDurationFormatStr());
                }else {
                    holder.tvInfo.setText("");
                }
                // A video with a thumb path loads that file only if it exists, else the recycled
                // row is emptied. A video without a thumb path has Glide decode a frame from the
                // video itself.
                if (file.getThumbPath() != null){
                    if (new File(file.getThumbPath()).exists()){
                        Glide.with(ListActivity.this).load(file.getThumbPath()).thumbnail(0.2f).into(holder.imgThumbnail);
                    }else {
                        Glide.clear(holder.imgThumbnail);
                    }
                }else {
                    Glide.with(ListActivity.this).load(file.getFilePath()).thumbnail(0.2f).into(holder.imgThumbnail);
                }
            }else {
                if (file.getCreateTimeFormatStr() != null){
                    holder.tvInfo.setText(file.getCreateTimeFormatStr());
                }
                // thumbnail(0.01f) first shows a copy at 1% of the target size while the full
                // picture loads; videos above use 20%.
                Glide.with(ListActivity.this).load(file.getFilePath()).thumbnail(0.01f).into(holder.imgThumbnail);
            }
            // A selected file shows the check mark and a half-transparent thumbnail.
            holder.imgSelect.setVisibility(file.isSelect() ? View.VISIBLE : View.INVISIBLE);
            holder.imgThumbnail.setAlpha(file.isSelect()? 0.5f : 1f);
            // The BaseFile is stored as the view's tag rather than the position, so a click still
            // finds the right file after rows have shifted. onItemClicked then looks up its
            // current index.
            holder.layoutMain.setOnClickListener(this);
            holder.layoutMain.setTag(file);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.layout_main:
                    if (listener!= null){
                        listener.onItemClicked((BaseFile) v.getTag());
                    }
                    break;
            }
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }
    }

    protected class BaseViewHolder extends RecyclerView.ViewHolder{
        TextView tvInfo;
        ImageView imgThumbnail,imgSelect;
        RelativeLayout layoutMain;

        public  BaseViewHolder(View itemView) {
            super(itemView);
            tvInfo = itemView.findViewById(R.id.tv_info);
            imgThumbnail = itemView.findViewById(R.id.img_thumbnail);
            imgSelect = itemView.findViewById(R.id.img_select);
            layoutMain = itemView.findViewById(R.id.layout_main);
        }
    }

    private interface OnItemClickListener{
        void onItemClicked(BaseFile file);
    }

    @Override
    protected void onDestroy() {
        // Forcing select mode off runs setSelectUi, which clears every file's select flag before
        // the activity goes away.
        isSelectMode = false;
        setSelectUi();
        super.onDestroy();
    }
}
