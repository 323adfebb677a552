/*
 * Plays a video described by a JSON object in a full-screen overlay placed on the root view from
 * getRootView, with a MediaPlayer drawing into a TextureView. playVideo reads the path, scaling
 * mode and optional icon, sets the data source from an absolute file or an asset, and builds the
 * overlay. Once the texture surface exists, the player is attached, its listeners are registered,
 * and it prepares asynchronously; onPrepared starts playback and onVideoSizeChanged applies the
 * scaling matrix. Completion, errors and icon clicks all go to endPlay, which removes the overlay,
 * releases the player and reports PLAY_FINISH or PLAY_ERROR to the callback.
 */
package com.platform.unitils;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.platform.main.sdk.video.PlayVideoActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import newsdk.base.LogUnitils;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayer extends FunctionBase {
	public static final int MODE_CENTER_CROP = 1; 
	public static final int MODE_CENTER_INSIDE = 2; 
	public static final int MODE_FITXY = 3;
	/**
	 * Flags passed to IPlayCallBack.endPlay: 0 when playback finished or the icon was clicked, -1
	 * on any failure.
	 */
	public static final int PLAY_FINISH = 0;
	public static final int PLAY_ERROR = -1;
	private static final String TAG = VideoPlayer.class.getSimpleName();
	private FrameLayout rootView = null;
	private RelativeLayout playLayout;
	private TextureView mPlayView;
	private MediaPlayer mediaPlayer;
	private IPlayCallBack callback;
	private Surface mSurface = null;
	/**
	 * Display size in pixels, captured at the start of each playVideo call and used by both matrix
	 * methods as the view size.
	 */
	private int mScreenWidth;
	private int mScreenHeight;
	private static VideoPlayer _instance;
	/**
	 * Persists on the shared instance, so if a later call gives neither "fit" nor a known "mode",
	 * the previous call's mode stays in effect.
	 */
	public int mVideoMode = MODE_FITXY;

	/**
	 * Lazily creates a single instance bound to the first activity passed in; later calls return
	 * that instance and ignore their argument.
	 */
	public static VideoPlayer getInstacne(Activity activity) {
		if (_instance == null) {
			_instance = new VideoPlayer(activity);
		}
		return _instance;
	}

	public interface IPlayCallBack {
		void endPlay(int flag);
	}

	public VideoPlayer(Activity activity) {
		super(activity);
	}

	public void playVideo(JSONObject json, IPlayCallBack callback) {
		LogUnitils.printLog(TAG + "playVideo json=" + json);
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
		rootView = getRootView();
		this.callback = callback;
		if (rootView != null && json != null) {
			String path = json.optString("path");
			String fit = json.optString("fit");
			// "fit":"false" selects center-inside, but a recognised "mode" value checked next
			// overrides it.
			if("false".equals(fit)){
				mVideoMode = MODE_CENTER_INSIDE;
			}

			String mode = json.optString("mode");
			if("MODE_CENTER_CROP".equals(mode)){
				mVideoMode = MODE_CENTER_CROP;
			}
			else if("MODE_CENTER_INSIDE".equals(mode)){
				mVideoMode = MODE_CENTER_INSIDE;
			}
			else if("MODE_FITXY".equals(mode)){
				mVideoMode = MODE_FITXY;
			}

			if (isNullOrEmpty(path)) {
				LogUnitils.printLog(TAG + "playVideo path is null");
				endPlay(PLAY_ERROR);
			} else {
				// Turns "assets/x.mp4" into "x.mp4", the asset-relative form that openFd and open
				// expect; paths starting with "/" are read from the file system instead.
				if (path.startsWith("assets/")) {
					path = path.replace("assets/", "");
				}
				// A player left from an earlier call is released and its overlay removed before
				// the new one is built.
				if (mediaPlayer != null) {
					mediaPlayer.release();
					rootView.removeView(playLayout);
				}
				mediaPlayer = new MediaPlayer();
				mediaPlayer.reset();
				try {
					if (path.startsWith("/")) {
						mediaPlayer.setDataSource(path);
					} else {
						AssetFileDescriptor afd = activity.getAssets().openFd(path);
						mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						// The player has taken the descriptor range by now, so the descriptor can
						// be closed once setDataSource returns.
						afd.close();
					}

				} catch (Exception e) {
					e.printStackTrace();
					LogUnitils.printLog(TAG + "playVideo setDataSource e=" + e.toString());
					// Ends before any view has been added, so a bad source leaves nothing on
					// screen.
					endPlay(PLAY_ERROR);
					return;
				}
				playLayout = new RelativeLayout(activity);
				FrameLayout.LayoutParams framelayout_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
				rootView.addView(playLayout, framelayout_params);
				// TextureView exists from API 14 onward.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					mPlayView = new TextureView(activity);
					// Consuming every touch keeps taps from reaching views beneath the overlay.
					mPlayView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return true;
						}
					});
					android.widget.RelativeLayout.LayoutParams framelayout_params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
					playLayout.addView(mPlayView, framelayout_params2);
					playLayout.setBackgroundColor(Color.BLACK);
					// Playback setup waits for the texture, because the player needs a Surface
					// before prepareAsync; listeners are registered first so onPrepared cannot be
					// missed.
					mPlayView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
						@Override
						public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
							System.out.println("onSurfaceTextureAvailable");
							mSurface = new Surface(surface);
							mediaPlayer.setSurface(mSurface);
							playSetListener();
							mediaPlayer.prepareAsync();
						}

						@Override
						public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
							System.out.println("onSurfaceTextureSizeChanged");
						}

						@Override
						public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
							System.out.println("onSurfaceTextureDestroyed");
							// Releases the Surface wrapper created in onSurfaceTextureAvailable.
							if (mSurface != null) {
								mSurface.release();
								mSurface = null;
							}
							return false;
						}

						@Override
						public void onSurfaceTextureUpdated(SurfaceTexture surface) {
							System.out.println("onSurfaceTextureUpdated");
						}
					});
					mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int whatError, int extra) {
							LogUnitils.printLog(TAG + "onError whatError=" + whatError + " extra=" + extra);
							endPlay(PLAY_ERROR);
							// Returning true marks the error as handled, so MediaPlayer does not
							// also call the completion listener and endPlay runs once.
							return true;
						}
					});
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							LogUnitils.printLog(TAG + "onCompletion");
							endPlay(PLAY_FINISH);
						}
					});

				}

				if (json.has("icon")) {
					String iconPath = null;
					InputStream fin = null;
					int iconX = 0;
					int iconY = 0;
					try {
						iconPath = json.getString("icon");
						if (iconPath.startsWith("assets/")) {
							iconPath = iconPath.replace("assets/", "");
						}
						// optInt yields 0 when a key is missing, placing the icon at the top-left
						// corner. Margins are raw pixels and are not scaled.
						iconX = json.optInt("iconX");
						iconY = json.optInt("iconY");

					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					try {
						if (iconPath.startsWith("/")) {
							fin = new FileInputStream(iconPath);
						} else {
							fin = activity.getAssets().open(iconPath);
						}
						Bitmap bitmap = BitmapFactory.decodeStream(fin);
						ImageView icon = new ImageView(activity);
						icon.setImageBitmap(bitmap);
						// The icon's size is scaled to the screen; for example, a 100x50 bitmap on
						// a 1920x1080 display, with scale 1.6875, becomes 168x84 after truncation.
						android.widget.RelativeLayout.LayoutParams iconParam = new RelativeLayout.LayoutParams((int)(bitmap.getWidth()*getAdaptationScale()), (int)(bitmap.getHeight()*getAdaptationScale()));
						iconParam.leftMargin = iconX;
						iconParam.topMargin = iconY;
						playLayout.addView(icon, iconParam);
						// The icon works as a skip control, ending playback as a normal finish.
						icon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								endPlay(PLAY_FINISH);
							}
						});
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							if (fin != null) {
								fin.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} else {
			LogUnitils.printLog(TAG + "playVideo rootView or json is null");
			endPlay(PLAY_ERROR);
		}
	}

	private void playSetListener() {
		// Both listeners are registered only from API 15; onPrepared is what starts playback.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
					if (mPlayView == null || mPlayView.getSurfaceTexture() == null) {
						endPlay(PLAY_ERROR);
					} else {
						// Matching the buffer to the video size makes the texture's content size
						// the video's size before the transform is computed.
						mPlayView.getSurfaceTexture().setDefaultBufferSize(width, height);
						updateTextureViewSize(width, height, mVideoMode);
					}
				}
			});
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					if (mPlayView == null || mPlayView.getSurfaceTexture() == null) {
						endPlay(PLAY_ERROR);
					} else {
						mPlayView.getSurfaceTexture().setDefaultBufferSize(mp.getVideoWidth(), mp.getVideoHeight());
						mp.start();
					}
				}
			});
		}
	}


	/**
	 * Returns the smaller of the two ratios to a 1136x640 reference screen, so scaled content fits
	 * both dimensions. On 1920x1080, 1920/1136 ≈ 1.690 and 1080/640 = 1.6875, giving 1.6875.
	 */
	public float getAdaptationScale(){
		float defaultWidth = 1136.0f;
		float defaultHeight = 640.0f;

		float width = activity.getWindowManager().getDefaultDisplay().getWidth();
		float height = activity.getWindowManager().getDefaultDisplay().getHeight();

		float scalWidth =  width / defaultWidth;
		float scalHeight = height /defaultHeight;

		if(scalWidth < scalHeight){
			return scalWidth;
		}
		else{
			return scalHeight;
		}

	}

	/**
	 * Nulling rootView and mediaPlayer makes a repeated call skip the cleanup; both are cleared
	 * before the callback, so a callback that calls playVideo again starts with no player.
	 */
	private void endPlay(int flag) {
		if (rootView != null) {
			rootView.removeView(playLayout);
			rootView = null;
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		callback.endPlay(flag);
	}

	/**
	 * MODE_FITXY matches neither branch, so no matrix is set and the texture stays stretched to
	 * fill the view.
	 */
	public void updateTextureViewSize(int videoWidth, int videoHeight , int mode) {
		if(mode == MODE_CENTER_INSIDE){
			updateTextureViewSizeCenter(videoWidth,videoHeight);
		}
		else if(mode == MODE_CENTER_CROP){
			updateTextureViewSizeCenterCrop(videoWidth,videoHeight);
		}

	}


	/**
	 * The pre steps map the full-view content back to native video size, centered on screen, then
	 * scale it about the center by the larger ratio so the screen is covered. A 640x640 video on
	 * 1920x1080 gives sx=3, sy=1.6875 and is scaled 3x to 1920x1920, overflowing vertically.
	 */
	private void updateTextureViewSizeCenterCrop(int videoWidth, int videoHeight) {

		float sx = (float) mScreenWidth / (float) videoWidth;
		float sy = (float) mScreenHeight / (float) videoHeight;

		Matrix matrix = new Matrix();
		// Integer division here drops a half pixel when the size difference is odd.
		matrix.preTranslate((mScreenWidth - videoWidth) / 2, (mScreenHeight - videoHeight) / 2);
		matrix.preScale(videoWidth / (float) mScreenWidth, videoHeight / (float) mScreenHeight);

		float scal = Math.max(sx,sy);

		matrix.postScale(scal, scal, mScreenWidth / 2, mScreenHeight / 2);

		mPlayView.setTransform(matrix);
		mPlayView.postInvalidate();
	}

	/**
	 * Same mapping as center-crop but scales by the smaller ratio, so the whole video fits. The
	 * same 640x640 video scales by 1.6875 to 1080x1080 with black bars left and right.
	 */
	private void updateTextureViewSizeCenter(int videoWidth, int videoHeight) {

		float sx = (float) mScreenWidth / (float) videoWidth;
		float sy = (float) mScreenHeight / (float) videoHeight;

		Matrix matrix = new Matrix();
		matrix.preTranslate((mScreenWidth - videoWidth) / 2, (mScreenHeight - videoHeight) / 2);
		matrix.preScale(videoWidth / (float) mScreenWidth, videoHeight / (float) mScreenHeight);

		if (sx >= sy) {
			matrix.postScale(sy, sy, mScreenWidth / 2, mScreenHeight / 2);
		}
		else {
			matrix.postScale(sx, sx, mScreenWidth / 2, mScreenHeight / 2);
		}
		mPlayView.setTransform(matrix);
		mPlayView.postInvalidate();
	}

	/**
	 * Class.equals matches only the exact class, so a subclass of PlayVideoActivity returns false.
	 */
	public boolean isPlayVideoActivity(){
		return activity.getClass().equals(PlayVideoActivity.class)?true:false;
	}


}
