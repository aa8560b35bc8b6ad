/*
 * Hosts the game: loads the native library rpg, renders through a GLSurfaceView whose renderer is
 * this activity, and forwards drawing, input and lifecycle calls to an ActivityInterface. Most of
 * onCreate runs only if the expansion file is accepted; otherwise m_activityInterface stays null,
 * and the null checks in the lifecycle and input methods reduce them to plain Activity behavior. A
 * spinner covers the screen from the moment focus returns after a pause until the GL surface is
 * created. Query parameters from the launch intent and from later intents are flattened into
 * key/value arrays and pushed to native code.
 */
package jp.brivibex.rpg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import com.unicon_ltd.konect.sdk.KonectNotificationsAPI;

import jp.brivibex.AppLib;
import jp.brivibex.app.AdjustManager;
import jp.brivibex.app.AppEGLChooser;
import jp.brivibex.app.AppUtilAccessor;
import jp.brivibex.app.CommentInputViewManager;
import jp.brivibex.app.DeviceChangeInputViewManager;
import jp.brivibex.app.IdInputViewManager;
import jp.brivibex.app.InfomationViewManager;
import jp.brivibex.app.NameChangeInputViewManager;
import jp.brivibex.app.NameInputViewManager;
import jp.brivibex.app.PresentCodeInputViewManager;
import jp.brivibex.app.SimpleVideoPlayerView;
import jp.brivibex.app.SystemDialogView;
import jp.brivibex.app.WebViewManager;
import jp.brivibex.bravekapoku.R;
import jp.brivibex.msf_lib.BaseController;
import jp.brivibex.msf_lib.MSFLib;
import jp.brivibex.msf_lib.frame.ActivityInterface;
import jp.brivibex.msf_lib.io.AssetFileManagerN;
import jp.brivibex.msf_lib.sk.MSFGooglePlaySKHelper;
import jp.brivibex.network.WagcliJni;

public class AppActivity extends Activity implements GLSurfaceView.Renderer {
    static{
        // Runs when the class is initialized, so the library is loaded before any native method
        // such as pushQueryParamReceiver can be called.
        System.loadLibrary("rpg");
    }

    private static final String TAG = "tag";

    private GLSurfaceView m_surfaceView;
    private MSFGooglePlaySKHelper m_googlePlaySKHelper;
    private WebViewManager m_webviewManager;
    public ProgressDialog m_progressDialog;
    /**
     * Set between a surface pause and the matching resume, so the surface is resumed once even
     * though both onResume and onWindowFocusChanged may try.
     */
    private boolean m_surfaceViewPaused;
    private ActivityInterface m_activityInterface;

    public Handler m_handler;
    /**
     * Static weak reference through which other code can reach the current activity without
     * keeping a destroyed one alive.
     */
    public static WeakReference<AppActivity> m_instanse;

    @Override
    public void onDrawFrame(GL10 gl){
        // Frames are not forwarded while the expansion file is still loading.
        if( !AssetFileManagerN.isExpansionFileLoading()){
            m_activityInterface.onDrawFrame(gl);
        }

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height){
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config){
        // Passes the view's own size; onSurfaceChanged ignores the width and height it receives.
        m_activityInterface.onSurfaceCreated(m_surfaceView.getWidth(), m_surfaceView.getHeight());
        // Renderer callbacks run on the GL thread, so the cancel goes through m_handler, which
        // onCreate built on the main thread.
        delProglessDialog();
    }

    private native void pushQueryParamReceiver(String[] param);

    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        // Keys go straight to the activity when setup was skipped.
        if( m_activityInterface != null && m_activityInterface.dispatchKeyEvent(event)){
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void finish(){
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        m_instanse = new WeakReference<AppActivity>(this);

        m_handler = new Handler();
        // The subclass consumes every key and touch event, so the spinner cannot be dismissed with
        // Back and input cannot reach the game beneath it while it shows.
        m_progressDialog = new ProgressDialog(this) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                return true;
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return true;
            }
        };
        m_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        m_progressDialog.setMessage("読み込み中");

