/*
 * Hosts the React Native runtime for the app on top of the navigation library's application class.
 * A single NavigationReactNativeHost, held in a field and returned by getReactNativeHost, decides
 * which native packages are registered, whether developer support is on, and which JavaScript
 * module starts the bundle. At startup onCreate first sends pending crash reports, then loads
 * native libraries, passes the host's instance manager to a Flipper hook and initializes Firebase.
 * Debug behaviour in both the application and the host follows BuildConfig.DEBUG, which is false
 * in this release configuration.
 */
package com.gartalin;

import android.content.Context;

import com.AlexanderZaytsev.RNI18n.RNI18nPackage;
import com.BV.LinearGradient.LinearGradientPackage;
import com.RNFetchBlob.RNFetchBlobPackage;
import com.brentvatne.react.ReactVideoPackage;
import com.corbt.keepawake.KCKeepAwakePackage;
import com.facebook.react.PackageList;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.github.yamill.orientation.OrientationPackage;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.horcrux.svg.SvgPackage;
import com.imagepicker.ImagePickerPackage;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.lugg.ReactNativeConfig.ReactNativeConfigPackage;
import com.oblador.vectoricons.VectorIconsPackage;
import com.reactnativecommunity.cookies.CookieManagerPackage;
import com.reactnativecommunity.webview.RNCWebViewPackage;
import com.reactnativedocumentpicker.ReactNativeDocumentPicker;
import com.reactnativenavigation.NavigationApplication;
import com.reactnativenavigation.react.NavigationReactNativeHost;
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage;
import com.gartalin.uploader.BackgroundUploaderPackage;

import io.invertase.firebase.analytics.ReactNativeFirebaseAnalyticsPackage;
import io.invertase.firebase.app.ReactNativeFirebaseAppPackage;
import io.invertase.firebase.crashlytics.ReactNativeFirebaseCrashlyticsPackage;
import io.invertase.firebase.messaging.ReactNativeFirebaseMessagingPackage;

import java.util.List;

import org.devio.rn.splashscreen.SplashScreenReactPackage;
import org.reactnative.camera.RNCameraPackage;

import ui.popovermenu.RNPopoverMenuPackage;

public class MainApplication extends NavigationApplication {

    /**
     * Reads the generated build flag, so this returns false while BuildConfig marks the build as
     * release.
     */
    public boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    /**
     * Starts from the autolinked packages that PackageList collects, then appends the manually
     * linked ones in the order listed below.
     */
    protected List<ReactPackage> getPackages() {
        @SuppressWarnings("UnnecessaryLocalVariable")
        List<ReactPackage> packages = new PackageList(this).getPackages();
        // Packages that cannot be autolinked are added manually here
         packages.add(new MainReactPackage());
         packages.add(new ImagePickerPackage());
         packages.add(new RNPopoverMenuPackage());
         packages.add(new VectorIconsPackage());
         packages.add(new CookieManagerPackage());
         packages.add(new RNDeviceInfo());
        packages.add(new ReactNativeFirebaseAppPackage());
        packages.add(new ReactNativeFirebaseMessagingPackage());
        packages.add(new SvgPackage());
        packages.add(new ReactNativeDocumentPicker());
        packages.add(new RNFetchBlobPackage());
        packages.add(new RNGestureHandlerPackage());
        packages.add(new RNI18nPackage());
        packages.add(new SplashScreenReactPackage());
        packages.add(new RNCameraPackage());
        packages.add(new LinearGradientPackage());
        packages.add(new KCKeepAwakePackage());
        packages.add(new ReactVideoPackage());
        packages.add(new OrientationPackage());
        packages.add(new RNCWebViewPackage());
        packages.add(new ImagePickerPackage());
        packages.add(new BackgroundUploaderPackage());
        packages.add(new ReactNativeFirebaseCrashlyticsPackage());
        packages.add(new ReactNativeFirebaseAnalyticsPackage());
        packages.add(new ReactNativeConfigPackage());
        return packages;
    }

    /**
     * Created once with the application and handed out by getReactNativeHost, so every caller
     * shares the same host and the instance manager it builds.
     */
    private final ReactNativeHost mReactNativeHost =
            new NavigationReactNativeHost(this) {

        // Supplies the package list the React instance is built from: the autolinked set plus the
        // background uploader module.
        @Override
        protected List<ReactPackage> getPackages() {
            @SuppressWarnings("UnnecessaryLocalVariable")
            List<ReactPackage> packages = new PackageList(this).getPackages();
            // Packages that cannot be autolinked are added manually here
            packages.add(new BackgroundUploaderPackage());
            return packages;
        }

        // With DEBUG false, developer support stays off and the app runs its bundled JavaScript.
        @Override
        public boolean getUseDeveloperSupport() {
            return BuildConfig.DEBUG;
        }

        // Names the entry module of the JavaScript bundle.
        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Sends crash reports that Crashlytics stored on earlier runs but has not yet delivered.
        FirebaseCrashlytics.getInstance().sendUnsentReports();
        // Native libraries must be loadable before React Native code runs; false means no native
        // exopackage is used.
        SoLoader.init(this, /* native exopackage */ false);
        // The instance manager comes from the shared host field, so the hook sees the same manager
        // the app uses.
        initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
        try {
            FirebaseApp.initializeApp(this);
        } catch (Exception exception) {

        }
    }

    // No-op: Flipper is not set up in this build.
    private static void initializeFlipper(
            Context context, ReactInstanceManager reactInstanceManager) {
    }
}
