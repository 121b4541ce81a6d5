package com.obtazo.android.neroconnect.services.appservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.obtazo.AppTestRunner;
import com.obtazo.android.neroconnect.services.Rpc;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(AppTestRunner.class)
public class AppServiceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void installsAndUninstallsThroughThePackageInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Rpc rpc = new Rpc(app, new AppService(app));
        File apk = tmp.newFile("notes.apk");

        Rpc.Reply install = rpc.get("/AppService/installPackage?pathToFile=" + apk.getPath());
        assertEquals(install.text(), 200, install.status);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertTrue(view.getDataString(), view.getDataString().endsWith(apk.getPath()));

        assertEquals(200, rpc.get("/AppService/uninstallPackage?packageName=org.example.notes").status);
        Intent delete = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:org.example.notes", delete.getDataString());

        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        assertTrue(rpc.get("/AppService/isInstallNonMarketAppsAllowed").text().contains("true"));
    }
}
