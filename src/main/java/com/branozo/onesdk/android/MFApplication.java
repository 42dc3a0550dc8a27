/*
 * Starts optional third-party SDKs during application startup without linking them at compile
 * time: each is probed with Utils.hasClass and then reached through reflection by class and method
 * name. Ids and keys come from AndroidUtil.getMetaValue, and several helpers skip initialization
 * when a required value is empty. attachBaseContext runs the hooks that must see the base context
 * as it is attached, onCreate runs one store-specific branch chosen by which class is present
 * first, and onTerminate releases one SDK. Each helper catches its reflection exceptions and only
 * prints the stack trace, so a missing class or method is logged rather than thrown.
 */
package com.branozo.onesdk.android;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.branozo.onesdk.PlatformEnum;
import com.branozo.onesdk.utils.AndroidUtil;
import com.branozo.onesdk.utils.Utils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class MFApplication extends Application {

    /**
     * Calls the static install(Application) hook, passing this Application.
     */
    private void initMmbHelper() {
        try {
            Class clazz = Class.forName("com.secneo.mmb.Helper");
            Method m   = clazz.getMethod("install", Application.class);
            m.invoke(null, this);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the singleton from the static getInstance() and passes the raw base context and a
     * null Bundle to its attachBaseContext. getDeclaredMethod only finds a method declared on that
     * class itself, not one it inherits.
     */
    private void attachCommplatformContext(Context base) {
        try {
            Class clazz = Class.forName("com.sdk.commplatform.Commplatform");
            Method m  = clazz.getMethod("getInstance");

            Object o  = m.invoke(null);

            Method attach  = clazz.getDeclaredMethod("attachBaseContext", new Class[]{Context.class, Bundle.class});

            attach.invoke(o, base, null);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Initializes the game center SDK only when app_secret is non-empty, passing the secret and
     * this Application as the Context.
     */
    private void initGameCenterSdk() {
        String appSecret = AndroidUtil.getMetaValue(this, "app_secret");
        if (!TextUtils.isEmpty(appSecret)) {
            try {
                Class clazz = Class.forName("com.nearme.game.sdk.GameCenterSDK");

                Method m = clazz.getMethod("init", String.class, Context.class);

                m.invoke(null, appSecret, this);

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Calls onCreate(Context, Bundle) with a null Bundle on the same singleton that
     * attachCommplatformContext uses.
     */
    private void createCommplatform(Context baseContext) {
        // Runs only from the last branch of onCreate, so it is skipped whenever an earlier store
        // class is found, even though attachCommplatformContext already ran for this class during
        // attach.
        try {
            Class clazz = Class.forName("com.sdk.commplatform.Commplatform");
            Method m  = clazz.getMethod("getInstance");

            Object o  = m.invoke(null);

            Method onCreate  = clazz.getDeclaredMethod("onCreate", new Class[]{Context.class, Bundle.class});

            onCreate.invoke(o, baseContext, null);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires a non-empty vivo_app_id, which goes to the static initSdk together with this
     * Application and a false flag.
     */
    private void initVivoSdk() {
        String vivo_app_id = AndroidUtil.getMetaValue(this, "vivo_app_id");
        if (!TextUtils.isEmpty(vivo_app_id)) {
            try {
                Class clazz = Class.forName("com.vivo.unionsdk.open.VivoUnionSDK");
                Method m  = clazz.getMethod("initSdk", new Class[]{Context.class, String.class, boolean.class});
                m.invoke(null, this, vivo_app_id, false);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static attachBaseContext(Context) hook. It is called after super.attachBaseContext, unlike
     * the commplatform hook, which runs before it.
     */
    private void attachStubAppContext(Context base) {
        try {
            Class  clazz = Class.forName("com.tencent.android.otherPush.StubAppUtils");
            Method m  = clazz.getDeclaredMethod("attachBaseContext", new Class[]{Context.class});
            m.invoke(null, base);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both key values must be non-empty. Builds an AppInfo through its no-argument constructor and
     * sets both keys on it. It then hands this Application and that object to the static init,
     * whose second parameter type is the AppInfo class itself.
     */
    private void initGioneeSdk() {
        String api_key = AndroidUtil.getMetaValue(this, "jinli_api_key");
        String private_key = AndroidUtil.getMetaValue(this, "jinli_private_key");
        if (!TextUtils.isEmpty(api_key) && !TextUtils.isEmpty(private_key)) {
            try {
                Class clazz = Class.forName("com.gionee.game.offlinesdk.floatwindow.AppInfo");
                Object o = clazz.newInstance();

                Method m = clazz.getMethod("setApiKey", String.class);
                m.invoke(o, api_key);
                m = clazz.getMethod("setPrivateKey", String.class);
                m.invoke(o, private_key);


                Class platformClass = Class.forName("com.gionee.game.offlinesdk.floatwindow.GamePlatform");
                m = platformClass.getMethod("init", new Class[]{Application.class, clazz});
                m.invoke(null, this, o);

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns early unless both the id and the key are present.
     */
    private void initXiaomiSdk() {
        String app_id = AndroidUtil.getMetaValue(this,"xiaomi_app_id");
        String app_key = AndroidUtil.getMetaValue(this,"xiaomi_app_key");

        if (TextUtils.isEmpty(app_id) || TextUtils.isEmpty(app_key)) {
            return;
        }


        try {
            Class clazz = Class.forName("com.xiaomi.hy.dj.HyDJ");

            Class callbackClass = Class.forName("com.xiaomi.hy.dj.InitCallback");

            // The callback interface is only known at runtime, so a dynamic Proxy implements it,
            // using the interface's own class loader. The handler logs completion, logs a failure
            // together with its first argument, and returns null for every call.
            Object callback = Proxy.newProxyInstance(callbackClass.getClassLoader(), new Class<?>[]{callbackClass}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object o, Method method, Object[] objects) {
                            if (method.getName().equals("onInitCompleted")) {
                                Log.i("xiaomiInit", "onInitCompleted");
                            } else if (method.getName().equals("onInitFail")) {
                                Log.e("xiaomiInit", "onInitFail:" + objects[0]);
                            }
                            return null;
                        }
                    });

            // init is looked up with callbackClass as its last parameter type, which matches the
            // interface the proxy implements.
            Method m = clazz.getMethod("init", new Class[]{Context.class, String.class, String.class, callbackClass});
            m.invoke(null,  this, app_id, app_key, callback);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Skipped below API 14; otherwise passes this Application to the static initInApplication.
     */
    private void initQihooMatrix() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }
        try {
            Class clazz = Class.forName("com.qihoo.gamecenter.sdk.matrix.Matrix");
            Method m = clazz.getMethod("initInApplication", Application.class);
            m.invoke(null, this);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a non-empty oppoad_appid and API 14 or newer. InitParams is built through its nested
     * Builder: the value returned by setDebug replaces the builder reference before build() is
     * called. init then receives this Context, the id and the built params on the getInstance()
     * singleton.
     */
    private void initOppoAd() {
        String appId = AndroidUtil.getMetaValue(this, "oppoad_appid");
        if (!TextUtils.isEmpty(appId) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                Class clazz = Class.forName("com.oppo.mobad.api.MobAdManager");

                Method m = clazz.getMethod("getInstance");
                Object o = m.invoke(null);

                Class initParamsClz = Class.forName("com.oppo.mobad.api.InitParams");
                Method initMethod = clazz.getMethod("init", new Class[]{Context.class, String.class, initParamsClz});

                Class initParamsBuilderClz = Class.forName("com.oppo.mobad.api.InitParams$Builder");
                Object initParamsBuilder = initParamsBuilderClz.getConstructor().newInstance();
                m = initParamsBuilderClz.getMethod("setDebug", boolean.class);
                initParamsBuilder = m.invoke(initParamsBuilder, false);
                m = initParamsBuilderClz.getMethod("build");
                Object initParams = m.invoke(initParamsBuilder);
                initMethod.invoke(o, this, appId, initParams);

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Catches every Exception rather than only the reflective ones, so any failure inside init is
     * also just logged.
     */
    private void initHuaweiAgent() {
        try {
            Class clazz = Class.forName("com.huawei.android.hms.agent.HMSAgent");
            Method m = clazz.getMethod("init", Application.class);
            m.invoke(null, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the AES key, IV and md5 values are checked; DC_APP_ID and DC_CHANNEL are passed to the
     * constructor as they are, even when empty. The constructor arguments run Application, app id,
     * key, IV, md5, channel, and the built config then goes to the static startWithConfigure.
     */
    private void initWkAnalytics() {
        String aes_key = AndroidUtil.getMetaValue(this, "aes_key");
        String aes_iv = AndroidUtil.getMetaValue(this, "aes_iv");
        String md5 = AndroidUtil.getMetaValue(this, "md5");

        String dc_app_id = AndroidUtil.getMetaValue(this, "DC_APP_ID");
        String dc_channel = AndroidUtil.getMetaValue(this, "DC_CHANNEL");

        if (!TextUtils.isEmpty(aes_key) && !TextUtils.isEmpty(aes_iv) && !TextUtils.isEmpty(md5)) {
            try {
                Class clazz = Class.forName("com.wifi.analytics.WkAnalyticsConfig");
                Constructor constructor = clazz.getConstructor(new Class[]{Application.class, String.class, String.class, String.class, String.class, String.class});
                Object config = constructor.newInstance(this, dc_app_id , aes_key, aes_iv, md5, dc_channel );


                Class agentClass = Class.forName("com.wifi.analytics.WkAnalyticsAgent");
                Method m = agentClass.getMethod("startWithConfigure", clazz);
                m.invoke(null, config);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requires a non-empty vivoad_appid and calls init(Context, String) on the getInstance()
     * singleton. onCreate reaches this only inside the branch where the union SDK class is
     * present.
     */
    private void initVivoAd() {
        String vivo_ad_appid = AndroidUtil.getMetaValue(this, "vivoad_appid");
        if (!TextUtils.isEmpty(vivo_ad_appid)) {
            try {
                Class clazz = Class.forName("com.vivo.mobilead.manager.VivoAdManager");
                Method m = clazz.getMethod("getInstance");
                Object adMgr = m.invoke(null);
                m = clazz.getMethod("init", new Class[]{Context.class, String.class});
                m.invoke(adMgr, this, vivo_ad_appid);

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void attachBaseContext(Context base) {
        if (Utils.hasClass("com.sdk.commplatform.Commplatform")) {
            attachCommplatformContext(base);
        }

        super.attachBaseContext(base);

        // The mmb helper is installed only when AndroidUtil.isChinaMobile accepts the SIM operator
        // and the helper class is on the classpath.
        String simOperator = AndroidUtil.getSimOperator(base);
        if (AndroidUtil.isChinaMobile(simOperator)) {
            if (Utils.hasClass("com.secneo.mmb.Helper")) {
                initMmbHelper();
            }
        }

        if (Utils.hasClass("com.tencent.android.otherPush.StubAppUtils")) {
            attachStubAppContext(base);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // The native library is considered when sms_store names Migu or Aiyouxi by name or by
        // channel number, or when the SIM operator passes isChinaMobile. For example, both "migu"
        // and "4" match Migu.
        String sms_store = AndroidUtil.getMetaValue(this, "sms_store");
        String simOperator = AndroidUtil.getSimOperator(this);
        if (PlatformEnum.Migu.equals(sms_store) || PlatformEnum.Aiyouxi.equals(sms_store) || AndroidUtil.isChinaMobile(simOperator)) {
            File nativelibPath = new File(this.getApplicationInfo().nativeLibraryDir);
            // Looks for the exact file libmg20pbase.so before loading, so devices without it never
            // reach System.loadLibrary; the loop stops at the first match. loadLibrary takes the
            // name without the lib prefix and .so suffix. UnsatisfiedLinkError is caught
            // separately because it is an Error, not an Exception.
            if (nativelibPath.exists() && nativelibPath.list().length > 0) {
                boolean foundLibrary = false;
                String[] libArray = nativelibPath.list();
                for (int i = 0; i < libArray.length && !foundLibrary; i++) {
                    if ("libmg20pbase.so".equals(libArray[i])) {
                        foundLibrary = true;
                    }
                }

                if (foundLibrary) {
                    try {
                        System.loadLibrary("mg20pbase");
                    } catch (Exception | UnsatisfiedLinkError e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        // Only the first matching branch runs, in this order, so an app that packages two of these
        // SDKs initializes just the earlier one. The ad helpers are nested: each runs only inside
        // its store branch, and only when its own class is also present.
        if (Utils.hasClass("com.nearme.game.sdk.GameCenterSDK")) {
            // oppo
            initGameCenterSdk();

            if (Utils.hasClass("com.oppo.mobad.api.MobAdManager")) {
                initOppoAd();
            }
        } else if (Utils.hasClass("com.vivo.unionsdk.open.VivoUnionSDK")) {
            // vivo
            initVivoSdk();
            if (Utils.hasClass("com.vivo.mobilead.manager.VivoAdManager")) {
                initVivoAd();
            }
        } else if (Utils.hasClass("com.xiaomi.hy.dj.HyDJ")) {
            // xiaomi
            initXiaomiSdk();
        } else if (Utils.hasClass("com.gionee.game.offlinesdk.floatwindow.GamePlatform")) {
            // jinli
            initGioneeSdk();
        } else if (Utils.hasClass("com.qihoo.gamecenter.sdk.matrix.Matrix")) {
            // qihoo
            initQihooMatrix();
        } else if (Utils.hasClass("com.huawei.android.hms.agent.HMSAgent")) {
            // huawei
            initHuaweiAgent();
        } else if (Utils.hasClass("com.lantern.sdk.openapi.IWkAPI")) {
            // wifi key
            initWkAnalytics();
        } else if (Utils.hasClass("com.sdk.commplatform.Commplatform")) {
            // getBaseContext returns the context attached in attachBaseContext, which is the same
            // one the commplatform attach hook received.
            createCommplatform(this.getBaseContext());
        }
    }

    @Override
    public void onTerminate() {
        // When the HyDJ class is present, calls onTerminate(Context) on its getInstance()
        // singleton; any Exception is only logged.
        super.onTerminate();
        if (Utils.hasClass("com.xiaomi.hy.dj.HyDJ")) {
            try {
                Class clazz = Class.forName("com.xiaomi.hy.dj.HyDJ");
                Method m = clazz.getMethod("getInstance");
                Object o = m.invoke(null);

                m = clazz.getMethod("onTerminate", Context.class);
                m.invoke(o, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
