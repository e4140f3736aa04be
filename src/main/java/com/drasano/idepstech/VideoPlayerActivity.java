/*
 * Plays one recorded video passed in the launching Intent under "file", and offers return, info,
 * share and delete actions in a top bar above it. onCreate sizes the player for the current
 * orientation, wires the shared receiver group, the event handler and the tap listener, and fills
 * the title, but playback only begins on the first onResume through initPlay, which hasStart
 * guards. isLandscape is refreshed by onConfigurationChanged and read by the back button, the
 * return button, tap handling and controller events, which ask for portrait instead of leaving
 * while in landscape. userPause is set by controller pause and resume requests and decides whether
 * onResume resumes playback.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.torrelin.baselib.share2.FileUtil;
import com.torrelin.baselib.share2.Share2;
import com.torrelin.baselib.utils.DDLog;
import com.kk.taurus.exoplayer.PUtil;
import com.kk.taurus.exoplayer.ReceiverGroupManager;
import com.kk.taurus.exoplayer.cover.ControllerCover;
import com.kk.taurus.playerbase.assist.InterEvent;
import com.kk.taurus.playerbase.assist.OnVideoViewEventHandler;
import com.kk.taurus.playerbase.entity.DataSource;
import com.kk.taurus.playerbase.event.OnPlayerEventListener;
import com.kk.taurus.playerbase.receiver.ReceiverGroup;
import com.kk.taurus.playerbase.widget.BaseVideoView;
import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.view.CommonDialog;
import com.drasano.idepstech.view.MediaInfoDialog;

import java.io.File;

public class VideoPlayerActivity extends BaseActivity implements OnPlayerEventListener, View.OnClickListener {

    private ReceiverGroup mReceiverGroup;
    /**
     * Set once initPlay has given the player its data source, so later onResume calls do not
     * restart the video from scratch.
     */
    private boolean hasStart;
    private BaseVideoView mVideoView;
    private ConstraintLayout layoutTop;
    /**
     * Mirrors the current orientation and is kept in step by onConfigurationChanged.
     */
    private boolean isLandscape;
    /**
     * Inset in pixels applied on all four sides of the player in portrait only.
     */
    private int margin;
    /**
     * True while the last controller request was a pause; read by onResume.
     */
    private boolean userPause;
    private BaseFile videoFile;
    private final int REQUEST_CODE_SHARE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_video_view);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must be a BaseFile: the title, playback, sharing and deletion all dereference it without
        // a null check.
        videoFile=(BaseFile)getIntent().getSerializableExtra("file");
        layoutTop = findViewById(R.id.layout_main_top);
        mVideoView = findViewById(R.id.baseVideoView);
        // Converted from dp to pixels; with 0 dp the portrait layout has no inset.
        margin = PUtil.dip2px(this, 0);
        isLandscape = isLandscape();
        // Sized before the receivers are attached; updateVideo casts both views' params to
        // RelativeLayout.LayoutParams, so both views must sit directly in a RelativeLayout.
        updateVideo(isLandscape);

        mReceiverGroup = ReceiverGroupManager.get().getReceiverGroup(this);
        // Read by the receivers through the shared group value store, and enables the controller's
        // top area.
        mReceiverGroup.getGroupValue().putBoolean("controller_top_enable", true);
        mVideoView.setReceiverGroup(mReceiverGroup);
        mVideoView.setEventHandler(onVideoViewEventHandler);
        mVideoView.setOnPlayerEventListener(this);
        // Looked up by key and used as a ControllerCover, so the group from ReceiverGroupManager
        // must hold one under "controller_cover".
        ControllerCover controllerCover = mReceiverGroup.getReceiver("controller_cover");
        controllerCover.setOnVideoViewTapListener(new ControllerCover.onVideoViewTapListener() {
            @Override
            public void onVideoViewTap(boolean toggle) {
                // In landscape the top bar shows and hides together with the controller; in
                // portrait this branch leaves it as it is.
                if(isLandscape) {
                    layoutTop.setVisibility(toggle ? View.VISIBLE : View.GONE);
                }
                // In player state 6 the top bar is forced visible whatever the toggle was.
                if(mVideoView.getState()== 6){
                    layoutTop.setVisibility(View.VISIBLE);
                }
            }
        });
        findViewById(R.id.btn_return).setOnClickListener(this);
        ((TextView)findViewById(R.id.tv_title)).setText(""+videoFile.getCreateTimeFormatStr());
        findViewById(R.id.btn_video_info).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);

    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Runs its body at most once per activity instance, because hasStart is set after the first
     * start.
     */
    private void initPlay(){
        if(!hasStart) {
            DataSource dataSource = new DataSource(videoFile.getFilePath());
            dataSource.setTitle( "title");
            mVideoView.setDataSource(dataSource);
            mVideoView.start();
            hasStart = true;
        }
    }

    @Override
    public void onPlayerEvent(int eventCode, Bundle bundle) {
        switch (eventCode) {
            case OnPlayerEventListener.PLAYER_EVENT_ON_PLAY_COMPLETE:
                // Reveals the top bar when playback completes, so the actions stay reachable even
                // in landscape where a tap may have hidden it.
                layoutTop.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Landscape fills the parent with no margins and lets the top bar wrap its content. Portrait
     * gives the player the screen width less two margins and a 4:3 height; for a 1080 px wide
     * screen with a 0 margin that is 1080 x 810. The top bar is then fixed at 80 dp.
     */
    private void updateVideo(boolean isLandscape) {
        ViewGroup.LayoutParams para = mVideoView.getLayoutParams();
        ViewGroup.LayoutParams topLayoutPara = layoutTop.getLayoutParams();

        if(isLandscape) {
            ((RelativeLayout.LayoutParams)para).width = RelativeLayout.LayoutParams.MATCH_PARENT;
            ((RelativeLayout.LayoutParams)para).height = RelativeLayout.LayoutParams.MATCH_PARENT;
            ((RelativeLayout.LayoutParams)para).setMargins(0, 0, 0, 0);

            ((RelativeLayout.LayoutParams)topLayoutPara).width = RelativeLayout.LayoutParams.MATCH_PARENT;
            ((RelativeLayout.LayoutParams)topLayoutPara).height = RelativeLayout.LayoutParams.WRAP_CONTENT;

            DDLog.e("setlayouttop");

        } else {
            ((RelativeLayout.LayoutParams)para).width = PUtil.getScreenW(this) - margin * 2;
            ((RelativeLayout.LayoutParams)para).height = ((RelativeLayout.LayoutParams)para).width * 3 / 4;
            ((RelativeLayout.LayoutParams)para).setMargins(margin, margin, margin, margin);

            ((RelativeLayout.LayoutParams)topLayoutPara).width = RelativeLayout.LayoutParams.MATCH_PARENT;
            ((RelativeLayout.LayoutParams)topLayoutPara).height = PUtil.dip2px(this, 80);
        }
        // Assigning the params back makes both views lay out again with the new sizes.
        mVideoView.setLayoutParams(para);
        layoutTop.setLayoutParams(topLayoutPara);
    }

    @Override
    public void onBackPressed() {
        // In landscape, back only asks for portrait, so leaving takes a second press once the
        // screen is upright.
        if(isLandscape) {
            // 强制回归到竖屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //这里监听系统切换横竖屏，然后适配不同布局
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
            updateVideo(isLandscape);
        } else {
            isLandscape = false;
            updateVideo(isLandscape);
        }

        // Publishes the new orientation in the group value store so the receivers can react to it.
        mReceiverGroup.getGroupValue().putBoolean("isLandscape", isLandscape);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // State 6 is left untouched on pause; otherwise an active session is paused and any other
        // state is stopped.
        if (mVideoView.getState() == 6) {
            return;
        }
        if (mVideoView.isInPlaybackState()) {
            mVideoView.pause();
        } else {
            mVideoView.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returns early in state 6, matching onPause, so that state survives a pause and resume.
        if (mVideoView.getState() == 6) {
            return;
        }
        if (mVideoView.isInPlaybackState()) {
            // A pause the user made through the controller (event -66001) is kept when the
            // activity returns, until the user resumes through the controller.
            if(!userPause) {
                mVideoView.resume();
            }
        } else {
            // A player outside a playback state restarts from position 0.
            mVideoView.rePlay(0);
        }
        // Called after the resume logic; only the first call sets the data source and starts
        // playback.
        initPlay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player once the activity goes away.
        mVideoView.stopPlayback();
    }

    private OnVideoViewEventHandler onVideoViewEventHandler = new OnVideoViewEventHandler() {
        @Override
        public void onAssistHandle(BaseVideoView baseVideoView, int eventCode, Bundle bundle) {
            super.onAssistHandle(baseVideoView, eventCode, bundle);
            switch (eventCode) {
                case InterEvent.CODE_REQUEST_PAUSE:
                    // Records a pause requested through the controller so onResume does not
                    // override it.
                    userPause=true;
                    break;
                case InterEvent.CODE_REQUEST_RESUME:
                    userPause=false;
                    break;
                // Stops playback for this controller event code.
                case -111:
                    mVideoView.stop();
                    break;
                case -100:
                    // Same as the back button: portrait first when in landscape, otherwise close
                    // the screen.
                    if(isLandscape) {
                        // 强制回归到竖屏
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        finish();
                    }
                    break;
                case -104:
                    // Requests the opposite orientation; the real switch arrives later through
                    // onConfigurationChanged, which updates isLandscape.
                    setRequestedOrientation(isLandscape ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
            }
        }

        @Override
        public void requestRetry(BaseVideoView baseVideoView, Bundle bundle) {
            // Retries only while this activity is in front, so a retry is not started from the
            // background.
            if(PUtil.isTopActivity(VideoPlayerActivity.this)){
                super.requestRetry(baseVideoView, bundle);
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case  R.id.btn_return:
                // Same rule as onBackPressed: in landscape the button rotates to portrait instead
                // of closing.
                if (isLandscape) {
                    // 强制回归到竖屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    finish();
                }
                break;
            case  R.id.btn_video_info:
                showVideoInfo();
                break;
            case R.id.btn_share:
                try {
                    // Builds a shareable Uri for the file; if anything in the share chain throws,
                    // the error is logged and nothing is shared.
                    Uri uri =  FileUtil.getFileUri(this, "*/*", new File(videoFile.getFilePath()));
                    DDLog.w("uri:"+uri.toString());
                    // setOnActivityResult routes the result back through onActivityResult with
                    // REQUEST_CODE_SHARE.
                    Share2.Builder builder = new Share2.Builder(this)
                            .setContentType("video/*")
                            .setTitle("SHARE WITH FRIENDS")
                            .setIsSingle(true)
                            .setOnActivityResult(REQUEST_CODE_SHARE)
                            .setShareFileUri(uri);
                    Share2 share2 = builder.build();
                    share2.shareBySystem();

                }catch (Exception e){
                    DDLog.e("分享出错:"+e.getMessage());
                }
                break;
            case  R.id.btn_delete:
                // Deletion runs only after the user confirms with the right-hand button; the left
                // one just closes the dialog.
                CommonDialog dialog = new CommonDialog(this,getResources().getString(R.string.txt_tips),
                        getResources().getString(R.string.txt_sure_to_delete),
                        getResources().getString(R.string.txt_cancel),
                        getResources().getString(R.string.txt_sure));
                dialog.setOnButtonClickedListener(new CommonDialog.OnButtonClickedListener() {
                    @Override
                    public void onLeftButtonClicked() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onRightButtonClicked() {
                        // Finds the entry by file path rather than by object identity, then
                        // deletes the file, removes that entry from the shared list and finishes.
                        for (int i=0;i<FileManager.getInstance().getVideoList().size();i++){
                            BaseFile entry=FileManager.getInstance().getVideoList().get(i);
                            if(entry.getFilePath().equals(videoFile.getFilePath())){
                                FileManager.getInstance().deleteFile(videoFile);
                                FileManager.getInstance().getVideoList().remove(i);
                                finish();
                            }
                        }
                    }
                });
                dialog.show();
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the share flow returns while the screen is upright, landscape is requested again.
        if(requestCode==REQUEST_CODE_SHARE){
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    private void showVideoInfo()
    {
        // Shows the media details for the same BaseFile that is playing.
        MediaInfoDialog dialog = new MediaInfoDialog(this, videoFile);
        dialog.show();
    }
}
