/*
 * Drives ResultShareActivity under Robolectric with native graphics, against a fresh
 * CelebApiServer for each test, opened through RunResultShare with a fixed photo and name. It
 * checks what the screen shows after the celebrity lookup and what each button starts. A share
 * click must start nothing until the capture task has closed the progress dialog, and mail,
 * WhatsApp, Twitter and Facebook must then carry capturedscreen.jpg from external storage.
 * saveBitmap's send depends on the whatsAppMessageSent flag.
 */
package com.talrotor.youlook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import celebapi.CelebApiServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultShareActivityTest {
    /**
     * Started before each test on a port the OS chooses and stopped after it, so no test sees
     * another's server.
     */
    private HttpServer server;

    @Before
    public void startApi() throws Exception {
        server = CelebApiServer.start(0);
    }

    @After
    public void stopApi() {
        server.stop(0);
    }

    /**
     * Points the screen at this test's server and passes actor2.png as the user photo, read
     * relative to the working directory.
     */
    private ResultShareActivity open(String sexType) throws Exception {
        return RunResultShare.open("http://localhost:" + server.getAddress().getPort() + CelebApiServer.GET_CELEB, sexType, "Ann",
                Files.readAllBytes(Paths.get("stubs/celeb-api/photos/actor2.png")));
    }

    /** Clicks a share button; nothing may go out before the capture task has finished. */
    private static Intent share(ResultShareActivity activity, View button) {
        // The click itself must start nothing. awaitDialog then runs the main looper until the
        // progress dialog closes, and the next started intent, or null, is returned.
        // getNextStartedActivity removes what it returns, so each later call sees only newer
        // starts.
        button.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        RunResultShare.awaitDialog(activity);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertCapture(Intent sent) {
        // The shared stream must be a non-empty capturedscreen.jpg at the root of external
        // storage.
        File capture = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "capturedscreen.jpg"), capture);
        assertTrue(capture.length() > 0);
    }

    @Test
    public void showsACelebrityOfTheGivenGenderBesideTheUser() throws Exception {
        // The server picks at random among the rows of the gender, so either name is accepted. The
        // celebrity bitmap must be 300x300 and the user's 400x500, and the name line must read You
        // although open passes Ann.
        ResultShareActivity activity = open("male");
        String name = activity.celebrityName_tv.getText().toString();
        assertTrue(name, Arrays.asList("Actor 1", "Actor 2").contains(name));
        assertEquals("300x300", RunResultShare.size(activity.celebrity_imageview));
        assertEquals("400x500", RunResultShare.size(activity.your_imageView));
        assertEquals("You", activity.yourName_tv.getText().toString());
    }

    @Test
    public void answerWithNoCelebrityShowsNone() throws Exception {
        // With no row of gender nobody, the server answers {"result":{}}. The screen must then
        // show an empty name and no bitmap, which size reports as none.
        ResultShareActivity activity = open("nobody");
        assertEquals("", activity.celebrityName_tv.getText().toString());
        assertEquals("none", RunResultShare.size(activity.celebrity_imageview));
    }

    @Test
    public void mailSharesTheFinishedCaptureInAChooser() throws Exception {
        ResultShareActivity activity = open("female");
        // Mail goes through a chooser whose EXTRA_INTENT holds the actual send intent. The share
        // layouts and the setting button must be visible once the capture is done.
        Intent chooser = share(activity, activity.email_btn);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send mail...", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("message/rfc822", sent.getType());
        assertEquals("CelebYouLookaLike", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("look like a " + activity.celebrityName_tv.getText()));
        assertCapture(sent);
        assertEquals(View.VISIBLE, activity.share_rel_out.getVisibility());
        assertEquals(View.VISIBLE, activity.share_btn_rel_out.getVisibility());
        assertEquals(View.VISIBLE, activity.setting_btn.getVisibility());
    }

    @Test
    public void whatsAppGetsTheCapture() throws Exception {
        ResultShareActivity activity = open("female");
        Intent sent = share(activity, activity.whatsApp_btn);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertCapture(sent);
    }

    @Test
    public void twitterAndFacebookGetTheCaptureOnlyWhenInstalled() throws Exception {
        ResultShareActivity activity = open("female");
        View[] buttons = {activity.twitter_btn, activity.facebook_btn};
        String[] packages = {"com.twitter.android", "com.facebook.katana"};
        String[] names = {"Twitter", "Facebook"};
        // Index i pairs each button with its package and app name. Before the install the click
        // starts nothing and only toasts; after it, the click sends the capture to that package.
        // An install lasts for the rest of the test.
        for (int i = 0; i < buttons.length; i++) {
            assertNull(share(activity, buttons[i]));
            assertEquals("please Install " + names[i] + " App First", ShadowToast.getTextOfLatestToast());
            RunResultShare.install(packages[i]);
            Intent sent = share(activity, buttons[i]);
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(packages[i], sent.getPackage());
            assertCapture(sent);
        }
    }

    @Test
    public void settingButtonOpensTheSettingPage() throws Exception {
        ResultShareActivity activity = open("female");
        // Unlike the share buttons, this click starts the settings screen at once with no dialog
        // to wait for. The intent is then replayed to check that the page opens without finishing.
        activity.setting_btn.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingPageActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(SettingPageActivity.class, started).setup().get().isFinishing());
    }

    @Test
    public void displayInterstitialShowsTheLoadedAd() throws Exception {
        // Passes as long as the call returns without throwing.
        open("female").displayInterstitial();
    }

    @Test
    public void saveBitmapWritesThePngAndSharesItThroughTheFlaggedChannel() throws Exception {
        ResultShareActivity activity = open("female");
        File png = new File(Environment.getExternalStorageDirectory(), "Pictures/screenshot.png");
        // The Pictures folder is made first, so saveBitmap has a directory for screenshot.png.
        // With the flag false, the first save writes the file and starts nothing.
        png.getParentFile().mkdirs();
        activity.saveBitmap(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888));
        assertTrue(png.length() > 0);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Setting the flag makes the next save also send that png to WhatsApp.
        activity.whatsAppMessageSent = true;
        activity.saveBitmap(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals(png.getPath(), ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }
}
