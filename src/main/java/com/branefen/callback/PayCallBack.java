package com.branefen.callback;

import com.branefen.bean.PayInfo;

/**
 * Pay result: 0 paid, 2 failed.
 */
public interface PayCallBack {
    /**
     * info tells which purchase this status belongs to.
     */
    void callBack(int status, PayInfo info);
}
