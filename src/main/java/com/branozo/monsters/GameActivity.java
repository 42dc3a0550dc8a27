/*
 * Hosts the game's Cocos2d-x surface and handles its Android start-up. onCreate loads analytics
 * settings into BIManager, sends the launch intent's extras and URI to native code, sets immersive
 * window flags, shows an optional channel image and then the splash layout, and registers any push
 * libraries it finds by reflection. hideSplash removes the splash no earlier than three seconds
 * after it appeared, then starts the READ_PHONE_STATE flow. That flow alternates between system
 * prompts and explanation dialogs until the permission is granted, which runs
 * nativePermissionCheckSuccess on the GL thread, or until the user chooses to exit. A separate
 * storage permission flow reports its outcome through
 * PlatformInterface.requestExternalStoragePermissionCallback.
 */
package com.branozo.monsters;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.branozo.onesdk.bi.BIManager;
import com.branozo.onesdk.utils.AndroidUtil;
import com.branozo.onesdk.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Properties;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

public class GameActivity extends PurchaseActivity {
    /**
     * Fully qualified names of optional push classes. Each is checked with Utils.hasClass and used
     * only through reflection, so this class compiles and runs its other code without them.
     */
    static final String MIPushClientClsName = "com.xiaomi.mipush.sdk.MiPushClient";
    static final String XGPushCallbackClsName = "com.tencent.android.tpush.XGIOperateCallback";
    static final String XGPushConfigClsName = "com.tencent.android.tpush.XGPushConfig";
    static final String XGPushManagerClsName = "com.tencent.android.tpush.XGPushManager";

    /**
     * registerOemPush tries the first of these and looks for the second only when the first class
     * is absent.
     */
    static final String HuaweiPushClsName = "com.mf.monsterblast.huawei.HuaweiPushManager";
    static final String OppoPushClsName = "com.mf.monsterblast.nearme.gamecenter.OppoPushManager";
    /**
     * Request codes shared by requestPermissions and startActivityForResult.
     * WRITE_EXTERNAL_STORAGE_REQUEST_CODE is used for both the runtime prompt and the settings
     * screen, so both result callbacks handle it.
     */
    private static final int BASE_PERMISSION_REQUEST = 1001;
    private static final int SETTING_PERMISSION_REQUEST = 1002;
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1003;