        // 拡張ファイルの設定
        int version = 0;
        // The versionCode names the OBB file, so versionCode 12 asks for "main.12.<package
        // name>.obb"; if the package lookup fails, version stays 0 and "main.0.<package name>.obb"
        // is asked for instead.
        PackageManager pm = getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if( AssetFileManagerN.setExpansionFile(this, true, "main." + version +"." + getPackageName() +".obb")){
            if( m_surfaceView == null ){

                MSFLib.start(this);
                m_surfaceView = new GLSurfaceView(this);
                m_surfaceView.setEGLConfigChooser(new AppEGLChooser());
                m_surfaceView.setRenderer(this);
                m_activityInterface = new ActivityInterface(this);
                setContentView(m_surfaceView);

                m_webviewManager = new WebViewManager(this);
            }

            // One typeface loaded from assets is shared by every input view manager that takes a
            // font.
            Typeface font = Typeface.createFromAsset(getAssets(), "FOT-ROCKNROLLSTD-DB.ttf");
            WagcliJni.initialize(this);
            NameInputViewManager.initialize(this);
            NameChangeInputViewManager.initialize(this, font);
            IdInputViewManager.initialize(this, font);
            InfomationViewManager.initialize(this);
            AppUtilAccessor.initialize(this);
            DeviceChangeInputViewManager.initialize(this);
            SimpleVideoPlayerView.initialize(this);
            CommentInputViewManager.initialize(this, font);
            PresentCodeInputViewManager.initialize(this, font);
            SystemDialogView.initialize(this);
            BaseController.initialize(this);
            AdjustManager.initialize(this);
            AppLib.onCreateAssetManager(getAssets());
            KonectNotificationsAPI.initialize(this, new NotificationsCallback());

            if(m_googlePlaySKHelper == null){
                // The app_pk resource is a comma-separated list of integers, and parseInt throws
                // on any entry that is not a plain integer, such as " 5" with a space after the
                // comma; AppUtilAccessor.getPK turns the array into the key given to the billing
                // helper.
                String[]    strArray = getResources().getString(R.string.app_pk).split(",");
                int         strArraySize = strArray.length;
                int[]       valueArray = new int[strArraySize];
                for(int i = 0;i < strArraySize;++i){
                    valueArray[i] = Integer.parseInt(strArray[i]);
                }
                AppUtilAccessor.getPK(valueArray);
                m_googlePlaySKHelper = new MSFGooglePlaySKHelper(this, AppUtilAccessor.getPK(valueArray), false);
            }

            // The launch intent's query is handled here; intents that arrive later come through
            // onNewIntent.
            pushQueryParam(getIntent());

            // Forwarded last, after every manager above has been initialized.
            m_activityInterface.onCreate();
        }
    }

    @Override
    protected void onDestroy(){
        if( m_activityInterface != null ){
            m_activityInterface.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause(){
        if( m_surfaceView != null ){
            m_surfaceView.onPause();
            // Lets onResume or onWindowFocusChanged know the surface must be resumed.
            m_surfaceViewPaused = true;
        }
        if( m_activityInterface != null ){
            m_activityInterface.onPause();
        }


        super.onPause();
    }

    @Override
    protected void onRestart(){
        super.onRestart();

        if( m_activityInterface != null ){
            m_activityInterface.onRestart();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        if( m_activityInterface != null ){
            m_activityInterface.onResume();
        }

        // Resuming the surface waits for window focus; without focus, it is left to
        // onWindowFocusChanged, which resumes it when focus arrives.
        if( m_surfaceView != null && m_surfaceViewPaused ){

            if( hasWindowFocus()){
                m_surfaceView.onResume();
                m_surfaceViewPaused = false;
            }
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        if( m_activityInterface != null ){
            m_activityInterface.onStart();
        }
    }

    @Override
    protected void onStop(){
        if( m_activityInterface != null ){
            m_activityInterface.onStop();
        }

        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Touches are reported as unhandled when setup was skipped.
        return m_activityInterface != null ? m_activityInterface.onTouchEvent(event) : false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        if( m_activityInterface != null ){
            m_activityInterface.onWindowFocusChanged(hasFocus);
        }

        if( m_surfaceView != null && m_surfaceViewPaused ){
            if( hasFocus ){
                // The spinner is shown before the surface resumes and stays up until
                // onSurfaceCreated posts its cancel.
                drawProglessDialog();
                m_surfaceView.onResume();
                m_surfaceViewPaused = false;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper looks at each result first; results it does not claim go on to
        // Activity.
        if( !m_googlePlaySKHelper.onActivityResult(requestCode, resultCode, data)){
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);

        pushQueryParam(intent);
    }

    private void drawProglessDialog(){
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                m_progressDialog.show();
            }
        });
    }

    private void delProglessDialog(){
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                m_progressDialog.cancel();
            }
        });
    }

    private void pushQueryParam(Intent intent){
        if (intent != null) {
            String action = intent.getAction();
            // Only VIEW and MAIN intents that carry a data URI supply parameters; all other
            // intents are ignored.
            if ((Intent.ACTION_VIEW.equals(action))||(Intent.ACTION_MAIN.equals(action))) {
                Uri uri = intent.getData();
                if (uri != null) {
                    String query = uri.getQuery();
                    String[] params = getQueryParam(query);
                    if(params != null){
                        pushQueryParamReceiver(params);
                    }
                }
            }
        }
    }

    /**
     * Splits the query on & and each part on =, keeps the first two pieces only when both are
     * non-empty, and returns them as one flat array of key, value, key, value. For "a=1&b=&c=3=x"
     * the result is {"a","1","c","3"}: "b=" splits into one piece and is dropped, and the extra
     * "=x" is ignored. When no pair survives, null is returned and pushQueryParam calls nothing.
     */
    private String[] getQueryParam(String query){
        String[] ret = null;
        if(query != null){
            String[] queryList = query.split("&");
            ArrayList<String> paramList = new ArrayList<String>();
            for(String value: queryList){
                String[] pairValue = value.split("=");
                if(2 <= pairValue.length){
                    if(pairValue[0].length() > 0 && pairValue[1].length() > 0) {
                        paramList.add(pairValue[0]);
                        paramList.add(pairValue[1]);
                    }
                }
            }

            if(2 <= paramList.size()){
                ret = new String[paramList.size()];
                for(int index = 0;index < ret.length;++index){
                    ret[index] = paramList.get(index);
                }
            }
        }

        return ret;
    }
}
