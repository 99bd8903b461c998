package com.appspot.sohguanh.BarcodeMakerAd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.appspot.sohguanh.BarcodeMakerAd.service.BatchUploadService;
import com.appspot.sohguanh.BarcodeMakerAd.store.BarcodeMakerStore;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FtpUploadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private FtpServer server;
    private File home;

    /**
     * FTP server for the tests: user bob with password secret, write permission, home in the temp
     * folder.
     */
    @Before
    public void startServer() throws Exception {
        home = tmp.newFolder("home");
        BaseUser user = new BaseUser();
        user.setName("bob");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        FtpServerFactory factory = new FtpServerFactory();
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // The ftpUrl preference below holds only the host, so the server listens on the default
        // port.
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        server = factory.createServer();
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void ftpPrefSettingsUploadEveryPlainFileAndAWrongPasswordUploadsNothing() throws Exception {
        // Two plain files and a subfolder; only the files should be uploaded.
        File pics = tmp.newFolder("pics");
        Files.write(new File(pics, "a.png").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(pics, "b.png").toPath(), new byte[] {4, 5});
        new File(pics, "sub").mkdir();
        new File(home, "up").mkdir();
        new File(home, "bad").mkdir();

        PreferenceActivity pref = Robolectric.buildActivity(FtpPref.class).setup().get();
        ListView list = pref.getListView();
        // Row 0 opens the folder dialog; its OK stores the typed path.
        list.performItemClick(null, 0, 0);
        AlertDialog folderDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) folderDialog.findViewById(R.id.edtFilename)).setText(pics.getAbsolutePath());
        folderDialog.findViewById(R.id.btnOk).performClick();
        ((EditTextPreference) pref.findPreference("ftpUrl")).setText("127.0.0.1");
        ((EditTextPreference) pref.findPreference("ftpUser")).setText("bob");
        ((EditTextPreference) pref.findPreference("ftpPassword")).setText("wrong");
        ((EditTextPreference) pref.findPreference("ftpFolder")).setText("bad");
        // First run: wrong password into bad. The server refuses the login, so nothing arrives
        // there.
        runUpload(pref, list);

        ((EditTextPreference) pref.findPreference("ftpPassword")).setText("secret");
        ((EditTextPreference) pref.findPreference("ftpFolder")).setText("up");
        // The store reads back the values set through the preference screen.
        BarcodeMakerStore store = new BarcodeMakerStore(pref);
        assertEquals(pics.getAbsolutePath(), store.getFtpBarcodeSaveFolder());
        assertEquals("secret", store.getFtpPassword());
        runUpload(pref, list);

        File up = new File(home, "up");
        // The upload runs off the test thread, so this waits for both files, at most 200 × 100 ms
        // = 20 s.
        for (int i = 0; i < 200 && up.list().length < 2; i++) {
            Thread.sleep(100);
        }
        assertTrue(new File(up, "a.png").isFile());
        // b.png keeps its 2 bytes; sub is not uploaded, so up holds exactly 2 entries.
        assertEquals(2, Files.size(new File(up, "b.png").toPath()));
        assertEquals(2, up.list().length);
        assertEquals(0, new File(home, "bad").list().length);
        shadowOf(Looper.getMainLooper()).idle();
        // One toast in all, from the refused login, carrying the server's 530 reply.
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The upload failed: 530"));
    }

    /**
     * The folder row is made non-persistent before its state is saved; the recreated screen must
     * still build that row without its dialog ever being shown.
     */
    @Test
    public void aFolderRowThatIsNotPersistentSurvivesRecreationWithItsDialogNeverOpened() {
        ActivityController<FtpPref> controller = Robolectric.buildActivity(FtpPref.class).setup();
        controller.get().findPreference("ftpBarcodeFolderSave").setPersistent(false);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        PreferenceActivity again = Robolectric.buildActivity(FtpPref.class).setup(state).get();
        assertNotNull(again.findPreference("ftpBarcodeFolderSave"));
    }

    // The go row's OK starts the service; the test runs the service with the intent it was sent.
    private void runUpload(PreferenceActivity pref, ListView list) {
        // The last row is the one that starts the upload.
        list.performItemClick(null, list.getCount() - 1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(pref).getNextStartedService();
        assertEquals(BatchUploadService.BATCH_UPLOAD_INTENT, sent.getAction());
        Robolectric.buildService(BatchUploadService.class, sent).create().startCommand(0, 1);
    }
}
