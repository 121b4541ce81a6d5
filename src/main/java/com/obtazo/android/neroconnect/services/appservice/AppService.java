/*
 * Exposes package management as RPC web methods: reading whether installs from unknown sources are
 * allowed, starting install and uninstall, listing installed applications and packages, and
 * reading icons, strings and raw resources from other packages. Every call works through the
 * Context and the PackageManager captured at construction, and the registration hooks do nothing.
 * Install and uninstall only launch the system activity, so their true result does not mean the
 * user finished the operation. Platform failures are rethrown as service exceptions.
 */
package com.obtazo.android.neroconnect.services.appservice;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;

import com.obtazo.android.neroconnect.contentprovider.LocalFileContentProvider;
import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlElements;
import com.obtazo.android.serializer.annotation.XmlRootElement;
import com.obtazo.android.webservice.RPCService;
import com.obtazo.android.webservice.annotation.WebMethod;
import com.obtazo.android.webservice.annotation.WebParam;
import com.obtazo.android.webservice.annotation.WebService;
import com.obtazo.android.webservice.exception.ServiceException;
import com.obtazo.android.webservice.exception.ServiceInternalErrorException;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.logging.Logger;

@WebService
public class AppService extends RPCService {

    private static Logger log = Logger.getLogger(AppService.class.getSimpleName());

    private Context mContext;

    private PackageManager mPackageManager;


    public AppService(Context context) {
        mContext = context;
        mPackageManager = context.getPackageManager();
    }

    @Override
    public void onRegister() {

    }

    @Override
    public void onUnregister() {

    }


    /**
     * Reads the secure setting with a default of 0, so a missing setting reports false and any
     * nonzero value reports true.
     */
    @WebMethod(readOnly = true)
    public boolean isInstallNonMarketAppsAllowed() throws ServiceException {
        return Settings.Secure.getInt(mContext.getContentResolver(),
                Settings.Secure.INSTALL_NON_MARKET_APPS, 0) != 0;
    }


    /**
     * Checks that pathToFile names an existing, readable file, then asks the system installer to
     * open it through LocalFileContentProvider; returning true only confirms the activity was
     * launched.
     */
    @WebMethod(readOnly = false)
    public boolean installPackage(@WebParam(name = "pathToFile") String pathToFile) throws ServiceException {

        try {

            final Intent intent = new Intent(Intent.ACTION_VIEW);

            File file = new File(pathToFile);


            // Thrown inside the try but matched by neither catch below, so it reaches the caller
            // unchanged.
            if (!file.exists() || !file.canRead()) {
                throw new ServiceInternalErrorException(
                        String.format("Installation package \"%s\" not found!", pathToFile));
            }

            // Package installer requires content protocol
            Uri packageUri = Uri.parse(pathToFile);

            // For example, "/sdcard/app.apk" parses to the path "/sdcard/app.apk", which is
            // appended to LocalFileContentProvider.CONTENT_URI, so the installer reads the file
            // through that provider instead of from the raw path.
            Uri contentLocation = Uri.withAppendedPath(LocalFileContentProvider.CONTENT_URI, packageUri.getPath());

            intent.setDataAndType(contentLocation,
                                  "application/vnd.android.package-archive");
            // The Context may not be an Activity, and starting an activity from a non-Activity
            // context needs FLAG_ACTIVITY_NEW_TASK; OR-ing keeps any flags already set.
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);

        } catch (SecurityException e) {

            // Permission failures and a missing handler activity are both wrapped with their cause
            // as internal errors.
            throw new ServiceInternalErrorException("Failed to install package: " + e.getMessage(), e);

        } catch (ActivityNotFoundException e) {

            throw new ServiceInternalErrorException("Failed to install package: " + e.getMessage(), e);

        }

        return true;

    }

    /**
     * Opens the system uninstall dialog through a package: URI such as package:com.example.app,
     * and returns true once the dialog starts, not after removal.
     */
    @WebMethod(readOnly = false)
    public boolean uninstallPackage(@WebParam(name = "packageName") String packageName) throws ServiceException {

        try {

            Uri packageURI = Uri.fromParts("package", packageName, null);
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
            uninstallIntent.setFlags(uninstallIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(uninstallIntent);


        } catch (SecurityException e) {

            throw new ServiceInternalErrorException("Failed to install package: " + e.getMessage(), e);

        } catch (ActivityNotFoundException e) {

            throw new ServiceInternalErrorException("Failed to install package: " + e.getMessage(), e);

        }


        return true;


    }


    /**
     * Meta-data bundles are loaded for each application; the annotations wrap the list in an
     * Applications root with one ApplicationInfo element per entry.
     */
    @XmlRootElement(name = "Applications", namespace = "urn:android.obtazo.com:xsd")
    @XmlElements(@XmlElement(name = "ApplicationInfo", type = ApplicationInfo.class))
    @WebMethod(readOnly = true)
    public List<ApplicationInfo> getInstalledApplications() {
        return mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
    }

    @XmlRootElement(name = "Packages", namespace = "urn:android.obtazo.com:xsd")
    @XmlElements(@XmlElement(name = "PackageInfo", type = PackageInfo.class))
    @WebMethod(readOnly = true)
    public List<PackageInfo> getInstalledPackages() {
        // GET_PERMISSIONS adds permission data to each PackageInfo, serialized under a Packages
        // root.
        return mPackageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
    }

    /**
     * Loads the target package's own Resources and opens its icon as a raw stream, which is
     * returned still open.
     */
    @WebMethod(readOnly = true)
    public InputStream getApplicationIcon(@WebParam(name = "packageName") String packageName) throws ServiceException {

        try {
            ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(packageName, 0);

            // An icon id of 0 means the package declares no icon, so it is rejected before a
            // resource lookup that would fail.
            if (applicationInfo.icon == 0) {
                throw new ServiceException("Application provides no icon resource.");
            }

            Resources resources = mPackageManager.getResourcesForApplication(applicationInfo);
            return resources.openRawResource(applicationInfo.icon);
        } catch (PackageManager.NameNotFoundException e) {
            // Failures become ServiceException carrying only the message, without the original
            // exception as cause.
            throw new ServiceException(e.getMessage());
        } catch (Resources.NotFoundException e) {

            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * resId is resolved in the target package's Resources rather than this app's, so it must be an
     * id from that package, such as its ApplicationInfo labelRes.
     */
    @WebMethod(readOnly = true)
    public String getApplicationString(@WebParam(name = "packageName") String packageName, @WebParam(name = "resId") int resId) throws ServiceException {

        try {
            ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(packageName, 0);
            Resources resources = mPackageManager.getResourcesForApplication(applicationInfo);
            return resources.getString(resId);
        } catch (PackageManager.NameNotFoundException e) {
            throw new ServiceException(e.getMessage());
        } catch (Resources.NotFoundException e) {
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * Same lookup as getApplicationString but opens resId as a stream; there is no zero check
     * here, so an id the package lacks ends as a ServiceException.
     */
    @WebMethod(readOnly = true)
    public InputStream getRawApplicationResource(@WebParam(name = "packageName") String packageName, @WebParam(name = "resId") int resId) throws ServiceException {

        try {
            ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(packageName, 0);
            Resources resources = mPackageManager.getResourcesForApplication(applicationInfo);
            return resources.openRawResource(resId);
        } catch (PackageManager.NameNotFoundException e) {
            throw new ServiceException(e.getMessage());
        } catch (Resources.NotFoundException e) {
            throw new ServiceException(e.getMessage());
        }
    }

}