    /**
     * Set by showSplash. splashShowTime is the moment the splash was added, and hideSplash uses it
     * to keep the splash up for at least 3000 ms.
     */
    protected View splashView = null;
    protected long splashShowTime = 0;
    protected Handler _handler;
    /**
     * Set by tryRequestPermissions. While it is true, hideSplash does not start another permission
     * request.
     */
    protected Boolean requestingPermission = false;
    /**
     * Becomes true after the first storage permission result. From then on, a denial that has no
     * rationale opens the settings dialog instead of the system prompt.
     */
    private Boolean requestingStoragePermission = false;
    /**
     * Static, so it lasts for the whole process. Example: if hideSplash runs during the 1500 ms
     * channel image, it returns early because splashView is null, but this flag lets showSplash's
     * 5000 ms timer hide the splash that is added later.
     */
    private static boolean hideActionExecuted = false;
    private ImageView _imageView;
    /**
     * Order matters: the Handler must exist before the splash timers are posted, and BIManager is
     * initialised before any session logging in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _handler = new Handler();
        initBIManager();
        // The launch intent goes through the same path as later intents, so a notification or link
        // that started the app still reaches native code.
        onNewIntent(getIntent());

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            ;
            window.setAttributes(lp);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // The drawable is looked up by name. An id of 0 means this build has no channel image, so
        // the splash layout is shown at once.
        int splashId = getResources().getIdentifier("channel_splash", "drawable", getPackageName());
        if (splashId != 0) {
            _imageView = new ImageView(this);
            _imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            _imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            this.addContentView(_imageView, layout);
            _imageView.setImageResource(splashId);

            // After 1500 ms the splash layout is added on top and the channel image is hidden.
            // showSplash's own 3000 ms minimum and 5000 ms timer start only from that point.
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSplash();
                    _imageView.setVisibility(View.GONE);
                }
            }, 1500);
        } else {
            showSplash();
        }

        //if permission is ok at onCreate callback, need process task in native code
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || allPermissionAccepted()) {
            // queueEvent runs the native call on the GL thread. Below M, permissions are granted
            // at install, so there is nothing to wait for.
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                @Override
                public void run() {
                    nativePermissionCheckSuccess();
                }
            });
        }

        registerOemPush();
        // XG registration runs only up to O_MR1, and only for packages other than the two listed
        // here. OEM registration above runs on every version.
        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.O_MR1 && !getPackageName().equals("com.mf.monsterblast.tencent") && !getPackageName().equals("com.tencent.tmgp.monsterblastml")) {
            registerXGPush();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause, so each visible period is logged as one session start and one
        // session end.
        BIManager.getInstance().recordSessionLog(true);
    }

    @Override
    protected void onPause() {
        BIManager.getInstance().recordSessionLog(false);
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Any orientation other than landscape, including undefined, is sent as false.
        PlatformInterface.nativeRotate(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
     public Cocos2dxGLSurfaceView onCreateView() {
          Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);

          // Arguments are red, green, blue, alpha, depth and stencil bits: RGB565 with no alpha, a
          // 16-bit depth buffer and an 8-bit stencil buffer.
          glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

          return glSurfaceView;
     }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each denial result reopens the explanation dialog. The user either grants, goes to
        // settings, or picks "no" and the game exits.
        //如果用户拒绝权限，进入拒绝提示窗口，提示窗口只要选择是，就一直提示
        if (requestCode == BASE_PERMISSION_REQUEST) {
            //如果不是第一次，就提示去设置中申请
            tryRequestPermissions(true);
        }

        // An empty grantResults array, which happens when the prompt is cancelled, counts as a
        // denial.
        if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
            requestingStoragePermission = true;
            PlatformInterface.requestExternalStoragePermissionCallback(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        try {
            Bundle bundle = intent.getExtras();
            // A notifyType value that is not numeric throws NumberFormatException. The catch below
            // only logs it, so the work id stays unset.
            if (bundle != null && !TextUtils.isEmpty(bundle.getString("notifyType"))) {
                PlatformInterface.nativeSetWorkId(Integer.parseInt(bundle.getString("notifyType")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The data URI is forwarded whether or not the extras were usable.
        Uri uri = intent.getData();
        if (uri != null) {
            PlatformInterface.nativeHandleOpenUrl(uri.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the settings screen runs the flow again with the dialog. If the
        // permission is still missing, the explanation dialog reappears.
        if (requestCode == SETTING_PERMISSION_REQUEST){
            tryRequestPermissions(true);
        }

        if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
            // Reports the permission's current state rather than resultCode, because the settings
            // screen returns no grant information.
            PlatformInterface.requestExternalStoragePermissionCallback(checkExternalStoragePermission());
        }

        // Every activity result, whatever its request code, is also passed to this callback.
        PlatformInterface.uninstallCallback(requestCode, resultCode);
    }

    private void initBIManager() {
        // If the asset is missing or cannot be read, properties stays empty. Every getProperty
        // call then returns null, and init still runs with those nulls.
        Properties properties = new Properties();
        AssetManager assetManager = this.getAssets();
        if (assetManager != null) {
            try {
                InputStream inputStream = assetManager.open("onesdk.properties");
                properties.load(inputStream);
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        BIManager.getInstance().init(this,
                properties.getProperty("token"),
                String.valueOf(PlatformInterface.nativeCurrentPlatform()),
                properties.getProperty("region"),
                properties.getProperty("httpsUrl"),
                properties.getProperty("ipUrls"),
                properties.getProperty("biPath"),
                properties.getProperty("mfidPath"));
        // The user id and level are read from native code and stored only after init has run.
        BIManager.getInstance().setStringForKey("onesdk.game.uid", PlatformInterface.nativeGetUserId());
        BIManager.getInstance().setStringForKey("onesdk.game.level", String.valueOf(PlatformInterface.nativeGetUserLevel()));
    }

    private void registerOemPush() {
        // At most one OEM service is registered, because the else-if checks the second class only
        // when the first is absent.
        if (Utils.hasClass(HuaweiPushClsName)) {
            try {
                Class huaweiPushCls = Class.forName(HuaweiPushClsName);
                Method method = huaweiPushCls.getMethod("registerPush");
                // A static no-argument registerPush, invoked with a null receiver. Any reflection
                // or registration failure is only logged.
                method.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (Utils.hasClass(OppoPushClsName)) {
            try {
                Class oppoPushCls = Class.forName(OppoPushClsName);
                Method method = oppoPushCls.getMethod("registerPush", Context.class);
                method.invoke(null, getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void registerXGPush() {
        if (Utils.hasClass(XGPushConfigClsName)) {
            try {
                // Only packages ending in ".mi" turn on the extra push channel and set its id and
                // key, all before registration below.
                if (getPackageName().endsWith(".mi")) {
                    Class xgPushConfigCls = Class.forName(XGPushConfigClsName);
                    Method mMethod = xgPushConfigCls.getMethod("enableOtherPush", Context.class, boolean.class);
                    mMethod.invoke(null, getApplicationContext(), true);
                    mMethod = xgPushConfigCls.getMethod("setMiPushAppId", Context.class, String.class);
                    mMethod.invoke(null, getApplicationContext(), "YOUR_MI_PUSH_APP_ID");
                    mMethod = xgPushConfigCls.getMethod("setMiPushAppKey", Context.class, String.class);
                    mMethod.invoke(null, getApplicationContext(), "YOUR_MI_PUSH_APP_KEY");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (Utils.hasClass(XGPushManagerClsName)) {
            try {
                Class xgPushManagerCls = Class.forName(XGPushManagerClsName);
                Class callbackCls = Class.forName(XGPushCallbackClsName);
                // The callback interface is not known at compile time, so a dynamic proxy
                // implements it and routes every call to this handler.
                Object callbackInst = Proxy.newProxyInstance(callbackCls.getClassLoader(), new Class[]{callbackCls}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("onSuccess")) {
                            // For onSuccess, args[0] is the token. It is saved with Cocos2dxHelper
                            // under "xg_push_token" so native code can read it.
                            String token = (String)args[0];
                            Log.w("Monster", String.format("regiest xg push success: token=%s", token));
                            Cocos2dxHelper.setStringForKey("xg_push_token", token);
                        } else if (method.getName().equals("onFail")) {
                            // For onFail, args[1] is the error code and args[2] is the message.
                            // Failures are only logged.
                            int errCode = ((Integer)args[1]).intValue();
                            String msg = (String)args[2];
                            Log.w("Monster", String.format("regiest xg push failed: errCode=%d, msg=%s", errCode, msg));
                        }
                        // Runs for every method called on the proxy, whichever branch ran above.
                        // It stores the current registration id under "oem_push_token".
                        if (Utils.hasClass(MIPushClientClsName)) {
                            Class cls = Class.forName(MIPushClientClsName);
                            Method mMethod = cls.getMethod("getRegId", Context.class);
                            String miPushRegId = (String)mMethod.invoke(null, GameActivity.this);
                            Log.i("Monster", "regiest mi push token:" + miPushRegId);
                            Cocos2dxHelper.setStringForKey("oem_push_token", miPushRegId);
                        }
                        return null;
                    }
                });
                // Looked up with the interface class as its parameter type so the proxy instance
                // matches the signature. The activity is passed as the Context.
                Method mMethod = xgPushManagerCls.getMethod("registerPush", Context.class, callbackCls);
                mMethod.invoke(null, this, callbackInst);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void showSplash() {
        Resources resources = getResources();
        // The layout is resolved by name at runtime and inflated without a parent. addContentView
        // then layers it full-screen over the GL view.
        int layoutId = resources.getIdentifier("splash_activity", "layout", getPackageName());
        splashView =  LayoutInflater.from(getContext()).inflate(layoutId, null);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.addContentView(splashView, layout);
        splashShowTime = System.currentTimeMillis();
        // A fallback timer. After 5000 ms it hides the splash only if hideSplash has run at least
        // once in this process.
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hideActionExecuted) {
                    hideSplash();
                }
            }
        }, 5000);
    }

    public void hideSplash() {
        // The flag is set before the early return so that showSplash's fallback timer can still
        // hide a splash added later.
        GameActivity.hideActionExecuted = true;
        // Does nothing when there is no splash or it is already hidden, so repeated calls are
        // harmless.
        if (splashView == null || splashView.getVisibility() == View.GONE) return;
        if (splashShowTime == 0) {
            splashShowTime = System.currentTimeMillis();
        }
        // Example: if the splash appeared 1200 ms ago, delay is 3000 - 1200 = 1800. If it appeared
        // 4000 ms ago, the value is -1000, which is clamped to 0, so the splash is hidden at once.
        long delay = Math.max(3000 - (System.currentTimeMillis() - splashShowTime), 0);
        _handler.postDelayed(new Runnable () {
            @Override
            public void run() {
                splashView.setVisibility(View.GONE);
                // After the splash goes, the first request uses the system prompt directly
                // (useDialog false), unless a request has already started.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !requestingPermission) {
                    if (!allPermissionAccepted()) {
                        tryRequestPermissions(false);
                    }
                }
            }
        }, delay);
    }

    protected boolean allPermissionAccepted() {
        // Only READ_PHONE_STATE decides whether permissions count as accepted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    protected void tryRequestPermissions(Boolean useDialog) {
        requestingPermission = true;
        Boolean needPermission = false;
        Boolean userForbidPermissionRequest = false;
        // For the package named here the check is skipped, so needPermission stays false and the
        // success path below runs.
        if (!"com.mf.monsterblast.huawei".equals(this.getPackageName())) {
            // 检查该权限是否已经获取READ_PHONE_STATE
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                needPermission = true;
                // While the permission is not granted, a false rationale after a denial means the
                // user chose not to be asked again. The dialog then leads to settings instead of
                // the prompt.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                    userForbidPermissionRequest = true;
                }
            }
        }
        if (needPermission) {
            // 如果没有授予该权限，就去提示用户请求
            if (!useDialog) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, BASE_PERMISSION_REQUEST);
            } else {
                showPermissionDescriptionDialog(Manifest.permission.READ_PHONE_STATE, userForbidPermissionRequest);
            }
        } else {
            //permission is ok, need process task in native code
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                @Override
                public void run() {
                    nativePermissionCheckSuccess();
                }
            });

            BIManager.getInstance().readPhoneStateGranted();
        }
    }

    private void showPermissionDescriptionDialog(String permission, Boolean userForbidPermissionRequest) {
        Resources resources = getResources();
        String title = getString(resources.getIdentifier("permission_alert_title", "string", getPackageName()));
        String yesButton = getString(resources.getIdentifier("permission_alert_yes_button", "string", getPackageName()));
        String noButton = getString(resources.getIdentifier("permission_alert_no_button", "string", getPackageName()));

        String msg = "";
        // The message is the phone permission's title and content, each resolved from string
        // resources by name.
        msg += getString(resources.getIdentifier("permission_alert_msg_title_phone", "string", getPackageName()));
        msg += "\n";
        msg += getString(resources.getIdentifier("permission_alert_msg_content_phone", "string", getPackageName()));
        msg += "\n\n";

        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yes opens the settings dialog if the system can no longer prompt, or the system
                // prompt otherwise. No exits the game.
                if (userForbidPermissionRequest) {
                    showPermissionSettingDialog();
                } else {
                    tryRequestPermissions(false);
                }
            }
        };

        DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyAndExitGame();
            }
        };

        // Not cancelable, so back or an outside tap cannot dismiss it without a choice.
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(yesButton, yesListener)
                .setNegativeButton(noButton, noListener)
                .setCancelable(false)
                .show();
    }

    private void showPermissionSettingDialog(){
        Resources resources = getResources();
        String title = getString(resources.getIdentifier("setting_alert_title", "string", getPackageName()));
        String msg = getString(resources.getIdentifier("setting_alert_msg", "string", getPackageName()));
        String yesButton = getString(resources.getIdentifier("setting_alert_yes_button", "string", getPackageName()));
        String noButton = getString(resources.getIdentifier("setting_alert_no_button", "string", getPackageName()));

        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Opens this app's details page. Returning triggers onActivityResult with
                // SETTING_PERMISSION_REQUEST, which re-runs the flow.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                startActivityForResult(intent, SETTING_PERMISSION_REQUEST);
            }
        };

        DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyAndExitGame();
            }
        };

        new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(yesButton, yesListener)
                .setNegativeButton(noButton, noListener)
                .setCancelable(false).show();
    }

    private void notifyAndExitGame(){
        int notifyId = getResources().getIdentifier("exit_game_toast", "string", getPackageName());
        String msg = getString(notifyId);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        // The 2000 ms delay leaves the short toast on screen before AndroidUtil.quit closes the
        // game.
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AndroidUtil.quit(GameActivity.this);
            }
        }, 2000);
    }

    /*native method*/
    private native void nativePermissionCheckSuccess();

