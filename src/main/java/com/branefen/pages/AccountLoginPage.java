/*
 * Login page for an account. On creation it reads saved users from the local database, pre-fills
 * the first one and hands the list to a dropdown on the username field, where a row can be picked
 * to fill both fields or removed after a confirm dialog. The login button checks the input, posts
 * it to the login endpoint and, on a zero error number, wraps the returned cookie, token and bind
 * data in a UserInfo that is forwarded with the login-success code. A registration result arriving
 * through onForward skips the request and is forwarded the same way. The inner adapter and the
 * page share mEdtUsername and mAdapter.
 */
package com.branefen.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.branefen.bean.Ret;
import com.branefen.bean.UserInfo;
import com.branefen.db.DBOpenHelper;
import com.branefen.http.HttpCallback;
import com.branefen.http.HttpClient;
import com.branefen.http.HttpParams;
import com.branefen.utils.Constant;
import com.branefen.utils.Urls;
import com.branefen.utils.Utils;
import com.branefen.view.Alert;
import com.branefen.view.DropEditText;

import java.util.List;

public class AccountLoginPage extends ToolBarPage {



    private DropEditText mEdtUsername;
    private EditText mEdtPassword;
    private TextView mTxtForget;
    private Button mBtnLogin;
    private Button mBtnReg;
    private View mDrop;
    /**
     * Built in onCreate from the database list, and attached to the username dropdown only the
     * first time it is opened.
     */
    private DropAdapter mAdapter;



    @Override
    protected void onCreate() {
        super.onCreate();
        // initView must run first, since it looks up the fields that the code below writes into.
        initView("gamesdk_accountlogin");//设置布局
        // Only the first row fills the fields; with an empty list the fields stay blank, but the
        // adapter is still created with that list.
        List<UserInfo> userList = DBOpenHelper.getInstace(activity).selectGeneralUser();//查询账号密码
        mAdapter = new DropAdapter(userList);
        mTxtTitle.setText(findStringID("gamesdk_string_account_login"));
        if (userList.size() > 0) {
            UserInfo userInfo = userList.get(0);
            mEdtUsername.setText(userInfo.getUserName());
            mEdtPassword.setText(userInfo.getPassWord());
        }
    }

    public AccountLoginPage(Activity activity, Page prevPage, Bundle args) {
        super(activity, prevPage, args);
    }

    public AccountLoginPage(Activity activity, Page prevPage) {
        super(activity, prevPage);
    }

    public AccountLoginPage(Activity activity) {
        super(activity);
    }



    @Override
    protected void initView(int resId) {
        super.initView(resId);
        mEdtUsername = (DropEditText)findViewById("gamesdk_id_accountlogin_username");
        mEdtPassword = (EditText)findViewById("gamesdk_id_accountlogin_password");
        mTxtForget = (TextView)findViewById("gamesdk_id_accountlogin_forgotpwd");
        mBtnLogin = (Button)findViewById("gamesdk_id_accountlogin_dologin");
        mBtnReg = (Button)findViewById("gamesdk_id_accountlogin_reg");
        mDrop = findViewById("gamesdk_id_accountlogin_drop");
        // All four views share this page as their click handler, and onClick tells them apart by
        // reference.
        mDrop.setOnClickListener(this);
        mTxtForget.setOnClickListener(this);
        mBtnReg.setOnClickListener(this);
        mBtnLogin.setOnClickListener(this);
    }

    @Override
    public void onForward(int actionID, Bundle args) {
        super.onForward(actionID, args);
        // Only the register-success code is handled here; other codes get nothing beyond the
        // superclass handling.
        if (actionID == Constant.RESULTCODE_ACCOUNT_REGISTER_SUCCESS) {
            String userName = args.getString("userName");
            String passWord = args.getString("passWord");
            String cookie = args.getString("cookie");
            String token = args.getString("token");

            // getInt returns 0 when the key is absent.
            int isBind = args.getInt("isBind");
            String bindSSonType = args.getString("bindSSonType");

            // The registration result goes straight to the forwarding overload, so a new account
            // is logged in without a second request.
            accountLogin(userName, passWord, cookie, token, isBind, bindSSonType);
        }
    }

