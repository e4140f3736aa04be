/*
 * Tests MainActivity's start-up work and its Me page against a BackendServer that each test
 * starts, putting its address in the server.url system property before any activity is built.
 * Screens are driven by Robolectric lifecycle calls and clicks, and background results are awaited
 * with waitFor, which runs main-looper tasks until a condition holds. The tests then check what
 * the server recorded, the token saved by SPHelper and the views. FileManager's picture and video
 * lists and GlobalState.token are shared state, so they are cleared around every test to keep one
 * test's files and login out of the next.
 */
package com.drasano.idepstech;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasano.http.user.RequestThread;
import com.drasano.idepstech.listeners.ResultListener;
import com.drasano.idepstech.utils.FileManager;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.Token;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.exceptions.RequestException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import stubs.server.BackendServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main's start-up data (registration, local media, crash files) and the Me page, against the back-end stand-in. */
public class BackendJobsTest extends AppTestBase {
    /**
     * Saved as the account email; the registration sent to the server must contain it, and the Me
     * page must show it.
     */
    private static final String EMAIL = "user@example.com";
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = new BackendServer();
        server.start(0);
        // Set before any activity exists, so code that reads the property during start-up already
        // sees this test's server.
        System.setProperty("server.url", server.getUrl());
        // FileManager is a singleton that outlives the test, so without this the size check in the
        // start-up test would also count pictures loaded by earlier tests.
        FileManager.getInstance().getPictureList().clear();
        FileManager.getInstance().getVideoList().clear();
    }

    @After
    public void stopServer() {
        System.clearProperty("server.url");
        server.stop();
        // The token lives in a static field, so a later test would otherwise start already logged
        // in, or with the rejected token set by the Me page test.
        GlobalState.token = null;
        FileManager.getInstance().getPictureList().clear();
        FileManager.getInstance().getVideoList().clear();
    }

    @Test
    public void mainStartUpRegistersLoadsMediaAndPostsCrashFiles() throws Exception {
        // Stored before Main is built, so the registration made at start-up carries this address.
        SPHelper.getInstance().setEmail(EMAIL);
        write(new File(FileManager.getInstance().getPictureDir(), "p.jpg"), jpeg(8, 8));
        // A crash file found at start-up is expected to be uploaded; its deletion is the sign used
        // below that the upload succeeded.
        File crash = write(new File(FileManager.getInstance().getCrashDir(), "crash.log"), "boom".getBytes());

        Robolectric.buildActivity(MainActivity.class).setup();
        // Checked straight after setup with no waiting, so the local picture list must already be
        // filled by the time the activity has resumed.
        assertEquals(1, FileManager.getInstance().getPictureList().size());
        // Registration and the crash upload run off the main thread; the loop ends once the token
        // is saved and the crash file is gone, or fails after 30 s.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return SPHelper.getInstance().getToken() != null && !crash.exists();
            }
        });
        assertTrue(server.getRegistrations().get(0).contains(EMAIL));
        Token token = SPHelper.getInstance().getToken();
        // The saved ID must be the one carried in the token the server issued.
        assertEquals(token.getId(), SPHelper.getInstance().getID());
        assertTrue(token.isTokenValid());
        // The server records each upload; the file name and the exact bytes written above must
        // arrive unchanged.
        BackendServer.Report report = server.getReports().get(0);
        assertEquals("crash.log", report.fileName);
        assertArrayEquals("boom".getBytes(), report.file);
    }

    @Test
    public void crashFileStaysWhenItsUploadFails() throws Exception {
        // Stopping the server before Main starts makes every request fail, so the crash upload is
        // refused.
        server.stop();
        File crash = write(new File(FileManager.getInstance().getCrashDir(), "crash.log"), "boom".getBytes());
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waiting on the failure log line rather than on time proves the upload was attempted
        // before the file is checked.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {   // the upload was tried and refused
                return ShadowLog.getLogsForTag("DDLog").toString().contains("/user/dumpFile failed");
            }
        });
        assertTrue(crash.exists());
    }

    @Test
    public void mePageShowsEmailUploadsChoiceAndLoadsAvatar() throws Exception {
        SPHelper.getInstance().setEmail(EMAIL);
        // Called with run() rather than start(), so whatever it does finishes on this thread
        // before Main is built.
        new RequestThread().run();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tv_me).performClick();
        assertEquals(EMAIL, ((TextView) main.findViewById(R.id.tv_email)).getText().toString());
        final ImageView head = main.findViewById(R.id.img_head);
        // Whether this file exists tells an avatar that was only shown apart from one that was
        // also cached.
        final File cache = new File(Environment.getExternalStorageDirectory(), "InspectionCamera/.header.png");
        // Waits for the message the app logs under the DDLog tag when the avatar download fails,
        // since the server holds no avatar for this user yet.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {   // nothing uploaded yet: the download fails, the default stays
                return ShadowLog.getLogsForTag("DDLog").toString().contains("获取头像失败");
            }
        });
        // A failed download must not leave a cache file behind.
        assertFalse(cache.exists());

        // Accepted: shown, cached and stored by the back-end.
        choosePhoto(main, 80, 60);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return width(head.getDrawable()) == 80 && cache.exists();
            }
        });
        // The server keeps the upload under the user's token id.
        assertNotNull(server.getAvatar(GlobalState.token.getId()));

        // Token rejected (code 2): the shown avatar and the cache stay as they were.
        Token bad = SPHelper.getInstance().getToken();
        bad.setToken("rejected");
        GlobalState.token = bad;
        // The cached bytes and the displayed Drawable are kept so the refused upload can be shown
        // to change neither.
        byte[] cached = Files.readAllBytes(cache.toPath());
        Drawable shown = head.getDrawable();
        // A different size, 40 pixels wide, would make any wrongly applied image visible.
        choosePhoto(main, 40, 30);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // choosePhoto cleared earlier toasts, so any toast now comes from this upload
                // attempt.
                return ShadowToast.getTextOfLatestToast() != null;   // request failed toast
            }
        });
        // assertSame requires the very same Drawable instance, not merely an equal image.
        assertSame(shown, head.getDrawable());
        assertArrayEquals(cached, Files.readAllBytes(cache.toPath()));

        // The cached avatar first; without a cache it comes from the back-end and is cached.
        GlobalState.token = SPHelper.getInstance().getToken();
        // With the valid saved token restored, a new Main shows the cached 80-pixel avatar as soon
        // as the page opens, with no waiting.
        assertEquals(80, width(openMePage().getDrawable()));
        // Deleting the cache forces the next Me page to download the avatar and write the cache
        // again.
        assertTrue(cache.delete());
        final ImageView head2 = openMePage();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return width(head2.getDrawable()) == 80 && cache.exists();
            }
        });
    }

    @Test
    public void mePageTermsOpenTheUserAgreement() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tv_me).performClick();
        main.findViewById(R.id.tv_to_terms).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(2, help.getIntExtra("type", 0));
    }

    /**
     * Builds a fresh MainActivity on each call, opens its Me tab and returns that screen's avatar
     * view.
     */
    private static ImageView openMePage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tv_me).performClick();
        return main.findViewById(R.id.img_head);
    }

    /**
     * Each request id has its own failing codes: in the table 1007 fails on 2 but not on 0 or 1,
     * 1003 fails on 0 but not on 2, 1005 fails on 0 and 1006 on 2, which gives the four expected
     * entries.
     */
    @Test
    public void resultListenerFailsOnlyTheCodesOfItsRequest() {
        final List<String> seen = new ArrayList<>();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ResultListener listener = new ResultListener(main) {
            @Override
            public void onResponseInMainThread(int what, int response) {
            }

            @Override
            public void onFailed(int what, Exception e) {
                // Records the request id and whether the failure arrived as a RequestException.
                seen.add(what + (e instanceof RequestException ? " rejected" : " error"));
            }
        };
        int[][] whatAndCode = {{1007, 2}, {1007, 0}, {1007, 1}, {1003, 0}, {1003, 2}, {1005, 0}, {1006, 2}};
        for (int[] c : whatAndCode) {
            // onParseResponse must return the code from the body in every case, whether or not
            // that code counts as a failure.
            assertEquals(c[1], (int) listener.onParseResponse(c[0], null, response("{\"code\":" + c[1] + "}")));
        }
        // A body without a code field parses to -1 and reports no failure, as the expected list
        // has no fifth entry.
        assertEquals(-1, (int) listener.onParseResponse(1007, null, response("{\"result\":2}")));
        // Failures are checked only after the main looper has run, so they may be delivered
        // through it.
        idle(10);
        assertEquals(Arrays.asList("1007 rejected", "1003 rejected", "1005 rejected", "1006 rejected"), seen);
    }

    /** Me page: choose from the album a JPEG of the given size. */
    private void choosePhoto(MainActivity main, int w, int h) throws Exception {
        // Taps the avatar row, picks the album in the dialog and expects an ACTION_PICK request
        // for a result.
        main.findViewById(R.id.layout_head).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_choose_album).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The photo goes in the activity's cache folder, and its file uri is handed back as the
        // picked result.
        File photo = write(new File(main.getCacheDir(), "photo" + w + ".jpg"), jpeg(w, h));
        // Cleared before the result arrives, so a toast seen afterwards belongs to this choice.
        ShadowToast.reset();
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    private static int width(Drawable drawable) {
        // Gives -1 for anything that is not a BitmapDrawable, null included, so it never matches a
        // photo's width.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
    }

    private static byte[] jpeg(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap is enough because only the decoded size is checked; compressing at
        // quality 90 yields real JPEG bytes.
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static File write(File file, byte[] data) throws Exception {
        // Returns the file so a caller can create it and keep a reference in one step.
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    private static Response response(String body) {
        // OkHttp's Response.Builder needs a request, protocol, code and message before build(), so
        // a local URL and a 200 OK are given; the JSON body is what onParseResponse reads.
        return new Response.Builder().request(new Request.Builder().url("http://127.0.0.1/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.parse("application/json"), body.getBytes(StandardCharsets.UTF_8)))
                .build();
    }
}
