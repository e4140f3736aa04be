/*
 * Tests the gallery screens using one 64x48 JPEG and one MP4 placed in FileManager's folders
 * before each test. The MP4's 65 s length and 1280x720 size are registered with Robolectric's
 * media shadows, so rows, info dialogs and the end of playback can be checked. Tests build Main's
 * gallery tab, ListActivity opened from MediaGalleryActivity, the photo viewers and the video
 * player. They tap views and idle the main looper so RecyclerView binds rows and deletions take
 * effect, then check files on disk, FileManager's shared lists and the intents started. Screens
 * opened without Main call FileManager.getInstance().init() first, and the lists are cleared after
 * each test.
 */
package com.drasano.idepstech;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.view.LooperViewPager;
import com.kk.taurus.playerbase.widget.BaseVideoView;
import com.torrelin.baselib.config.GlobalState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gallery: the gallery tab, the list screen, the photo viewer and the video player. */
public class GalleryTest extends AppTestBase {
    /**
     * Made fresh by putMedia for every test; some tests add an older picture or a second video
     * beside them.
     */
    private File picture, video;

    @Before
    public void putMedia() throws Exception {
        // A phone's folders: a real small JPEG and an MP4 the media framework knows (65 s).
        picture = new File(FileManager.getInstance().getPictureDir(), "IMG_1.jpg");
        // A real 64x48 JPEG, so the photo info dialog can show its decoded resolution.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(picture);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        video = new File(FileManager.getInstance().getVideoDir(), "VID_1.mp4");
        out = new FileOutputStream(video);
        // 1024 zero bytes: the content is never decoded, because the retriever and player shadows
        // answer by path.
        out.write(new byte[1024]);
        out.close();
        // 65000 ms is shown as 00:01:05 in rows and in the video info dialog.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        // MediaInfo(65000, 0) gives the player the same 65 s length and no preparation delay, so
        // playback ends once 66 s of looper time pass.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(65000, 0));
    }

    @After
    public void clearLists() {
        // FileManager's lists are shared through its singleton, so files from this test must not
        // carry over.
        FileManager.getInstance().getPictureList().clear();
        FileManager.getInstance().getVideoList().clear();
    }

    private static View item(RecyclerView grid, int pos) {
        // Lets RecyclerView lay out and bind after data or visibility changes; for a row that is
        // not bound, findViewHolderForAdapterPosition returns null and this call fails.
        idle(100);
        return grid.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Taps share and returns the intent sent through the chooser, checked to carry a FileProvider uri. */
    private static Intent share(Activity screen) throws InterruptedException {
        // The authority is read from the manifest on a thread the application starts.
        for (int i = 0; i < 50 && GlobalState.fileProviderAuthority == null; i++) {
            Thread.sleep(20);
        }
        // The loop above waits at most 50 times 20 ms, about 1 s, for the authority before share
        // is tapped.
        screen.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The send intent is wrapped in a chooser, so the inner EXTRA_INTENT carries the type and
        // the stream.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared file must go out under the app's FileProvider authority rather than as a
        // plain file uri.
        assertEquals("com.torrelin.depstech.fileprovider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        return send;
    }

    @Test
    public void galleryTabListsSelectsDeletesAndOpens() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.tv_gallery).performClick();
        RecyclerView videos = main.findViewById(R.id.video_list);
        View row = item(videos, 0);
        // The video row shows the registered 65000 ms as hours, minutes and seconds.
        assertEquals("00:01:05", ((TextView) row.findViewById(R.id.tv_info)).getText().toString());
        row.findViewById(R.id.layout_main).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(video.getPath(), ((BaseFile) play.getSerializableExtra("file")).getFilePath());

        main.findViewById(R.id.tv_indicator_photos).performClick();
        RecyclerView photos = main.findViewById(R.id.photo_list);
        row = item(photos, 0);
        // A photo row shows its creation time as FileManager formats it.
        assertEquals(FileManager.getInstance().getPictureList().get(0).getCreateTimeFormatStr(),
                ((TextView) row.findViewById(R.id.tv_info)).getText().toString());
        row.findViewById(R.id.layout_main).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoViewerActivity.class.getName(), view.getComponent().getClassName());
        // The viewer is given the tapped row's place in the picture list.
        assertEquals(0, view.getIntExtra("position", -1));