    /**
     * Builds the UserInfo carried in the "user" extra and forwards it with the login-success code;
     * no network call is made. The type value 4 is set on every user built here.
     */
    private  void accountLogin(String userName, String passWord, String cookie, String token, int isBind, String bindSSonType) {
        UserInfo userInfo = new UserInfo();
        userInfo.setUserName(userName);
        userInfo.setPassWord(passWord);
        userInfo.setCookie(cookie);
        userInfo.setToken(token);
        userInfo.setIsBind(isBind);
        userInfo.setBindSSonType(bindSSonType);
        userInfo.setType(4);
        Bundle bundle = new Bundle();
        bundle.putSerializable("user", userInfo);
        forward(Constant.RESULTCODE_ACCOUNT_LOGIN_SUCCESS, bundle);
    }

    /**
     * Reads and trims both fields, then either shows one error toast or sends the request. A
     * 5-character name such as "abcde" stops at the length check, and the password is never looked
     * at.
     */
    private void accountLogin() {

        final String userName = mEdtUsername.getText().toString().trim();//获取账号
        final String passWord = mEdtPassword.getText().toString().trim();//获取密码
        // The username needs at least 6 characters after trimming; the password only needs to be
        // non-empty.
        if (userName.length() < 6) {//账号长度小于6
            Utils.showToast(activity, findStringID("gamesdk_string_username_error"));
        } else if (passWord.length() < 1) {
            Utils.showToast(activity, findStringID("gamesdk_string_password_error"));
        } else {
            HttpParams params = new HttpParams();
            params.put("type", "u");
            params.put("action", "passlogin");
            params.put("username", userName);
            params.put("password", passWord);
            // The loading view is closed in the callback before the code is checked, so it goes
            // away on both success and failure.
            showLoading();
            HttpClient.defaultClient().httpPost(Urls.BASE_LOGIN_URL + Urls.sdkLogin,
                    Utils.generateParams(params), new HttpCallback() {
                        @Override
                        public void onResponse(int code, String result) {
                            closeLoading();
                            // Only a zero transport code goes on to parse the body; any other code
                            // ends with no message.
                            if (code == 0) {
                                Ret ret = Ret.getRet(result);
                                if (ret.getErrornu() == 0) {
                                    // The typed username and password, not values from the reply,
                                    // are what go into the forwarded UserInfo.
                                    accountLogin(userName, passWord,
                                            ret.getCookie(), ret.getToken(),
                                            ret.getBindSsos(), ret.getBindSSosType().toString());
                                } else {
                                    Utils.showToast(getContext(), ret.getErrordesc());
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == mTxtForget) {//处理忘记密码的点击事件
            Bundle args = new Bundle();
            // The forgot-password link opens a web page with this page as its previous page.
            args.putString("url", Urls.WEB_BASE_LOGIN_URL + Urls.forgetpasswd);
            Page nextPage = new WebPage(activity, this, args);
            nextPage.start();
        } else if (v == mBtnLogin) {//处理登录的点击事件
            accountLogin();
        } else if (v == mBtnReg) {//处理注册的点击事件
            Page nextPage = new AccountRegisterTypePage(activity, this);
            nextPage.start();
        } else if (v == mDrop) {
            // The drop button toggles the list: it closes an open list and otherwise opens it.
            if (mEdtUsername.isShowing()) {
                mEdtUsername.close();
            } else {
                // Background, divider and adapter are set only once; the isInit flag keeps later
                // openings from repeating that set-up.
                if (!mEdtUsername.isInit()) {
                    mEdtUsername.setBackground(findDrawableID("gamesdk_shape_edtxt_border2"));
                    mEdtUsername.setDivider(activity.getResources().getDrawable(findColorID("gamesdk_color_edtxt_border")));
                    mEdtUsername.setAdapter(mAdapter);
                    mEdtUsername.setInit(true);
                }
                mEdtUsername.drop();

                //setOnItemClickListener点击账号，自动填入密码的功能
                mEdtUsername.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        UserInfo userInfo = (UserInfo)mAdapter.getItem(position);
                        mEdtUsername.setText(userInfo.getUserName());
                        mEdtPassword.setText(userInfo.getPassWord());
                        mEdtUsername.close();
                    }
                });
            }
        }
    }


    @Override
    protected void onClose() {
        // Clears both fields so the next showing of the page starts empty.
        if (mEdtUsername != null) {
            mEdtUsername.setText("");
        }
        if (mEdtPassword != null) {
            mEdtPassword.setText("");
        }
        if (mEdtUsername.isShowing()) {
            mEdtUsername.drop();
        }
        super.onClose();
    }

    /**
     * Adapter over the saved users shown in the username dropdown. It keeps the list object it is
     * given, so removals here change that same list.
     */
    class DropAdapter extends BaseAdapter {

        private List<UserInfo> mList;

        public DropAdapter(List<UserInfo> list) {
            mList = list;
        }

        public DropAdapter() {}

        public void setUserList(List<UserInfo> list) {
            mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id.
            return position;
        }

        /**
         * Deletes from the database first, then from the in-memory list, then refreshes the rows.
         * When the last user is removed the dropdown is closed, since nothing is left to show.
         */
        public void onDeleteUser(UserInfo userInfo) {
            DBOpenHelper.getInstace(activity).deleteUser(userInfo);
            mList.remove(userInfo);
            notifyDataSetChanged();
            if (mList.size() == 0) {
                mEdtUsername.close();
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // A row is inflated and wired only when no recycled view is passed in; recycled rows
            // reuse the holder stored in their tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(activity).inflate(findLayoutID("gamesdk_drapitem"), null);
                convertView.setTag(holder);
                TextView tv = (TextView)convertView.findViewById(findID("gamesdk_id_drap_text"));
                holder.tv = tv;
                View v = convertView.findViewById(findID("gamesdk_id_drap_close"));
                // The close icon reads holder.position at click time rather than the captured
                // position, so a recycled row deletes the user it currently shows.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserInfo userInfo = (UserInfo)getItem(holder.position);
                        deleteUser(userInfo);
                    }
                });
                View parentview = (View)tv.getParent();
                ViewGroup.LayoutParams layoutParams = parentview.getLayoutParams();
                // Each row's width is set to the username field's current width so the list lines
                // up under it.
                layoutParams.width = mEdtUsername.getWidth();
                parentview.setLayoutParams(layoutParams);

            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            // Set on every bind, including for recycled rows, so the close listener points at the
            // entry now shown.
            holder.position = position;
            holder.tv.setText(mList.get(position).getUserName());
            return convertView;
        }

    }

    /**
     * Per-row cache kept in the view tag: the label and the list position the row was last bound
     * to.
     */
    final class ViewHolder {
        public TextView tv;
        public int position;
    }

    /**
     * Asks for confirmation first. Only the delete button removes the user through the adapter,
     * and both buttons dismiss the dialog.
     */
    private void deleteUser(final UserInfo userInfo) {
        Alert alert = new Alert(activity);
        alert.setFirstText(getString("gamesdk_string_delete_user"));
        alert.addNegative(getString("gamesdk_string_delete"), new com.branefen.view.Alert.OnClickListener() {
            @Override
            public void onClick(Alert alert, View view) {
                mAdapter.onDeleteUser(userInfo);
                alert.dismiss();
            }
        });

        alert.addPositive(getString("gamesdk_string_cancel"), new Alert.OnClickListener() {
            @Override
            public void onClick(Alert alert, View view) {
                alert.dismiss();
            }
        });
        alert.show();
    }

    @Override
    public void forward() {
        // An open dropdown gets drop() before the superclass forward runs, as in onClose.
        if (mEdtUsername.isShowing()) {
            mEdtUsername.drop();
        }
        super.forward();
    }

}
