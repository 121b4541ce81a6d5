/*
 * Robolectric tests drive the receive, settings, account, delete-account and no-device-help
 * screens, checking which activity each click starts, what each screen shows and how it closes.
 * Three helpers are shared by the tests: waitUntil polls a condition while draining the main
 * looper, started reads the class of the next started activity, and title reads a toggle's
 * caption. The receive and account tests start local servers (the file server fixture, a
 * MockWebServer) and stop them in finally blocks even when an assertion fails. Tests rely on
 * singletons such as UploadFileManager, AccountApplication and PairManager keeping what was set
 * earlier in the same method.
 */
package com.obtazo.transfer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.obtazo.AppTestRunner;
import com.obtazo.android.kwiksync.activity.WebDavActivity;
import com.obtazo.fileserver.FileServerFixture;
import com.obtazo.fileserver.http.HttpServer;
import com.obtazo.fileserver.service.file.AlbumFileManager;
import com.obtazo.history.HistoryActivity;
import com.obtazo.oauth.AccountApplication;
import com.obtazo.oauth.activity.LoginActivity;
import com.obtazo.oauth.activity.OAuthActivity;
import com.obtazo.oauth.activity.SignOutActivity;
import com.obtazo.oauth.services.impl.ServiceSettings;
import com.obtazo.common.entity.Device;
import com.obtazo.transfer.PairManager;
import com.obtazo.transfer.R;
import com.obtazo.transfer.dialog.AdviceScanQRCodeDialog;
import com.obtazo.transfer.upload.FileTransferUtil;
import com.obtazo.transfer.upload.UploadFileInfo;
import com.obtazo.transfer.upload.UploadFileManager;
import com.obtazo.transfer.upload.UploadProgressListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The receive screen, settings, account (sign in, sign out, delete) and the no-device help.
 */
@RunWith(AppTestRunner.class)
public class OtherScreensTest {

    /**
     * A no-argument check for waitUntil, so both lambdas and method references such as
     * deleteScreen::isFinishing can be passed.
     */
    private interface Condition {
        boolean met();
    }

    /**
     * Checks once before sleeping, so a condition that already holds returns at once; otherwise it
     * runs up to 1000 rounds of a 20 ms sleep plus a looper drain, about 20 s in all, then fails
     * through assertTrue.
     */
    private static void waitUntil(Condition condition) throws InterruptedException {
        boolean met = condition.met();
        for (int i = 0; i < 1000 && !met; i++) {
            Thread.sleep(20);
            // Draining the main looper after each sleep lets work posted from background threads,
            // such as a toast or a finish, run before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            met = condition.met();
        }
        assertTrue(met);
    }

    private static String started(Activity activity) {
        // getNextStartedActivity removes the intent from the shadow's queue, so successive calls
        // see successive starts; no start, or an intent with no explicit component, gives null
        // instead of throwing.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    private static String title(Activity activity, int toggleId) {
        // The toggle is found first and its txtTitle second, because every toggle holds its own
        // txtTitle view.
        return ((TextView) activity.findViewById(toggleId).findViewById(R.id.txtTitle)).getText().toString();
    }

    @Test
    public void theReceiveScreenFollowsAnIncomingTransferAndClosesAtItsEnd() throws Exception {
        FileServerFixture.start();
        try {
            // setup runs create, start and resume, so the receive screen is showing before the
            // transfer begins.
            ActivityController<ReceiveActivity> controller = Robolectric.buildActivity(ReceiveActivity.class).setup();
            ReceiveActivity receive = controller.get();
            // accept runs on its own thread, so the confirm callback returns before the answer is
            // given.
            UploadFileManager.getInstance().setOnReceiveConfirmListener(name ->
                    new Thread(() -> UploadFileManager.getInstance().accept(AlbumFileManager.AcceptType.Accepted)).start());
            // The paired device is this process's own file server on loopback, so the sending and
            // the receiving side both run in this test.
            Device self = new Device();
            self.setIp("127.0.0.1");
            self.setPort(HttpServer.getInstance().getPort());
            PairManager.getInstance().setCurrentDevice(self);
            File dir = Files.createTempDirectory("receive").toFile();
            File clip = new File(dir, "clip.mp4");
            Files.write(clip.toPath(), new byte[]{5, 6});
            AtomicReference<FileTransferUtil.FileTransferResult> sent = new AtomicReference<>();
            // Both flags start false; the first is the flag that SendFilesTest sets to stop a send
            // when the receiver ends.
            UploadFileManager.getInstance().uploadFileGroup(new ArrayList<>(Arrays.asList(clip)),
                    new AtomicBoolean(false), new AtomicBoolean(false), new UploadProgressListener() {
                        @Override
                        public void onError(FileTransferUtil.FileTransferResult result) {
                            sent.set(result);
                        }

                        @Override
                        public void onTotalProgress(UploadFileInfo file, float percentage) {
                        }

                        @Override
                        public void onSpeedChange(String speed) {
                        }
                    });
            // Both must hold: the sender has its result and the receive screen has finished once
            // the task ended.
            waitUntil(() -> sent.get() != null && receive.isFinishing());
            assertEquals(FileTransferUtil.FileTransferError.Ok, sent.get().mErrorCode);
            assertTrue(((TextView) receive.findViewById(R.id.txtTopText)).getText().toString().length() > 0);
            // A .mp4 file lands under Movies in a WiFi+Transfer folder, while the jpg files in the
            // other tests land under Pictures.
            assertArrayEquals(new byte[]{5, 6}, Files.readAllBytes(new File(FileServerFixture.storageRoot(),
                    Environment.DIRECTORY_MOVIES + "/WiFi+Transfer/clip.mp4").toPath()));
        } finally {
            FileServerFixture.stop();
        }
    }