        main.findViewById(R.id.tv_select).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_delete).getVisibility());
        // Select mode shows the delete button and hides the gallery tab; the tab comes back after
        // deletion.
        assertEquals(View.GONE, main.findViewById(R.id.tv_gallery).getVisibility());
        // In select mode a tap selects the row instead of opening the viewer.
        row.findViewById(R.id.layout_main).performClick();
        main.findViewById(R.id.btn_delete).performClick();
        // Deletion and the list refresh get a second of main-looper time.
        idle(1000);
        assertFalse(picture.exists());
        assertEquals(0, photos.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_gallery).getVisibility());
        // Only the selected photo is deleted; the video is left alone.
        assertTrue(video.exists());

        controller.pause();     // a camera screen saves a photo; back on Main the grid shows it
        // The deleted picture's path is free again, so the saved 8x8 bitmap takes it;
        // saveBmp2Gallery must report success.
        assertTrue(FileManager.getInstance().saveBmp2Gallery(main, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), picture.getPath()));
        controller.resume();
        idle(100);
        // After resuming, the grid shows the one saved picture.
        assertEquals(1, photos.getChildCount());
    }

    @Test
    public void galleryTabRowsFollowTheListAfterChanges() throws Exception {
        // A copy 60 s older gives the photo grid two rows.
        File older = new File(picture.getParent(), "IMG_0.jpg");
        Files.copy(picture.toPath(), older.toPath());
        older.setLastModified(picture.lastModified() - 60000);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.tv_gallery).performClick();
        RecyclerView videos = main.findViewById(R.id.video_list);
        // Binds the video rows before Main is paused.
        item(videos, 0);
        // A recording the retriever cannot read comes first: its row shows no duration.
        controller.pause();
        // No metadata is registered for this path, so the retriever cannot read its duration.
        File unread = new File(video.getParent(), "VID_2.mp4");
        Files.write(unread.toPath(), new byte[1024]);
        FileManager.getInstance().saveVideoToGallery(main, unread.getPath());
        controller.resume();
        // The new recording is at position 0, ahead of VID_1, and its duration text is empty.
        assertEquals("", ((TextView) item(videos, 0).findViewById(R.id.tv_info)).getText().toString());

        // The first photo deleted, the one after it opens at its new place.
        main.findViewById(R.id.tv_indicator_photos).performClick();
        RecyclerView photos = main.findViewById(R.id.photo_list);
        // The row view at position 1 is kept before the deletion and tapped after it has moved up.
        View second = item(photos, 1);
        main.findViewById(R.id.tv_select).performClick();
        item(photos, 0).findViewById(R.id.layout_main).performClick();
        main.findViewById(R.id.btn_delete).performClick();
        second.findViewById(R.id.layout_main).performClick();
        // The position sent is where the row stands at tap time, 0 once the first photo is gone,
        // not where it was bound.
        assertEquals(0, shadowOf(main).getNextStartedActivity().getIntExtra("position", -1));
    }

    @Test
    public void listScreenFromCameraGalleryOpensSelectsAndDeletes() {
        // Fills FileManager's lists, since these screens are opened without Main.
        FileManager.getInstance().init();
        MediaGalleryActivity gallery = Robolectric.buildActivity(MediaGalleryActivity.class).setup().get();
        gallery.findViewById(R.id.btn_media_video).performClick();
        // The list screen is built from the intent that MediaGalleryActivity started, so it shows
        // what that button asked for.
        ListActivity videos = Robolectric.buildActivity(ListActivity.class, shadowOf(gallery).getNextStartedActivity()).setup().get();
        View row = item((RecyclerView) videos.findViewById(R.id.list), 0);
        assertEquals("00:01:05", ((TextView) row.findViewById(R.id.tv_info)).getText().toString());
        row.findViewById(R.id.layout_main).performClick();
        Intent play = shadowOf(videos).getNextStartedActivity();
        // From this list screen, videos open in the landscape player.
        assertEquals(VideoPlayerLandActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(video.getPath(), ((BaseFile) play.getSerializableExtra("file")).getFilePath());

        gallery.findViewById(R.id.btn_media_picture).performClick();
        ListActivity pictures = Robolectric.buildActivity(ListActivity.class, shadowOf(gallery).getNextStartedActivity()).setup().get();
        row = item((RecyclerView) pictures.findViewById(R.id.list), 0);
        row.findViewById(R.id.layout_main).performClick();
        Intent view = shadowOf(pictures).getNextStartedActivity();
        assertEquals(PhotoViewerLandscapeActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(0, view.getIntExtra("position", -1));

        // Enters select mode, selects the row, then btn_detail followed by the dialog's right
        // button deletes it.
        pictures.findViewById(R.id.btn_select).performClick();
        row.findViewById(R.id.layout_main).performClick();
        pictures.findViewById(R.id.btn_detail).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        idle(1000);
        assertFalse(picture.exists());
        assertEquals(0, FileManager.getInstance().getPictureList().size());
        // With no pictures left, the list screen shows its empty image.
        assertEquals(View.VISIBLE, pictures.findViewById(R.id.img_none).getVisibility());
    }

    @Test
    public void photoViewerSwipesShowsInfoSharesAndDeletes() throws Exception {
        File older = new File(picture.getParent(), "IMG_0.jpg");
        // Two pictures in the folder; the copy is 60 s older.
        Files.copy(picture.toPath(), older.toPath());
        older.setLastModified(picture.lastModified() - 60000);
        FileManager.getInstance().init();
        ActivityController<PhotoViewerActivity> controller = Robolectric.buildActivity(PhotoViewerActivity.class,
                new Intent(app, PhotoViewerActivity.class).putExtra("position", 1)).setup();
        PhotoViewerActivity viewer = controller.get();
        TextView index = viewer.findViewById(R.id.tv_image_index);
        // Position 1 is the last of two pictures, hence 2/2.
        assertEquals("2/2", index.getText().toString());
        // Swiping on from the last picture comes round to the first.
        ((LooperViewPager) viewer.findViewById(R.id.loop_viewpager)).arrowScroll(View.FOCUS_RIGHT);
        // Gives the page change time to settle before the index is read.
        idle(1000);
        assertEquals("1/2", index.getText().toString());

        viewer.findViewById(R.id.btn_detail).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        // The picture shown at 1/2 is IMG_1, so the newer picture sits at position 0 and the older
        // copy at position 1.
        assertEquals("IMG_1.jpg", ((TextView) info.findViewById(R.id.tv_name)).getText().toString());
        // The path is shown from the InspectionCamera folder down, not as an absolute path.
        assertEquals("InspectionCamera/Pictures/IMG_1.jpg", ((TextView) info.findViewById(R.id.tv_path)).getText().toString());
        assertEquals("64x48", ((TextView) info.findViewById(R.id.tv_resolution)).getText().toString());
        info.findViewById(R.id.btn_cancel).performClick();

        assertEquals("image/*", share(viewer).getType());

        // Deletes the picture now shown, IMG_1.
        viewer.findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        assertFalse(picture.exists());
        assertTrue(viewer.isFinishing());
        controller.pause().stop().destroy();
        // The intent the viewer started on leaving is used to open the landscape viewer, which
        // must show only the one picture left.
        Intent reopen = shadowOf(viewer).getNextStartedActivity();
        ActivityController<PhotoViewerLandscapeActivity> land = Robolectric.buildActivity(PhotoViewerLandscapeActivity.class, reopen).setup();
        assertEquals("1/1", ((TextView) land.get().findViewById(R.id.tv_image_index)).getText().toString());
        land.pause().stop().destroy();   // its pager must not outlive the list it shows
    }

    @Test
    public void photoViewerShowsInfoOfAnUnreadablePictureAndDeletesTheLastOne() throws Exception {
        File older = new File(picture.getParent(), "IMG_0.jpg");
        // Three bytes that no image decoder accepts, dated earlier so the file sits at position 1.
        Files.write(older.toPath(), new byte[]{1, 2, 3});
        older.setLastModified(picture.lastModified() - 60000);
        FileManager.getInstance().init();
        // Without this, Robolectric would make a bitmap from any bytes.
        ShadowBitmapFactory.setAllowInvalidImageData(false);   // as a phone: no bitmap from such a file
        ActivityController<PhotoViewerActivity> controller = Robolectric.buildActivity(PhotoViewerActivity.class,
                new Intent(app, PhotoViewerActivity.class).putExtra("position", 1)).setup();
        PhotoViewerActivity viewer = controller.get();
        viewer.findViewById(R.id.btn_detail).performClick();
        // The info dialog still opens for the unreadable picture and leaves the resolution empty.
        assertEquals("", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_resolution)).getText().toString());

        viewer.findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        // Position 1 held the unreadable file, so that is what the delete removed.
        assertFalse(older.exists());
        controller.pause().stop().destroy();
        // With the last picture deleted, the viewer's next start asks for position 0.
        assertEquals(0, shadowOf(viewer).getNextStartedActivity().getIntExtra("position", -1));
    }

    @Test
    public void videoPlayerPlaysTurnsShowsInfoSharesAndDeletes() throws Exception {
        FileManager.getInstance().init();
        // isPort opens the player in portrait; the file extra is the BaseFile from FileManager's
        // list, which init() filled.
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(app, VideoPlayerActivity.class).putExtra("isPort", true)
                        .putExtra("file", FileManager.getInstance().getVideoList().get(0))).setup();
        VideoPlayerActivity player = controller.get();
        BaseVideoView videoView = player.findViewById(R.id.baseVideoView);
        // Playback has started by itself once setup() returns.
        assertEquals(BaseVideoView.STATE_STARTED, videoView.getState());
        int width = videoView.getLayoutParams().width;
        // In portrait the view is 4:3, its height three quarters of its width; a width of 1080
        // gives 810.
        assertEquals(width * 3 / 4, videoView.getLayoutParams().height);
        // 66 s of looper time is past the 65 s length, so the player reaches completion.
        idle(66000);
        assertEquals(BaseVideoView.STATE_PLAYBACK_COMPLETE, videoView.getState());

        // The cover's screen button asks for landscape; the turned screen fills the window.
        videoView.dispatchAssistEvent(-104, null);   // the cover's portrait/landscape button
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        // The landscape qualifier and configurationChange() act out the phone turning after the
        // request.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, videoView.getLayoutParams().height);

        player.findViewById(R.id.btn_video_info).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        // Resolution and duration come from the metadata registered in putMedia.
        assertEquals("1280x720", ((TextView) info.findViewById(R.id.tv_resolution)).getText().toString());
        assertEquals("00:01:05", ((TextView) info.findViewById(R.id.tv_duration)).getText().toString());
        // The dialog is dismissed directly so that it is not on top when share is tapped.
        info.dismiss();

        assertEquals("video/*", share(player).getType());

        // Delete, then confirm with the dialog's right button.
        player.findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        assertFalse(video.exists());
        // The deleted video also leaves FileManager's list, and the player closes.
        assertEquals(0, FileManager.getInstance().getVideoList().size());
        assertTrue(player.isFinishing());
    }
}
