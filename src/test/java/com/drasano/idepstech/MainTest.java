/*
 * Drives the main screen in Robolectric. Tab clicks swap which page is visible and recolour the
 * tabs, and a second back press finishes the screen. When storage and camera permissions are
 * denied, a chain of dialogs comes up before the screen can be used. GlobalState.isAgreementShow
 * is a static shared by all tests, so the after-hook sets it back to false. The click helper first
 * asserts that the latest dialog has the expected type and is showing. topIcon reads the resource
 * id that a tab's top drawable was created from.
 */
package com.drasano.idepstech;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drasano.idepstech.view.PermissionDialog;
import com.drasano.idepstech.view.PrivacyDialog;
import com.drasano.idepstech.view.ProtocolNotAgreeDialog;
import com.torrelin.baselib.config.GlobalState;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainTest extends AppTestBase {

    @After
    public void restoreAgreementFlag() {
        GlobalState.isAgreementShow = false;
    }

    @Test
    public void tabsSwitchPagesAndBackTwiceExits() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView device = main.findViewById(R.id.tv_device);
        TextView gallery = main.findViewById(R.id.tv_gallery);
        TextView me = main.findViewById(R.id.tv_me);
        View devicePage = main.findViewById(R.id.layout_device);
        // The pages are siblings under one parent, and getChildAt(1) and getChildAt(2) are read by
        // position below. The test therefore relies on the gallery and me pages following the
        // device page in that parent.
        ViewGroup pages = (ViewGroup) devicePage.getParent();
        int blue = main.getResources().getColor(R.color.color_main_btn_blue);
        int black = main.getResources().getColor(R.color.color_main_btn_black);

        gallery.performClick();
        // Once a ViewStub is inflated it is replaced in its parent, so a null lookup of the stub
        // id shows that the gallery page was built by this click.
        assertNull(main.findViewById(R.id.stub_gallery));
        assertEquals(View.GONE, devicePage.getVisibility());
        assertEquals(blue, gallery.getCurrentTextColor());
        assertEquals(black, device.getCurrentTextColor());
        // Compares resource ids rather than Drawable objects, because the selected and normal
        // icons are separate mipmaps.
        assertEquals(R.mipmap.img_btn_main_gallery_selected, topIcon(gallery));
        assertEquals(R.mipmap.img_btn_main_device_normal, topIcon(device));

        me.performClick();
        assertNull(main.findViewById(R.id.stub_me));
        assertEquals(View.GONE, pages.getChildAt(1).getVisibility());
        assertEquals(View.VISIBLE, pages.getChildAt(2).getVisibility());
        assertEquals(blue, me.getCurrentTextColor());
        assertEquals(R.mipmap.img_btn_main_me_selected, topIcon(me));

        device.performClick();
        assertEquals(View.VISIBLE, devicePage.getVisibility());
        assertEquals(View.GONE, pages.getChildAt(2).getVisibility());
        assertEquals(R.mipmap.img_btn_main_device_selected, topIcon(device));

        // Back once warns, twice within 2 s exits.
        main.onBackPressed();
        // The toast is compared with the string resource, so the check holds whatever language is
        // active.
        assertEquals(main.getString(R.string.txt_press_again_to_exit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // This press follows the first one at once, well inside the exit window.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void withoutPermissionsTheDialogsComeFirst() {
        // With these three permissions denied, the screen opens with PermissionDialog instead of
        // going straight to the pages.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);

        // Permission dialog: agree asks for the permissions, disagree exits.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(PermissionDialog.class, R.id.btn_agree);
        // Of the requested permissions only CAMERA is checked, so extra permissions in the request
        // would not fail this assertion.
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.CAMERA));
        // A fresh activity is built because the first one's dialog has already been answered.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(PermissionDialog.class, R.id.btn_disagree);
        assertTrue(main.isFinishing());

        // With the agreement shown, the privacy dialog comes first: agree leads to the permission
        // dialog, disagree to the notice.
        GlobalState.isAgreementShow = true;
        // The controller is not kept, because the dialogs are found through
        // ShadowDialog.getLatestDialog.
        Robolectric.buildActivity(MainActivity.class).setup();
        click(PrivacyDialog.class, R.id.btn_agree);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PermissionDialog);
        Robolectric.buildActivity(MainActivity.class).setup();
        click(PrivacyDialog.class, R.id.btn_disagree);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProtocolNotAgreeDialog);
    }

    /**
     * If the dialogs come in the wrong order, or the latest one is already dismissed, the test
     * fails on this assertion instead of on a missing view.
     */
    private static void click(Class<? extends Dialog> type, int buttonId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(type.isInstance(dialog) && dialog.isShowing());
        dialog.findViewById(buttonId).performClick();
    }

    private static int topIcon(TextView tab) {
        // getCompoundDrawables returns left, top, right and bottom, so index 1 is the icon above
        // the tab text.
        return shadowOf(tab.getCompoundDrawables()[1]).getCreatedFromResId();
    }
}
