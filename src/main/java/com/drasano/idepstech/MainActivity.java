/*
 * Hosts the app's three bottom tabs (device, gallery, me) and holds startup work until the user
 * gives consent. onCreate either calls initData directly, shows a permission dialog, or shows a
 * privacy dialog followed by the permission dialog, and then builds the tab views. The gallery and
 * me pages are inflated from ViewStubs only when switchTo first selects them. initData starts a
 * request thread, loads local media lists and, once a uid is obtained, uploads crash files.
 * Activity results, permission results, resume events and USB or Wi-Fi changes go to whichever
 * pages exist, so every page field except devicePage must be null-checked.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.listeners.GlobalListener;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.http.HttpPresenter;
import com.drasano.http.OnResultListener;
import com.drasano.http.user.RequestThread;
import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.drasano.idepstech.utils.ActivityController;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.utils.FlavorUtils;
import com.drasano.idepstech.utils.PermissionUtil;
import com.drasano.idepstech.utils.UidUtil;
import com.drasano.idepstech.view.PermissionDialog;
import com.drasano.idepstech.view.PrivacyDialog;
import com.drasano.idepstech.view.ProtocolNotAgreeDialog;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends BaseActivity implements View.OnClickListener, GlobalListener.OnUsbAttachListener {

    /**
     * Page indices used by switchTo and curPageIndex. curPageIndex starts at 0, which is
     * PAGE_DEVICE, so selecting the device tab before any other tab does nothing.
     */
    private final int PAGE_DEVICE = 0;
    private final int PAGE_GALLERY = 1;
    private final int PAGE_ME = 2;

    private int curPageIndex;
    /**
     * devicePage is created in onCreate, while galleryPage and mePage stay null until their tab is
     * first opened.
     */
    private DevicePage devicePage;
    private GalleryPage galleryPage;
    private MePage mePage;
    private TextView tvDevice, tvGallery, tvMe;
    private ImageButton btnDelete;
    private LinearLayout layoutMain, layoutBottom;
    /**
     * Tab icons and text colors are loaded once by initDrawable and swapped by switchTo.
     */
    private int colorSelected, colorNormal;
    private Drawable drawableDeviceSelected, drawableDeviceNormal;
    private Drawable drawableGallerySelected, drawableGalleryNormal;
    private Drawable drawableMeSelected, drawableMeNormal;

    private PermissionUtil permissionUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFullscreen();
        setContentView(R.layout.activity_main);

        // initData runs from here only after the permission helper reports that every permission
        // was granted. When permissions are already granted, it runs directly in the else branch
        // below instead.
        permissionUtil = new PermissionUtil(this, new PermissionUtil.OnPermissionResultListener() {
            @Override
            public void onPermissionAllAgree() {
                initData();
            }
        });

        // When permissions are missing, the flavor and GlobalState.isAgreementShow choose the
        // path. If isEutto() is true or the agreement flag is false, the permission dialog is
        // shown at once. Otherwise the privacy dialog comes first, and the permission dialog
        // appears only after the user agrees.
        if (!permissionUtil.isAllPermissionGrant()) {
            if (FlavorUtils.isEutto() || !GlobalState.isAgreementShow) {
                PermissionDialog dialog = new PermissionDialog(MainActivity.this, new PermissionDialog.onDialogCallback() {
                    @Override
                    public void onAgree() {
                        DDLog.w("同意申请权限");
                        // Starts the permission request, and initData waits for the listener given
                        // to permissionUtil.
                        permissionUtil.check();
                    }

                    @Override
                    public void onDisAgree() {
                        DDLog.w("不同意申请权限");
                        //退出程序
                        ActivityController.getInstance().exitApp();
                    }
                });
                dialog.show();
            } else {
                new PrivacyDialog(this, new PrivacyDialog.OnAgreeListener() {
                    @Override
                    public void onAgree() {
                        PermissionDialog dialog = new PermissionDialog(MainActivity.this, new PermissionDialog.onDialogCallback() {
                            @Override
                            public void onAgree() {
                                DDLog.w("同意申请权限");
                                permissionUtil.check();
                            }

                            @Override
                            public void onDisAgree() {
                                DDLog.w("不同意申请权限");
                                //退出程序
                                ActivityController.getInstance().exitApp();
                            }
                        });
                        dialog.show();
                    }

                    @Override
                    public void onDisagree() {
                        // Declining the privacy terms shows a follow-up dialog and never requests
                        // permissions, so initData does not run on this path.
                        ProtocolNotAgreeDialog dialog = new ProtocolNotAgreeDialog(MainActivity.this);
                        dialog.show();
                    }
                }).show();
            }
        } else {
            initData();
        }

        // The rest of the setup runs right away while any dialog is still showing, so the tab
        // views exist whatever the user answers.
        configScreenSize();
        initDrawable();

        tvDevice = findViewById(R.id.tv_device);
        tvGallery = findViewById(R.id.tv_gallery);
        tvMe = findViewById(R.id.tv_me);
        btnDelete = findViewById(R.id.btn_delete);

        btnDelete.setOnClickListener(this);
        tvDevice.setOnClickListener(this);
        tvGallery.setOnClickListener(this);
        tvMe.setOnClickListener(this);

        LinearLayout layoutDevice = findViewById(R.id.layout_device);
        devicePage = new DevicePage(this, layoutDevice);

        layoutMain = findViewById(R.id.layout_main);
        layoutBottom = findViewById(R.id.layout_bottom);
        // Registered here and removed in onDestroy. While registered, USB and Wi-Fi events reach
        // the callbacks at the end of this class.
        GlobalListener.addUsbAttachListener(this);
    }

    private void initData() {
        // A request thread is started on every call, before the media and crash-file steps.
        RequestThread requestThread = new RequestThread();
        requestThread.start(this);

        //初始化本地图片
        if ((FileManager.getInstance().getPictureList() == null ||
                FileManager.getInstance().getPictureList().size() == 0) &&
                (FileManager.getInstance().getVideoList() == null ||
                        FileManager.getInstance().getVideoList().size() == 0)) {
            // Local media is loaded only when both the picture list and the video list are null or
            // empty, so a repeat call after the lists are filled does not reload them.
            FileManager.getInstance().init();
        }

        UidUtil uidUtil = new UidUtil();
        // Crash-file upload waits until a uid is returned. If getting the uid fails, nothing is
        // uploaded.
        uidUtil.getUid(this, new OnResultListener<String>() {
            @Override
            public void onSuccess(String result) {
                DDLog.e("uid：" + result);
                ArrayList<String> crashFiles = FileManager.getInstance().getCrashFiles();
                if (crashFiles != null && crashFiles.size() > 0) {
                    for (String path : crashFiles) {
                        // Each crash file is posted separately. A file is deleted only after its
                        // own upload succeeds, and a failed upload leaves it on disk.
                        HttpPresenter.getInstance().postDumpFile(MainActivity.this, path, new OnResultListener<String>() {
                            @Override
                            public void onSuccess(String result) {
                                File file = new File(path);
                                if (file.exists()) {
                                    file.delete();
                                }
                            }

                            @Override
                            public void onFailed(Exception e) {

                            }
                        });
                    }
                }
            }

            @Override
            public void onFailed(Exception e) {
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_device:
                switchTo(PAGE_DEVICE);
                break;
            case R.id.tv_gallery:
                switchTo(PAGE_GALLERY);
                break;
            case R.id.tv_me:
                switchTo(PAGE_ME);
                break;
            case R.id.btn_delete:
                // galleryPage is null until the gallery tab is first opened, so a delete click
                // before then is ignored.
                if (galleryPage != null) {
                    galleryPage.deleteFile();
                }
                break;
        }
    }

    /**
     * Called once from onCreate so that switchTo can swap icons and colors without fetching
     * resources on each switch.
     */
    private void initDrawable() {
        Resources res = getResources();
        drawableDeviceSelected = res.getDrawable(R.mipmap.img_btn_main_device_selected);
        drawableDeviceNormal = res.getDrawable(R.mipmap.img_btn_main_device_normal);
        drawableGallerySelected = res.getDrawable(R.mipmap.img_btn_main_gallery_selected);
        drawableGalleryNormal = res.getDrawable(R.mipmap.img_btn_main_gallery_normal);
        drawableMeSelected = res.getDrawable(R.mipmap.img_btn_main_me_selected);
        drawableMeNormal = res.getDrawable(R.mipmap.img_btn_main_me_normal);
        colorSelected = res.getColor(R.color.color_main_btn_blue);
        colorNormal = res.getColor(R.color.color_main_btn_black);
    }

    private void switchTo(int page) {
        // Re-selecting the tab already shown returns before any restyling or page change.
        if (curPageIndex == page) {
            return;
        }

        // Every tab is restyled on each switch. The chosen tab gets its selected icon and blue
        // color, and the other two get their normal icon and black color.
        tvDevice.setCompoundDrawablesWithIntrinsicBounds(null, page == PAGE_DEVICE ? drawableDeviceSelected : drawableDeviceNormal, null, null);
        tvDevice.setTextColor(page == PAGE_DEVICE ? colorSelected : colorNormal);
        tvGallery.setCompoundDrawablesWithIntrinsicBounds(null, page == PAGE_GALLERY ? drawableGallerySelected : drawableGalleryNormal, null, null);
        tvGallery.setTextColor(page == PAGE_GALLERY ? colorSelected : colorNormal);
        tvMe.setCompoundDrawablesWithIntrinsicBounds(null, page == PAGE_ME ? drawableMeSelected : drawableMeNormal, null, null);
        tvMe.setTextColor(page == PAGE_ME ? colorSelected : colorNormal);

        switch (page) {
            case PAGE_DEVICE:
                devicePage.setVisibility(View.VISIBLE);
                if (galleryPage != null) {
                    galleryPage.setVisibility(View.GONE);
                }
                if (mePage != null) {
                    mePage.setVisibility(View.GONE);
                }
                layoutMain.setBackgroundResource(R.mipmap.img_bg_main_device_0);
                layoutBottom.setBackgroundResource(R.color.color_trans_80_white);
                break;
            case PAGE_GALLERY:
                devicePage.setVisibility(View.GONE);
                if (galleryPage == null) {
                    // A ViewStub can be inflated only once and is then replaced in the hierarchy
                    // by its layout. The null check therefore guards inflation, and the page
                    // object is kept for later switches.
                    View rootView = ((ViewStub) findViewById(R.id.stub_gallery)).inflate();
                    galleryPage = new GalleryPage(rootView);
                    // This listener lets batch selection in the gallery swap the tab bar for the
                    // delete button.
                    galleryPage.setOnSelectListener(onSelectListener);
                }
                galleryPage.setVisibility(View.VISIBLE);
                if (mePage != null) {
                    mePage.setVisibility(View.GONE);
                }
                layoutMain.setBackgroundResource(R.color.color_full_white);
                layoutBottom.setBackgroundResource(R.drawable.bg_main);
                break;
            case PAGE_ME:
                devicePage.setVisibility(View.GONE);
                if (galleryPage != null) {
                    galleryPage.setVisibility(View.GONE);
                }
                if (mePage == null) {
                    View rootView = ((ViewStub) findViewById(R.id.stub_me)).inflate();
                    mePage = new MePage(rootView, this);
                }
                mePage.setVisibility(View.VISIBLE);

                layoutMain.setBackgroundResource(R.color.color_full_white);
                layoutBottom.setBackgroundResource(R.drawable.bg_main);
                break;
        }
        // Recorded last so that the early return above compares against the page actually being
        // shown.
        curPageIndex = page;
    }

    /**
     * In batch mode the three tabs are hidden and the delete button is shown. Leaving batch mode
     * reverses this.
     */
    private GalleryPage.onSelectListener onSelectListener = new GalleryPage.onSelectListener() {
        @Override
        public void onSelectMode(boolean isBatchMode) {
            tvDevice.setVisibility(isBatchMode ? View.GONE : View.VISIBLE);
            tvGallery.setVisibility(isBatchMode ? View.GONE : View.VISIBLE);
            tvMe.setVisibility(isBatchMode ? View.GONE : View.VISIBLE);
            btnDelete.setVisibility(isBatchMode ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * 竖屏的 宽和高替换成 横屏的高和宽
     */
    public void configScreenSize() {
        //screen size.
        int currentOrientation = getResources().getConfiguration().orientation;

        DisplayMetrics dm = this.getResources().getDisplayMetrics();

        // The stored width is always the longer side in landscape terms. For example, a portrait
        // display of 1080 x 2340 pixels stores screenWidth 2340 and screenHeight 1080, the same
        // values a landscape display of that size gives directly.
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {//portrait.
            GlobalState.screenWidth = dm.heightPixels;
            GlobalState.screenHeight = dm.widthPixels;
        } else {//landscape.
            GlobalState.screenWidth = dm.widthPixels;
            GlobalState.screenHeight = dm.heightPixels;
        }

        DDLog.i("屏幕宽高:" + GlobalState.screenWidth + "," + GlobalState.screenHeight);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // permissionUtil handles results only on API 23 and above. Results also go to the me
        // page's photo chooser once that page exists, because the chooser was built with this
        // activity and its results arrive here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionUtil.onActivityResult(requestCode, resultCode, data);
        }

        if (mePage != null) {
            mePage.getPhotoChooseUtil().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // devicePage is refreshed on every resume, while the gallery list is refreshed only if the
        // gallery page has been created.
        devicePage.onResume();
        if (galleryPage != null) {
            galleryPage.refresh();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Same split as onActivityResult: the permission helper on API 23 and above, and the photo
        // chooser only when the me page exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionUtil.onRequestResult(requestCode, permissions, grantResults);
        }
        if (mePage != null) {
            mePage.getPhotoChooseUtil().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate.
        GlobalListener.removeUsbAttachListener(this);
    }

    @Override
    public void onUsbAttached() {
        // A newly attached USB device refreshes the device page the same way onResume does.
        devicePage.onResume();
    }

    @Override
    public void onUsbDetached() {
        // Detaching triggers a Wi-Fi recheck instead of a direct page refresh.
        NetworkStateReceiver.getInstance().recheckWifiConnect(this);
    }

    @Override
    public void onWifiConnectStateChanged(final boolean isConnect) {
        super.onWifiConnectStateChanged(isConnect);
        // The page refresh is posted to the UI thread so it does not depend on which thread
        // delivers the callback. A disconnect refreshes nothing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isConnect) {
                    devicePage.onResume();
                }
            }
        });
    }
}
