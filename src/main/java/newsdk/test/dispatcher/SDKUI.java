/*
 * Builds every screen of a test SDK in code, with no layout XML: a login dialog, a dialog that
 * displays role data, a user-center dialog, a payment dialog and a floating button. Each dialog
 * method builds a non-cancelable Dialog around a gray vertical LinearLayout and sizes it with
 * dip2px. Button clicks report to the caller's callback and then dismiss the dialog. The login
 * dialog remembers the last accepted name through a static SharedPreferences field that its click
 * handler reads later. The floating button's state sits in three static fields shared by
 * showToolBarUI and hideToolBarUI, which onResume and onPause call in turn so the button is added
 * once per resume and removed on pause.
 */
package newsdk.test.dispatcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKUI {


    /**
     * Results of payUI: paySuccess gets type 1, 2 or 3 from the matching button, and payFailed
     * gets result 0 only from the cancel button.
     */
    public static abstract class PayCallBack{

        /**
         * 支付成功回调
         * @param payType 1支付宝 2银联 3微信
         * @param desc
         */
        public abstract void paySuccess(int payType,String desc);

        /**
         * 支付失败回调
         * @param result
         * @param desc
         */
        public abstract void payFailed(int result,String desc);
    }


    /**
     * token
     */
    public static class UserInfo{
        /**
         * loginUI sets uid to the validated name typed in the dialog.
         */
        private String uid;
        /**
         * loginUI puts a fresh random UUID string here on every login, so the token differs on
         * each login, even for the same uid.
         */
        private String token;

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }

    /**
     * loginUI always passes loginType 1, together with a new UserInfo.
     */
    public static abstract class LoginCallBack{
        public abstract void loginSuccess(int loginType,UserInfo userInfo);

    }

    /**
     * Reassigned on every loginUI call and read later by the login button's click handler, so the
     * handler writes to the preferences taken from the most recent activity passed in.
     */
    private static SharedPreferences sharedPreferences;
    /**
     * 调起登陆界面
     * @param loginCallBack
     */
    public  static void loginUI(final Activity activity, final LoginCallBack loginCallBack){
        // With setCancelable(false), back and outside touches do not close the dialog, so only a
        // valid login dismisses it.
        final Dialog dialog = new Dialog(activity);
        dialog.setCancelable(false);
        // Both sizes are converted from dp; for example, at density 2.0 the margin is 40 px and
        // the button width 600 px.
        int massageMargin = SDKUI.dip2px(activity,20);
        int loginBtnWidth = SDKUI.dip2px(activity,300);

        final LinearLayout layoutRoot = new LinearLayout(activity);
        LinearLayout.LayoutParams layoutRootRarams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        layoutRootRarams.gravity = Gravity.CENTER;
        layoutRoot.setLayoutParams(layoutRootRarams);
        layoutRoot.setBackgroundColor(Color.GRAY);
        layoutRoot.setOrientation(LinearLayout.VERTICAL);

        TextView titleTV = new TextView(activity);
        titleTV.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams titleTVRarams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        titleTV.setLayoutParams(titleTVRarams);
        titleTV.setText("login");
        layoutRoot.addView(titleTV);


        //name
        LinearLayout userNameLL = new LinearLayout(activity);
        LinearLayout.LayoutParams userNameLLRarams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        userNameLLRarams.topMargin = massageMargin;
        userNameLLRarams.gravity = Gravity.CENTER;
        userNameLL.setLayoutParams(userNameLLRarams);
        userNameLL.setOrientation(LinearLayout.HORIZONTAL);
        TextView userNameTV = new TextView(activity);
        LinearLayout.LayoutParams userNameTVParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        userNameTV.setLayoutParams(userNameTVParams);
        userNameLL.addView(userNameTV);
        final EditText userNameET = new EditText(activity);
        // The preferences file and the stored key share the same name, and the name field is
        // prefilled from that key.
        sharedPreferences = activity.getSharedPreferences("TestAUname",activity.MODE_PRIVATE);
        // Until a login has succeeded the key is absent, so the field shows the default "test01";
        // after that it shows the trimmed saved name.
        if(sharedPreferences.contains("TestAUname")){
            userNameET.setText(sharedPreferences.getString("TestAUname","").trim());
        }else{
            userNameET.setText("test01");
        }

        LinearLayout.LayoutParams userNameETParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        userNameET.setLayoutParams(userNameETParams);
        userNameLL.addView(userNameET);
        layoutRoot.addView(userNameLL);

        //password
        LinearLayout passwordLL = new LinearLayout(activity);
        LinearLayout.LayoutParams passwordLLRarams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        passwordLLRarams.gravity = Gravity.CENTER;
        passwordLL.setLayoutParams(passwordLLRarams);
        passwordLL.setOrientation(LinearLayout.HORIZONTAL);
        TextView passwordTV = new TextView(activity);
        passwordTV.setText("password:");
        LinearLayout.LayoutParams passwordTVParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        passwordTV.setLayoutParams(passwordTVParams);
        passwordLL.addView(passwordTV);

        // Fixed and disabled; the click handler never reads it, so only the name decides the
        // login.
        EditText passwordET = new EditText(activity);
        passwordET.setText("text_password");
        passwordET.setEnabled(false);
        LinearLayout.LayoutParams passwordETParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        passwordET.setLayoutParams(passwordETParams);
        passwordLL.addView(passwordET);
        layoutRoot.addView(passwordLL);

        Button loginBtn = new Button(activity);
        loginBtn.setText("login");
        LinearLayout.LayoutParams loginBtnRarams = new LinearLayout.LayoutParams(loginBtnWidth,LinearLayout.LayoutParams.WRAP_CONTENT);
        loginBtnRarams.topMargin = massageMargin;
        loginBtn.setLayoutParams(loginBtnRarams);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String qid = userNameET.getText().toString().trim();
                // The name must be 1 to 16 ASCII letters or digits after trimming; for example
                // "abc_1" fails on the underscore, and 17 characters fail on length.
                if(!TextUtils.isEmpty(qid) && qid.matches("[A-Za-z0-9]{1,16}")){
                    // commit writes synchronously, so the name is saved before the callback runs
                    // and the next loginUI prefills it.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("TestAUname",qid);
                    editor.commit();
                    UserInfo userInfo = new UserInfo();
                    userInfo.setUid(qid);
                    userInfo.setUid(qid);
                    userInfo.setToken(UUID.randomUUID().toString());
                    // The callback runs on the UI thread before dismiss, while the dialog is still
                    // showing.
                    loginCallBack.loginSuccess(1,userInfo);
                    dialog.dismiss();
                }else{
                    // On an invalid name only a toast appears; the dialog stays open for another
                    // try.
                    Toast.makeText(activity, "请输入1-16位字母数字组合", Toast.LENGTH_SHORT).show();
                }
            }
        });
        layoutRoot.addView(loginBtn);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutRoot);
        dialog.show();
    }

    /**
     * 调起发送游戏信息弹框
     * @param activity
     * @param params  type： 0为创建角色|1为进入游戏大厅|2为角色升级
     *                uid： 角色id
     *                uname：角色名
     *                ulevel：角色等级
     *                serverID：登录的服务器
     *                serverName: 登录的服务器名
     */
    public static void sendInformationUI(final Activity activity, JSONObject params){

        // Like the other dialogs it cannot be canceled, so the cancel button is the only way to
        // close it.
        final Dialog dialog = new Dialog(activity);
        dialog.setCancelable(false);
        int massageMargin = SDKUI.dip2px(activity,20);
        int loginBtnWidth = SDKUI.dip2px(activity,300);

        LinearLayout layoutRoot = new LinearLayout(activity);
        LinearLayout.LayoutParams layoutRootRarams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        layoutRootRarams.gravity = Gravity.CENTER;
        layoutRoot.setLayoutParams(layoutRootRarams);
        layoutRoot.setBackgroundColor(Color.GRAY);
        layoutRoot.setOrientation(LinearLayout.VERTICAL);

        TextView titleTV = new TextView(activity);
        titleTV.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams titleTVRarams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        titleTV.setLayoutParams(titleTVRarams);
        titleTV.setText("send information");
        layoutRoot.addView(titleTV);


        //Data
        String Type = "";//int 0为创建角色|1为进入游戏大厅|2为角色升级
        String UID = "";//角色id
        String Uname = "";//角色名
        String Ulevel = "";//int 角色等级
        String ServerID = "";//登录的服务器
        String ServerName = "";//登录的服务器名
        try {
            // Key lookups are case-sensitive, and getString turns non-string values into text, so
            // an Ulevel of 5 is shown as "5".
            if(params.has("Type")){
                Type = params.getString("Type");
            }
            if(params.has("UID")){
                UID = params.getString("UID");
            }
            if(params.has("Uname")){
                Uname = params.getString("Uname");
            }
            if(params.has("Ulevel")){
                Ulevel = params.getString("Ulevel");
            }
            if(params.has("ServerID")){
                ServerID = params.getString("ServerID");
            }
            if(params.has("ServerName")){
                ServerName = params.getString("ServerName");
            }
        }catch (JSONException e){

        }

        TextView contentTV = new TextView(activity);
        contentTV.setTextSize(12);
        contentTV.setGravity( Gravity.LEFT);
        LinearLayout.LayoutParams contentTVRarams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        contentTVRarams.topMargin = massageMargin;
        contentTV.setLayoutParams(contentTVRarams);
        StringBuilder textBuilder = new StringBuilder();
        // Builds one line per field, separated by CRLF, each in the form key=value followed by the
        // field's meaning in parentheses.
        String  text = textBuilder.append("type=").append(Type).append("(0为创建角色|1为进入游戏大厅|2为角色升级)")
                .append("\r\n").append("uid=").append(UID).append("(角色id)")
                .append("\r\n").append("uname=").append(Uname).append("(角色名)")
                .append("\r\n").append("ulevel=").append(Ulevel).append("(角色等级)")
                .append("\r\n").append("serverID=").append(ServerID).append("(登录的服务器)")
                .append("\r\n").append("serverName=").append(ServerName).append("(登录的服务器名)")
                .toString();
        contentTV.setText(text);
        layoutRoot.addView(contentTV);

        Button cancelBtn = new Button(activity);
        cancelBtn.setText("cancel");
        LinearLayout.LayoutParams cancelBtnRarams = new LinearLayout.LayoutParams(loginBtnWidth,LinearLayout.LayoutParams.WRAP_CONTENT);
        cancelBtnRarams.topMargin = massageMargin;
        cancelBtn.setLayoutParams(cancelBtnRarams);
        layoutRoot.addView(cancelBtn);
        // The values are only displayed; closing the dialog passes nothing on.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutRoot);
        dialog.show();
    }


    /**
     * Shared by showToolBarUI and hideToolBarUI: the manager and the root view must be kept so the
     * same view can later be removed from the same manager.
     */
    private static WindowManager mWindowManager;
    private static LinearLayout layoutRoot;
    /**
     * True only between a successful add and the matching remove, so repeated show calls add the
     * button only once.
     */
    private static boolean floatButtonHasShow;
    /**
     * 调起SDK浮动界面
     * @param activity
     */
    public static void onResume(final Activity activity){
        // Paired with onPause: the button is shown while the activity is in front and removed when
        // it leaves.
        showToolBarUI(activity);
    }

    public static void onPause(){
        hideToolBarUI();
    }

    public static void showToolBarUI(final Activity activity){
        if(!floatButtonHasShow){
            // Uses the window manager of the given activity; hideToolBarUI later removes the view
            // through this same instance.
            mWindowManager = activity.getWindowManager();
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // FLAG_NOT_FOCUSABLE keeps key input with the activity below, so the floating window
            // does not take focus from the game.
            params.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            params.format = PixelFormat.TRANSLUCENT;
            // Anchors the window at the top-left corner; with x and y at 0 it sits right in the
            // corner.
            params.gravity = Gravity.LEFT | Gravity.TOP;
            params.x=0;
            params.y=0;

            // 设置悬浮窗口长宽数据
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;


            layoutRoot = new LinearLayout(activity);
            LinearLayout.LayoutParams layoutRootRarams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutRootRarams.gravity = Gravity.CENTER;
            layoutRoot.setLayoutParams(layoutRootRarams);
            layoutRoot.setOrientation(LinearLayout.VERTICAL);

            Button floatBtn = new Button(activity);
            floatBtn.setText("悬浮球");
            floatBtn.setBackgroundColor(Color.WHITE);

            LinearLayout.LayoutParams floatBtnRarams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            floatBtn.setLayoutParams(floatBtnRarams);
            layoutRoot.addView(floatBtn);
            // The flag is set only after addView returns, so if adding throws, a later call tries
            // again.
            mWindowManager.addView(layoutRoot,params);
            floatButtonHasShow = true;
        }
    }

    public static void hideToolBarUI(){
        // All three must hold, so calling it before any show, or twice in a row, does nothing.
        if(mWindowManager != null && layoutRoot != null && floatButtonHasShow){
            mWindowManager.removeView(layoutRoot);
            // Clearing the fields means the next showToolBarUI builds a new view with the window
            // manager of whichever activity it receives.
            layoutRoot = null;
            mWindowManager = null;
            floatButtonHasShow = false;
        }

    }

    /**
     * 调起用户中心弹框
     */
    public static void userCenter(Activity activity){
        // Every text in this dialog is fixed; no user data from loginUI is shown.
        final Dialog dialog = new Dialog(activity);
        dialog.setCancelable(false);
        int massageMargin = SDKUI.dip2px(activity,20);
        int loginBtnWidth = SDKUI.dip2px(activity,300);

        LinearLayout layoutRoot = new LinearLayout(activity);
        LinearLayout.LayoutParams layoutRootRarams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        layoutRootRarams.gravity = Gravity.CENTER;
        layoutRoot.setLayoutParams(layoutRootRarams);
        layoutRoot.setBackgroundColor(Color.GRAY);
        layoutRoot.setOrientation(LinearLayout.VERTICAL);

        TextView titleTV = new TextView(activity);
        titleTV.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams titleTVRarams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        titleTV.setLayoutParams(titleTVRarams);
        titleTV.setText("用户中心");
        layoutRoot.addView(titleTV);

        //用户名
        TextView userNameTV = new TextView(activity);
        userNameTV.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams userNameRarams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        userNameRarams.topMargin = massageMargin;
        // The row height is set to the margin value (20 dp in px), not to the height of the text.
        userNameRarams.height = massageMargin;
        userNameTV.setLayoutParams(userNameRarams);
        userNameTV.setText("用户名：风雪连天射白鹿");
        layoutRoot.addView(userNameTV);

        //手机号码
        TextView phoneTV = new TextView(activity);
        phoneTV.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams phoneTVRarams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        // Same fixed 20 dp row height as the name row, but with no top margin, so it sits right
        // under the name.
        phoneTVRarams.height = massageMargin;
        phoneTV.setLayoutParams(phoneTVRarams);
        phoneTV.setText("电话号码：1300********0000");
        layoutRoot.addView(phoneTV);


        Button cancelBtn = new Button(activity);
        cancelBtn.setText("cancel");
        LinearLayout.LayoutParams cancelBtnRarams = new LinearLayout.LayoutParams(loginBtnWidth,LinearLayout.LayoutParams.WRAP_CONTENT);
        cancelBtnRarams.topMargin = massageMargin;
        cancelBtn.setLayoutParams(cancelBtnRarams);
        layoutRoot.addView(cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutRoot);
        dialog.show();

    }

    /**
     * 调起支付界面
     * @param payCallBack
     */
    public static void payUI(final Activity activity, final PayCallBack payCallBack){

        final Dialog dialog = new Dialog(activity);
        dialog.setCancelable(false);
        int massageMargin = SDKUI.dip2px(activity,20);
        int loginBtnWidth = SDKUI.dip2px(activity,300);

        LinearLayout layoutRoot = new LinearLayout(activity);
        LinearLayout.LayoutParams layoutRootRarams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        layoutRootRarams.gravity = Gravity.CENTER;
        layoutRoot.setLayoutParams(layoutRootRarams);
        layoutRoot.setBackgroundColor(Color.GRAY);
        layoutRoot.setOrientation(LinearLayout.VERTICAL);

        TextView titleTV = new TextView(activity);
        titleTV.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams titleTVRarams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        titleTV.setLayoutParams(titleTVRarams);
        titleTV.setText("pay");
        layoutRoot.addView(titleTV);

        // Each payment button reports success straight away with its type code and message, then
        // closes the dialog; nothing else takes place in between.
        Button alipayBtn = new Button(activity);
        alipayBtn.setText("支付宝支付");
        LinearLayout.LayoutParams alipayBtnRarams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        alipayBtnRarams.topMargin = massageMargin;
        alipayBtn.setLayoutParams(alipayBtnRarams);
        layoutRoot.addView(alipayBtn);
        alipayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = "支付宝支付成功";
                payCallBack.paySuccess(1,title);
                dialog.dismiss();
            }
        });


        Button yinlianBtn = new Button(activity);
        yinlianBtn.setText("银联支付");
        LinearLayout.LayoutParams yinlianBtnRarams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        yinlianBtn.setLayoutParams(yinlianBtnRarams);
        layoutRoot.addView(yinlianBtn);
        yinlianBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title ="银联支付成功";
                // The type code 2 matches the code listed in PayCallBack.paySuccess.
                payCallBack.paySuccess(2,title);
                dialog.dismiss();
            }
        });

        Button weixinBtn = new Button(activity);
        weixinBtn.setText("微信支付");
        LinearLayout.LayoutParams weixinBtnRarams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        weixinBtn.setLayoutParams(weixinBtnRarams);
        layoutRoot.addView(weixinBtn);
        weixinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = "微信支付成功";
                // The type code 3 matches the code listed in PayCallBack.paySuccess.
                payCallBack.paySuccess(3,title);
                dialog.dismiss();
            }
        });


        Button cancelBtn = new Button(activity);
        cancelBtn.setText("cancel");
        LinearLayout.LayoutParams cancelBtnRarams = new LinearLayout.LayoutParams(loginBtnWidth,LinearLayout.LayoutParams.WRAP_CONTENT);
        cancelBtnRarams.topMargin = massageMargin;
        cancelBtn.setLayoutParams(cancelBtnRarams);
        layoutRoot.addView(cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel is the only failure path: it shows a toast and then reports result 0 with
                // the same message.
                String title = "支付失败,取消支付";
                Toast.makeText(activity, title, Toast.LENGTH_SHORT).show();
                payCallBack.payFailed(0,title);
                dialog.dismiss();
            }
        });
        // Must come before setContentView, as in the other dialogs.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutRoot);
        dialog.show();
    }



    /**
     * 根据手机的分辨率从 dp的单位转成为px
     *
     */
    public static int dip2px(Context context, float dpValue) {
        // density is pixels per dp; adding 0.5 before the int cast rounds positive values to the
        // nearest pixel, so 20 dp at density 1.33 gives 26.6 + 0.5 = 27.1, which becomes 27.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从px（像素）的单位转成为dp
     */
    public static int px2dip(Context context, float pxValue) {
        // Inverse of dip2px with the same rounding: 40 px at density 1.5 gives 26.67 + 0.5 =
        // 27.17, which becomes 27.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }




}
