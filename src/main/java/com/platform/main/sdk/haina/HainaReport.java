package com.platform.main.sdk.haina;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.branefen.http.HttpParams;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import newsdk.base.BTLog;
import newsdk.base.GameConfigObject;
import newsdk.base.LogUnitils;
import newsdk.base.PlatformUtil;

public class HainaReport implements Runnable {
	private static final String TAG = "HainaReport";
	private static HainaReport hainaReport = new HainaReport();
	/**
	 * Sleep multiplier for the SQL thread: resets to 0 after an insert, then grows by one per idle
	 * pass up to 5, giving waits of 1 s, 2 s, 3 s, 4 s, 5 s.
	 */
	private static int wait_count = 1;

	public HainaReport() {

	}

	public static HainaReport getInstance() {
		return hainaReport;
	}

	@SuppressWarnings("unused")
	private final int DELETE_DB = 1001;
	@SuppressWarnings("unused")
	private final int REMOVE_VECTOR = 1002;

	private DBCipherManager dbCipherManager;
	private HainaDBHelper mHelper;

	/**
	 * The first call starts the two endless threads; each later call (a new start of the game's
	 * Activity) only reopens the databases they read, so one loop reads and sends the rows. Both
	 * databases are opened before the threads start so the loops never see null helpers.
	 */
	public void init(Context context) {
		try {
			dbCipherManager = new DBCipherManager(context);
			mHelper = new HainaDBHelper(context);
			if (mSendThread != null) {
				return;
			}

			mSendThread = new HandlerThread("haina_send_thread");
			mSendThread.start();
			mSendThreadHandler = new Handler(mSendThread.getLooper());
			mSendThreadHandler.post(this);

			mSqlThread = new HandlerThread("haina_sql_thread");
			mSqlThread.start();
			mSqlThreadHandler = new Handler(mSqlThread.getLooper());
			mSqlThreadHandler.post(new Runnable() {

				@Override
				public void run() {
					while (true) {
						try {
							// Only this thread removes items, so taking index 0 outside the lock
							// is consistent; producers only append under the lock.
							if (insertBean.size() > 0) {
								wait_count = 0;
								HainaBean bean = insertBean.get(0);
								synchronized (insertBean) {
									insertBean.remove(0);
								}
								dbCipherManager.insertData(bean);
							} else {
								// Backoff: each pass with an empty queue waits a second longer,
								// capped at 5 seconds.
								wait_count = (wait_count < 5) ? wait_count + 1 : wait_count;
								Thread.sleep(wait_count * 1000);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});

			// The user agent stays "" if both branches fail or are skipped; send() still sends
			// that value as the header.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				UserAgent = WebSettings.getDefaultUserAgent(context);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
				UserAgent = new WebView(context).getSettings().getUserAgentString();
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	private String UserAgent = "";

	public void addRetention(String data) {
		String host = "https://track.example";
		String gn = "";
		String key = "<TRACK_KEY>";
		if (GameConfigObject.getInstance().isMapKey("track_host")) {
			host = GameConfigObject.getInstance().get("track_host").toString();
		}
		if (GameConfigObject.getInstance().isMapKey("gn")) {
			gn = GameConfigObject.getInstance().get("gn").toString();
		}
		if (GameConfigObject.getInstance().isMapKey("track_key")) {
			key = GameConfigObject.getInstance().get("track_key").toString();
		}
		addRetention(host, gn, key, data);

	}

	/**
	 * Any empty argument drops the event with only a debug log.
	 */
	public void addRetention(String host, String gn, String key, String data) {

		if (TextUtils.isEmpty(host) || TextUtils.isEmpty(gn) || TextUtils.isEmpty(key) || TextUtils.isEmpty(data)) {
			BTLog.d(TAG, "打点参数不能为空");
		} else {
			// run() strips the first and last characters, so data must be at least two characters,
			// e.g. "[]".
			if(data.length()<2) {
				BTLog.d(TAG, "打点数据长度不符合标准，至少含有[]的长度。");
				return;
			}
			String url = host + "/c.gif?";
			HttpParams datas = new HttpParams();
			datas.put("appId", gn);
			datas.put("data", data);
			datas.put("r", "1");
			String sign = getUpSign(datas, key);

			HainaBean bean = new HainaBean();
			// Millisecond timestamp; it is stored but not used for deletion here.
			bean.setTimestamp("" + System.currentTimeMillis());
			bean.setUrl(url);
			bean.setAppid(gn);
			bean.setContent(data);
			bean.setSign(sign);

			synchronized (insertBean) {
				insertBean.add(bean);
			}
			BTLog.d(TAG, "bean:" + bean.toString());
		}

	}

	private HandlerThread mSendThread = null;
	private HandlerThread mSqlThread = null;
	private Handler mSendThreadHandler = null;
	private Handler mSqlThreadHandler = null;

	private Vector<HainaBean> vector = new Vector<HainaBean>();
	private Vector<HainaBean> insertBean = new Vector<HainaBean>();

	/** True from a request's start until its callback; the loop reads no rows meanwhile. */
	private volatile boolean sending = false;

	/**
	 * Upload loop on the send thread: every 10 s it merges all stored rows into one request,
	 * unless the previous request is still waiting for its answer.
	 */
	@Override
	public void run() {
		while (true) {
			try {
				if (sending) {
					Thread.sleep(10000);
					continue;
				}
				vector = dbCipherManager.queryAllData();
				int size = vector.size();
				if (size > 0) {

					// 去掉每条数据外层的[]，合并成一个数组后一次上报
					String content = "";
					for (int i = 0; i < size; i++) {
						String temp_content = vector.get(i).getContent();
						// Strips the outer brackets: "[a]" and "[b,c]" merge into "[a,b,c]". An
						// empty "[]" adds nothing.
						temp_content = temp_content.substring(1, temp_content.length() - 1);
						if (content.isEmpty()) {
							content = temp_content;
						} else if (!temp_content.isEmpty()) {
							content += "," + temp_content;
						}
					}
					content = "[" + content + "]";
					// URL and appId come from the oldest-returned row only; rows with other URLs
					// or apps are sent under them.
					HainaBean bean = vector.get(0);
					bean.setContent(content);
					// The request is async; its callback deletes or keeps these rows before the
					// next pass reads any.
					send(bean);
				}
				Thread.sleep(10000);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@SuppressWarnings("deprecation")
	private void send(HainaBean bean) {
		HttpParams params = new HttpParams();
		params.put("appId", bean.getAppid());
		params.put("data", bean.getContent());
		params.put("r", "1");
		// Signs with the current config key, not the one used at add time; a missing "track_key"
		// signs with "".
		String sign = getUpSign(params, GameConfigObject.getInstance().get("track_key").toString());
		// 添加最后一个参数
		params.put("c", sign);
		OkHttpClient client = new OkHttpClient();
		// 创建表单请求体
		FormBody formBody = new FormBody.Builder()
		        .add("appId", bean.getAppid())
		        .add("data", bean.getContent())
		        .add("r", "1")
		        .add("c", sign)
		        .build();
		// 创建Request
		final Request request = new Request.Builder().url(bean.getUrl()).addHeader("User-Agent", UserAgent).post(formBody).addHeader("MODEL", Build.MODEL).build();
		// 得到Call对象
		Call call = client.newCall(request);
		sending = true;
		call.enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				// 失败
				System.out.println(e.getMessage());
				BTLog.d(TAG, "移除(内存):" + vector.size());
				vector.clear();
				sending = false;
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					// 返回
					BTLog.d(TAG, response.body().string());

					// Deletes by id every row that was sent, once the host took them; on an HTTP
					// error they stay for the next pass.
					for (int i = 0; response.isSuccessful() && i < vector.size(); i++) {
						HainaBean bean = vector.get(i);
						dbCipherManager.deleteData(String.valueOf(bean.getId()));
					}
					vector.clear();
				} finally {
					sending = false;
				}
			}

		});
		

	}

	/**
	 * Sign is MD5 of key-sorted "k=v" pairs joined with no separator, then the key appended, e.g.
	 * appId=g data=[..] r=1 gives "appId=gdata=[..]r=1" + key.
	 */
	private String getUpSign(HttpParams params, String key) {
		String sign = "";
		List<Map.Entry<String, String>> entryList = new LinkedList<Map.Entry<String, String>>(params.entrySet());

		Collections.sort(entryList, new Comparator<Map.Entry<String, String>>() {

			@Override
			public int compare(Map.Entry<String, String> ele1, Map.Entry<String, String> ele2) {
				return ele1.getKey().compareTo(ele2.getKey());

			}
		});
		for (int i = 0; i < entryList.size(); ++i) {
			sign += entryList.get(i).getKey() + "=" + entryList.get(i).getValue();
		}
		LogUnitils.printLog("sign:\n" + sign);
		sign += key;
		return PlatformUtil.getMD5(sign);
	}

}
