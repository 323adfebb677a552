package com.branefen.callback;

import com.branefen.bean.UserInfo;

/**
 * Login result: status 0 with the login way and the user, -2 when closed, -3 when the agreement is refused.
 */
public interface LoginCallBack {
    /**
     * Read loginWay and user only when status is 0.
     */
    void callback(int status, String msg, String loginWay, UserInfo user);
}
