/*
 * Builds the "me" tab inside a view that MainActivity inflates, showing the account email and
 * avatar and letting the user replace the avatar. The avatar comes first from the bitmap cached by
 * FileManager; if none is cached, it is downloaded on a background thread when the token is valid.
 * Tapping the head opens a dialog that sends the user to the camera or album through
 * PhotoChooserUtil. The chosen bitmap comes back in onChooseResult, is written to a temp file and
 * uploaded, and on success is cached and shown. The host activity must forward activity and
 * permission results to getPhotoChooseUtil for the chooser to report.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hjq.xtoast.MyToast;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.okhttp.RequestClient;
import com.torrelin.baselib.okhttp.data.LogoutData;
import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.FileUtil;
import com.drasano.idepstech.listeners.ResultListener;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.utils.PhotoChooserUtil;
import com.drasano.idepstech.utils.UnitUtil;
import com.drasano.idepstech.view.CircleImageView;
import com.drasano.idepstech.view.HeaderChooseDialog;

import java.io.File;
import java.util.HashMap;

public class MePage implements View.OnClickListener, PhotoChooserUtil.OnChooseListener {

    private BaseActivity baseActivity;
    private View baseView;
    private PhotoChooserUtil photoChooserUtil;
    private HeaderChooseDialog headerChooseDialog;
    private CircleImageView imgHead;
    private TextView tvFeedback;
    private TextView tvEmail;
    /**
     * The last chosen image. The upload callbacks read it when the response arrives, so a later
     * choice replaces what gets cached and shown.
     */
    private Bitmap selectBitmap;

    public MePage(View baseView, final BaseActivity baseActivity) {
        DDLog.i("create me page");
        this.baseView = baseView;
        this.baseActivity = baseActivity;
        // The chooser reports each pick back to onChooseResult on this object.
        photoChooserUtil = new PhotoChooserUtil(baseActivity, this);

        LinearLayout layoutHead = baseView.findViewById(R.id.layout_head);
        // Raised above its sibling views so its click area is not covered.
        layoutHead.bringToFront();
        layoutHead.setOnClickListener(this);

        tvFeedback = baseView.findViewById(R.id.tv_feedback);
        tvFeedback.invalidate();
        tvFeedback.setOnClickListener(this);

        imgHead = baseView.findViewById(R.id.img_head);
        tvEmail = baseView.findViewById(R.id.tv_email);
        baseView.findViewById(R.id.img_account_eidt).setOnClickListener(this);

        baseView.findViewById(R.id.tv_to_terms).setOnClickListener(this);
        baseView.findViewById(R.id.tv_to_official_website).setOnClickListener(this);

        // The email is shown only when a token with an email exists; otherwise the layout's text
        // stays.
        if (GlobalState.token != null && GlobalState.token.getEmail() != null) {
            tvEmail.setText(GlobalState.token.getEmail());
        }

        // A cached avatar avoids the network. The download runs only when nothing is cached and
        // the token is valid.
        Bitmap bitmap = FileManager.getInstance().getHeaderBitmap();
        if (bitmap != null) {
            setHeadImg(bitmap);
        } else if (GlobalState.token != null && GlobalState.token.isTokenValid()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Glide's get() blocks until the 250 x 250 bitmap is ready, which is why
                        // this runs on its own thread. The result is cached before it is shown on
                        // the UI thread.
                        final Bitmap bitmap = Glide.with(baseActivity).load(GlobalState.token.getAvatar()).asBitmap().into(250, 250).get();
                        if (bitmap != null) {
                            FileManager.getInstance().saveHeaderBitmap(bitmap);
                            baseActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setHeadImg(bitmap);

                                }
                            });
                        }
                    } catch (Exception e) {
                        // Any failure here is only logged, and the image view keeps whatever it
                        // already shows.
                        DDLog.e("获取头像失败");
                    }
                }
            }).start();

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_head:
                // The dialog is created on the first tap and reused afterwards.
                if(headerChooseDialog == null) {
                    headerChooseDialog = new HeaderChooseDialog(baseActivity, new HeaderChooseDialog.OnDialogButtonClickedListener() {
                        @Override
                        public void onTakePhotoClicked() {
                            photoChooserUtil.takePhotoForCamera();
                        }

                        @Override
                        public void onUploadPhotoClicked() {
                            photoChooserUtil.takePhotoForAlbum();
                        }
                    });
                }
                headerChooseDialog.show();
                break;
            case R.id.tv_to_terms:
                // The terms of use are the user agreement, Help type 2.
                Intent intent = new Intent(baseActivity, HelpActivity.class);
                intent.putExtra("type", GlobalState.INTENT_USER_PROTOCOL);
                baseActivity.startActivity(intent);
                break;
        }
    }


    /**
     * Requires a non-null GlobalState.token, whose id and token are sent as form fields along with
     * the file.
     */
    private void upLoadImage(File file) {
        // A missing file shows a warning toast and skips both the upload and the loading dialog.
        if (!file.exists()) {
            MyToast.showWarn(baseActivity, baseActivity.getResources().getString(R.string.txt_damaged_file));
            return;
        }
        final LogoutData data = new LogoutData(GlobalState.token.getId(), GlobalState.token.getToken());

        final HashMap<String, String> map = new HashMap<>();//一个String ,String类型的map集合

        map.put("id", "" + data.getId());

        map.put("token", "" + data.getToken());

        DDLog.w("id:" + data.getId());

        // The loading dialog is dismissed in both the response callback and the failure callback.
        baseActivity.showLoadingDialog();
        RequestClient.uploadHeadImg(map, file, new ResultListener(baseActivity) {
            @Override
            public void onResponseInMainThread(int responseCode, int status) {
                baseActivity.dismissLoadingDialog();

                // Status 1 shows the new avatar. Statuses 0 and 2 are logged as an upload error
                // and a token error, and any other status is ignored. On anything but 1, the image
                // is left unchanged.
                switch (status) {

                    case 1:
                        setHeadImg(selectBitmap);
                        DDLog.i("图片已上传");
                        break;

                    case 0:
                        DDLog.i("图片上传失败:上传出错");
                        break;

                    case 2:
                        DDLog.i("图片上传失败:token错误 ");
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onResponseInWorkThread(int code, int status) {
                super.onResponseInWorkThread(code, status);
                // Caching happens here on the work thread so the disk write stays off the UI
                // thread. It uses the same status 1 check as the main-thread callback.
                if (status == 1) {
                    FileManager.getInstance().saveHeaderBitmap(selectBitmap);
                }
            }

            @Override
            public void onFailed(int responseCode, Exception e) {
                baseActivity.dismissLoadingDialog();
                DDLog.e("图片上传失败:" + e.getMessage());
            }

        });
    }

    /**
     * MainActivity forwards activity and permission results through this getter.
     */
    public PhotoChooserUtil getPhotoChooseUtil() {
        return photoChooserUtil;
    }

    private void setHeadImg(Bitmap bitmap) {
        // The white 5 dp border is applied only when an avatar is set.
        imgHead.setBorderColor(baseActivity.getResources().getColor(R.color.color_full_white));
        imgHead.setBorderWidth(UnitUtil.dp2px(5));
        imgHead.setImageBitmap(bitmap);
    }

    public void setVisibility(int visibility) {
        baseView.setVisibility(visibility);
    }


    @Override
    public void onChooseResult(Bitmap bitmap) {
        selectBitmap = bitmap;

        // Each pick overwrites the same temp.jpg on external storage. If saving fails, nothing is
        // uploaded.
        String filePath = Environment.getExternalStorageDirectory() + File.separator + "temp.jpg";

        if (FileUtil.saveBitmap(filePath, selectBitmap)) {
            upLoadImage(new File(filePath));
        }
    }
}