    @Test
    public void settingsWhenSignedOutOfferSignInAndLeadOn() throws Exception {
        // Signed out, settings must show the Sign in row and hide the account row.
        AccountApplication.getInstance().setLogout();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.toggleSignIn).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.toggleAccount).getVisibility());

        settings.findViewById(R.id.toggleReceivedList).performClick();
        assertEquals(HistoryActivity.class.getName(), started(settings));

        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Sign in both starts the login screen and finishes settings, as the next lines check.
        settings.findViewById(R.id.toggleSignIn).performClick();
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(settings.isFinishing());
        // The login screen is built from the very intent settings sent, so any extras in it reach
        // it.
        LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        loginScreen.findViewById(R.id.btnSignIn).performClick();
        assertEquals(OAuthActivity.class.getName(), started(loginScreen));
    }

    @Test
    public void accountSignsOutAndDeletesTheAccountOnTheServer() throws Exception {
        MockWebServer server = new MockWebServer();
        // MockWebServer answers in enqueue order: the first delete gets code 5, a refusal, and the
        // second gets code 0.
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json").setBody("{\"code\":5,\"message\":\"no\"}"));
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json").setBody("{\"code\":0,\"message\":\"\"}"));
        // Port 0 makes the server take a free port on loopback.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            // The account service calls are sent to the mock server from here on.
            ServiceSettings.setBaseUrl(server.url("/").toString());
            AccountApplication account = AccountApplication.getInstance();
            // The token and user id set here reappear in the delete request: the id 7 in the path
            // /api/user/7 and the token in the Bearer header.
            account.setAccessToken("tok");
            account.setUserId("7");
            account.setAccountName("Ann");
            account.setEmail("ann@example.org");

            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            assertEquals(View.VISIBLE, settings.findViewById(R.id.toggleAccount).getVisibility());
            assertEquals("Ann", title(settings, R.id.toggleAccount));

            AccountActivity screen = Robolectric.buildActivity(AccountActivity.class).setup().get();
            assertEquals("Ann", title(screen, R.id.toggleAccount));
            // Sign out only opens SignOutActivity; the account is not cleared on this screen.
            screen.findViewById(R.id.toggleSignOut).performClick();
            assertEquals(SignOutActivity.class.getName(), started(screen));
            screen.findViewById(R.id.toggleDeleteAccount).performClick();
            // The delete screen is built from the intent the account screen started.
            Intent delete = shadowOf(screen).getNextStartedActivity();
            DeleteAccountActivity deleteScreen = Robolectric.buildActivity(DeleteAccountActivity.class, delete).setup().get();

            // The server refuses first: the account stays and the user is told.
            deleteScreen.findViewById(R.id.txtDelete).performClick();
            // Tapping Delete shows a confirmation dialog; only its positive button sends the
            // request.
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The refusal is reported by a toast, and the account stays signed in with the screen
            // open.
            waitUntil(() -> deleteScreen.getString(R.string.common_delete_fail).equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(account.isLogin());
            assertFalse(deleteScreen.isFinishing());

            deleteScreen.findViewById(R.id.txtDelete).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The second request gets code 0, so the screen finishes and the account is signed
            // out.
            waitUntil(deleteScreen::isFinishing);
            assertFalse(account.isLogin());
            // takeRequest returns the oldest request, the refused one; both deletes are built the
            // same way, so it shows the method, path and header.
            RecordedRequest request = server.takeRequest();
            assertEquals("DELETE", request.getMethod());
            assertEquals("/api/user/7", request.getPath());
            assertEquals("Bearer tok", request.getHeader("Authorization"));
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void noDeviceHelpLeadsToScanningToThePcAndToTheHelpPage() throws Exception {
        NoDeviceHelpActivity help = Robolectric.buildActivity(NoDeviceHelpActivity.class).setup().get();
        // The click handlers are called directly with a null view, without a view being clicked.
        help.onToWindowsMACClick(null);
        assertEquals(WebDavActivity.class.getName(), started(help));
        help.onHelpCenterClick(null);
        // The help page is opened by an implicit ACTION_VIEW intent with no component, which is
        // why started cannot be used here.
        Intent page = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().startsWith("https://help.example/"));

        help.onToAndroidClick(null);
        // Draining the looper commits the fragment transaction before the fragment list is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The advice dialog is expected to be the only fragment, so index 0 is taken.
        DialogFragment advice = (DialogFragment) help.getSupportFragmentManager().getFragments().get(0);
        assertTrue(advice instanceof AdviceScanQRCodeDialog);
        // Scan sets RESULT_OK with the scan flag and finishes the help screen, so the caller can
        // go on to scanning.
        advice.getDialog().findViewById(R.id.btnScan).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());
        assertTrue(shadowOf(help).getResultIntent().getBooleanExtra(NoDeviceHelpActivity.IS_NEED_SCAN_QRCODE, false));
        assertTrue(help.isFinishing());
    }
}
