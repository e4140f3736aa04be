/*
 * Describes one BaseFile in a dialog pinned to the bottom of the screen: name, date, relative path
 * and size for every file, plus type-specific rows. Videos show stored width and height, duration
 * and bitrate. Pictures show the decoded image size and hide the duration and bitrate rows.
 * Everything is filled in the constructor, and initView only wires the cancel button.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrelin.baselib.config.GlobalState;
import com.drasano.idepstech.R;
import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.interfaces.AbsDialog;

import notchtools.geek.com.notchtools.NotchTools;

public class MediaInfoDialog extends AbsDialog {


    public MediaInfoDialog(Context context, BaseFile file) {
        super(context, R.layout.view_dialog_media_info);
        NotchTools.getFullScreenTools().fullScreenUseStatus(this);
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Integer math multiplies first; with a screenWidth of 2000 the width is 6000 / 5 =
            // 1200 px, at full height.
            setSize(GlobalState.screenWidth * 3 / 5, WindowManager.LayoutParams.MATCH_PARENT);
        } else {
            // Portrait uses full width and wraps the height to the content.
            setSize(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        getWindow().setGravity(Gravity.BOTTOM);
        int fileType = file.getMediaType();
        TextView tvName = findViewById(R.id.tv_name);
        TextView tvDate = findViewById(R.id.tv_date);
        TextView tvPath = findViewById(R.id.tv_path);
        TextView tvSize = findViewById(R.id.tv_size);
        TextView tvInfo = findViewById(R.id.tv_info);
        TextView tvResolution = findViewById(R.id.tv_resolution);
        tvName.setText(file.getFileName());
        tvDate.setText(file.getCreateTimeFormatStr());
        // A null relative path is shown as empty text.
        tvPath.setText(file.getRelativePath() != null ? file.getRelativePath() : "");
        tvSize.setText(file.getSizeFormatStr());

        // Media types other than video and picture get only the common fields; the info,
        // resolution, duration and bitrate views keep whatever the layout gives them.
        if (fileType == BaseFile.TYPE_VIDEO) {
            tvInfo.setText(context.getResources().getString(R.string.txt_video_info));
            tvResolution.setText(file.getWidth() + "x" + file.getHeight());
            TextView tvDuration = findViewById(R.id.tv_duration);
            TextView tvBitrate = findViewById(R.id.tv_bitrate);
            tvDuration.setText(file.getDurationFormatStr());
            // Shows the stored bitrate with a fixed suffix, so 4000 is displayed as "4000kbps".
            tvBitrate.setText(file.getBitRate() + "kbps");
        } else if (fileType == BaseFile.TYPE_PICTURE) {
            tvInfo.setText(context.getResources().getString(R.string.txt_photo_info));
            // Photo resolution comes from the decoded image, not from the stored width and height
            // used for videos. A file that cannot be decoded leaves it empty.
            Bitmap bitmap = BitmapFactory.decodeFile(file.getFilePath());
            if (bitmap != null)
                tvResolution.setText(bitmap.getWidth() + "x" + bitmap.getHeight());
            LinearLayout layoutDuration = findViewById(R.id.layout_duration);
            LinearLayout layoutBitRate = findViewById(R.id.layout_bit_rate);
            // Pictures have no duration or bitrate, so those whole rows are hidden rather than
            // left blank.
            layoutDuration.setVisibility(View.GONE);
            layoutBitRate.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initView(Context context) {
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
