/*
 * Opens ResultShareActivity under Robolectric with the extras its caller sets and the API URL
 * forced in before creation, then blocks until the progress dialog closes; the tests reuse these
 * helpers. run drives the same path from system properties and can install a package and click one
 * button. It prints the screen's texts, the image sizes and whatever intent or toast the click
 * produced, and copies any capture into target.
 */
package com.talrotor.youlook;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import celebapi.CelebApiServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the result screen under Robolectric, the host here, against the celebrity API
 * that -Dceleb_api names, with the gender, name and photo file given as -Dsex_type, -Dyour_name
 * and -Dphoto; -Dshare clicks one button and -Dinstalled registers an app on the phone first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunResultShare {

    /** Builds and opens the screen as the app's own caller starts it, and waits for the lookup. */
    static ResultShareActivity open(String celebApi, String sexType, String yourName, byte[] photo) {
        // The photo travels as raw file bytes under your_image_bitmap, and is null when run gets
        // no -Dphoto.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultShareActivity.class)
                .putExtra("sex_type", sexType)
                .putExtra("your_name", yourName)
                .putExtra("your_image_bitmap", photo);
        ActivityController<ResultShareActivity> controller = Robolectric.buildActivity(ResultShareActivity.class, intent);
        // Set on the unstarted instance because setup() runs create, start and resume in one go,
        // so those callbacks already see this URL.
        controller.get().url_get_celeb = celebApi;
        ResultShareActivity activity = controller.setup().get();
        awaitDialog(activity);
        return activity;
    }

    /** Runs the main looper until the background tasks have closed the progress dialog. */
    static void awaitDialog(ResultShareActivity activity) {
        // Polls for at most 30 seconds. Each round drains the main looper so that results posted
        // by background work are delivered, checks the dialog, then sleeps 20 ms; ignoring idle
        // time, that is about 1500 rounds.
        long end = System.currentTimeMillis() + 30000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (!activity.mProgressDialog.isShowing()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("the progress dialog is still showing");
    }

    static String size(ImageView view) {
        // An empty view, or a drawable that is not a BitmapDrawable, gives none; a 300 by 300
        // bitmap gives 300x300.
        Bitmap bitmap = view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
        return bitmap == null ? "none" : bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    static void install(String packageName) {
        // A bare PackageInfo holding only the name is enough for Robolectric's package manager to
        // list the package as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void run() throws Exception {
        String photo = System.getProperty("photo");
        // Without -Dceleb_api, the URL assumes CelebApiServer was started on port 8080.
        ResultShareActivity activity = open(
                System.getProperty("celeb_api", "http://localhost:8080" + CelebApiServer.GET_CELEB),
                System.getProperty("sex_type"), System.getProperty("your_name"),
                photo == null ? null : Files.readAllBytes(Paths.get(photo)));
        System.out.println("celebrity: " + activity.celebrityName_tv.getText());
        System.out.println("celebrity photo: " + size(activity.celebrity_imageview));
        System.out.println("your photo: " + size(activity.your_imageView));
        System.out.println("your name: " + activity.yourName_tv.getText());

        String share = System.getProperty("share");
        if (share == null) {
            return;
        }
        if (System.getProperty("installed") != null) {
            install(System.getProperty("installed"));
        }
        // Any value other than mail, whatsapp, twitter or facebook clicks the setting button.
        View button = share.equals("mail") ? activity.email_btn
                : share.equals("whatsapp") ? activity.whatsApp_btn
                : share.equals("twitter") ? activity.twitter_btn
                : share.equals("facebook") ? activity.facebook_btn
                : activity.setting_btn;
        button.performClick();
        // Waits as the tests' share does, so the capture task has finished before the started
        // intent is read.
        awaitDialog(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        String toast = ShadowToast.getTextOfLatestToast();
        // Nothing started means the latest toast, if any, explains why. An explicit component
        // means an activity such as the settings page. Anything else is a share intent, taken out
        // of the chooser when it carries a title.
        if (started == null) {
            System.out.println("share: " + (toast == null ? "nothing" : "toast \"" + toast + "\""));
        } else if (started.getComponent() != null) {
            System.out.println("share: activity " + started.getComponent().getClassName() + " started");
        } else {
            String chooser = started.getStringExtra(Intent.EXTRA_TITLE);
            Intent sent = chooser == null ? started : (Intent) started.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("share: " + sent.getAction() + " " + sent.getType()
                    + (chooser == null ? " package " + sent.getPackage() : " chooser \"" + chooser + "\"")
                    + " subject " + sent.getStringExtra(Intent.EXTRA_SUBJECT)
                    + " text \"" + sent.getStringExtra(Intent.EXTRA_TEXT) + "\""
                    + " stream " + sent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        File capture = new File(Environment.getExternalStorageDirectory(), "capturedscreen.jpg");
        if (capture.exists()) {
            // Copied into target so the capture can be looked at after the run, replacing any
            // earlier copy.
            Files.copy(capture.toPath(), Paths.get("target", "capturedscreen.jpg"), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("capture: target/capturedscreen.jpg " + capture.length() + " bytes");
        }
    }
}