    /**
     * 请求获取外部存储权限
     */
    public void tryGetExternalStoragePermission() {
        // Android6.0以上的动态权限申请
        boolean beforeRuntimePermissions = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        // Below M nothing is requested. On M and above, a request is made only while storage is
        // not granted.
        if (!beforeRuntimePermissions && !checkExternalStoragePermission() ) {
            // 如果没有授予该权限，就去提示用户请求
            if (requestingStoragePermission && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // After at least one result, a denial with no rationale cannot be prompted again,
                // so the user is sent to settings. Otherwise the system prompt is used.
                showPermissionExternalStorageDialog();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
            }
        }
    }

    public boolean checkExternalStoragePermission() {
        // Also used by onActivityResult to report the state after the user returns from settings.
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }


    private void showPermissionExternalStorageDialog(){
        Resources resources = getResources();
        String title = getString(resources.getIdentifier("permission_alert_msg_title_external_storage", "string", getPackageName()));
        String msg = getString(resources.getIdentifier("permission_alert_msg_content_external_storage", "string", getPackageName()));
        String yesButton = getString(resources.getIdentifier("setting_alert_yes_button", "string", getPackageName()));
        String noButton = getString(resources.getIdentifier("setting_alert_no_button", "string", getPackageName()));

        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                // Uses the storage request code, so onActivityResult reports the permission state
                // when the user returns.
                startActivityForResult(intent, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
            }
        };

        new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(yesButton, yesListener)
                .setNegativeButton(noButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining reports a denial to native code. Unlike the phone permission
                        // flow, the game keeps running.
                        PlatformInterface.requestExternalStoragePermissionCallback(false);
                    }
                })
                .setCancelable(false).show();
    }

}
