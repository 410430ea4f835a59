/*
 * Shows a draggable floating button in a borderless, non-focusable dialog window laid over the
 * host activity. Dragging moves the window, and releasing snaps it to the nearer screen side.
 * Releasing also restarts a timer whose ticks reach the UI thread through the handler: they fade
 * the button, then slide it toward the edge. After that slide, the first tap brings the button
 * back into view, and a second tap without dragging opens ContainerActivity with function code 6
 * and the access token. Creation also starts a phone check on the server, which may swap the
 * button image.
 */
package com.nordevik.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.nordevik.interfaces.HYGameWebResult;
import com.nordevik.tools.HYGameWebApi;
import com.nordevik.views.activitys.ContainerActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class HYGameFloatDialog extends Dialog {
	private Activity activity;
	private View view;
	private WindowManager.LayoutParams params;
	private ImageView floatButton;

	private int secondTouchOnFloatView = 0; // 记录第二次点击控制悬浮按钮的大小长度变换，超时便还原长度
	private Point windowSize = new Point();
	private Timer timer;
	/**
	 * Countdown for the fade; startTimer resets it to 20, so the initial 8 is never used by the
	 * handler.
	 */
	private int timeCount = 8;
	private String accessToken = "";
	/**
	 * Chooses the starting side in onCreate: 1 places the window at the left edge, any other value
	 * at the right.
	 */
	private int jh_x;
	/**
	 * Fraction of the display height used as the starting y, e.g. 0.3 on a 1920-pixel-high display
	 * gives params.y = 576.
	 */
	private float jh_y;

	/**
	 * Distance between the window's y parameter and the view's actual y on screen, measured on
	 * ACTION_DOWN and subtracted while dragging so the button stays under the finger.
	 */
	private int Y_PianYi = 0;
	private float initialTouchX, initialTouchY;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
			case 0: {
				// The null check drops ticks still queued after a touch or startTimer cancelled
				// the timer.
				if (timeCount > 0 && timer != null) {
					timeCount = timeCount - 1;
					// Fades 7 alpha units per tick: the first tick (timeCount 19) gives 200 - 1*7
					// = 193, and the last (timeCount 1) gives 200 - 19*7 = 67.
					floatButton.getBackground().setAlpha(
							200 - (20 - timeCount) * 7);
					// Reached on the 19th tick, 1500 + 18*50 = 2400 ms after startTimer, when the
					// button is slid toward its side and the timer stops.
					if (timeCount == 1) {

						if (params.x <= windowSize.x / 2) {
							AnimationSet animationSet = new AnimationSet(true);
							TranslateAnimation ta = new TranslateAnimation(0, -40, 0,
									0);

							animationSet.setDuration(500);
							animationSet.addAnimation(ta);
							// fillAfter keeps the view at the shifted position; the ACTION_DOWN
							// animation later starts from the same offset and returns it to 0.
							animationSet.setFillAfter(true);
							view.startAnimation(animationSet);
						} else if (params.x > windowSize.x / 2) {
							Log.d("kxd", "params.x 右" + view.getWidth());
							AnimationSet animationSet = new AnimationSet(true);
							TranslateAnimation ta = new TranslateAnimation(0,
									(view.getWidth() - 30), 0, 0);

							animationSet.setDuration(500);
							animationSet.addAnimation(ta);
							animationSet.setFillAfter(true);
							view.startAnimation(animationSet);
						}
						// Resetting the tap counter makes the next ACTION_DOWN count as a first
						// touch, which slides the button back instead of opening the activity.
						secondTouchOnFloatView = 0;
						timer.cancel();
						timer = null;
					}
				}
			}
				break;
			}

		}
	};

	public HYGameFloatDialog(Activity activity, int x, float y) {

		super(
				activity,
				activity.getResources().getIdentifier("HYGame_Dialog", "style",
						activity.getPackageName()));
		this.activity = activity;
		this.jh_x = x;
		this.jh_y = y;
	}

	/**
	 * Replaces any running timer, so at most one countdown ticks at a time; the first tick comes
	 * after 1.5 s, then every 50 ms.
	 */
	private void startTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		timer = new Timer();
		timeCount = 20;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.arg1 = 0;
				handler.sendMessage(message);
			}
		}, 1500, 50);
	}

	/**
	 * onCreate runs the phone check with this token, so set it before the dialog is first shown.
	 */
	public void setAccessToken(String aToken) {
		accessToken = aToken;
	}

	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int uiOption = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
		getWindow().getDecorView().setSystemUiVisibility(uiOption);

		view = LayoutInflater.from(activity).inflate(
				activity.getResources().getIdentifier("nordevik_float_dialog",
						"layout", activity.getPackageName()), null);
		setContentView(view);
		floatButton = ((ImageView) findViewById(activity.getResources()
				.getIdentifier("nordevik_floatButton", "id",
						activity.getPackageName())));

		// The empty listener makes the button clickable, so its own touch handling keeps receiving
		// MOVE and UP events even though onTouch returns false for DOWN and MOVE.
		floatButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});

		floatButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch stops the fade and restores full visibility; ACTION_UP then starts a
				// fresh countdown.
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				floatButton.getBackground().setAlpha(200);

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					secondTouchOnFloatView = secondTouchOnFloatView + 1;
					// Only the first touch since the last collapse plays the slide-back animation,
					// using the same side test and offsets as the collapse.
					if (secondTouchOnFloatView < 2) {
						if (params.x <= windowSize.x / 2) {
							AnimationSet animationSet = new AnimationSet(true);
							TranslateAnimation ta = new TranslateAnimation(-40, 0,
									0, 0);

							animationSet.setDuration(100);
							animationSet.addAnimation(ta);
							animationSet.setFillAfter(true);
							view.startAnimation(animationSet);

						} else {
							AnimationSet animationSet = new AnimationSet(true);
							TranslateAnimation ta = new TranslateAnimation(
									(view.getWidth() - 30), 0, 0, 0);

							animationSet.setDuration(100);
							animationSet.addAnimation(ta);
							animationSet.setFillAfter(true);
							view.startAnimation(animationSet);
						}
					}

					int[] xy = new int[2];
					view.getLocationOnScreen(xy);
					initialTouchX = event.getRawX();
					initialTouchY = event.getRawY();

					Y_PianYi = Math.abs(params.y - xy[1]);

					break;
				}
				case MotionEvent.ACTION_UP: {

					// Snaps to whichever half the window is in, e.g. x = 500 on a 1080-wide
					// display is within 540, so it goes to x = 0.
					if (params.x <= windowSize.x / 2) {
						params.x = 0;
						Window window = getWindow();
						window.setAttributes(params);
					} else {
						params.x = windowSize.x;
						Window window = getWindow();
						window.setAttributes(params);
					}

					timeCount = 20;
					startTimer();
					float Xdiff = event.getRawX() - initialTouchX;
					float Ydiff = event.getRawY() - initialTouchY;
					// A release within 10 pixels of the press on both axes counts as a tap; only a
					// tap with a counter of 2 or more, meaning the button was already expanded,
					// opens the function screen.
					if (Math.abs(Xdiff) < 10 && Math.abs(Ydiff) < 10) {
						Log.i("kxd", "button no移动");
						if (secondTouchOnFloatView >= 2) {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putInt("FUNCTION_CODE", 6);
						bundle.putString("HYGame_AccessToken",
								accessToken);
						intent.putExtras(bundle);
						intent.setClass(activity, ContainerActivity.class);
						activity.startActivity(intent);
						// 设置Activity切换没有过渡动画
						activity.overridePendingTransition(0, 0);
						}
						return true;
					} else {
						Log.i("kxd", "button已移动");
						return true;
					}

				}
				case MotionEvent.ACTION_MOVE:

					// Centers the window on the raw finger position; params.x/y are offsets from
					// the top-left because gravity is TOP|LEFT.
					params.x = ((int) event.getRawX() - view.getWidth() / 2);
					params.y = ((int) event.getRawY() - view.getHeight() / 2 - Y_PianYi);
					Window window = getWindow();
					window.setAttributes(params);
					break;
				default:
					break;

				}
				return false;
			}
		});
		setCancelable(false);

		Window window = getWindow();
		params = window.getAttributes();
		params.format = PixelFormat.RGBA_8888;
		// NOT_TOUCH_MODAL and NOT_FOCUSABLE let touches outside the button and key input go to the
		// activity behind.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		params.gravity = Gravity.TOP | Gravity.LEFT;

		Display display = window.getWindowManager().getDefaultDisplay();

		windowSize.x = display.getWidth();
		windowSize.y = display.getHeight();
		Log.d("kxd", "windowSize.x = " + windowSize.x);
		Log.d("kxd", "windowSize.y = " + windowSize.y);

		if (jh_x == 1) {
			params.x = 0;
		} else {
			params.x = windowSize.x;
		}
		params.y = (int) (windowSize.y * jh_y);
		window.setAttributes(params);

		startTimer();
		startCheckPhone();

	}

	/**
	 * Neither an "error" nor an "ok" key in the reply switches the button to the nobind image on
	 * the UI thread; unparseable replies are only logged.
	 */
	private void startCheckPhone() {
		HYGameWebApi.getInstance().nordevikCheckPhone(accessToken,
				new HYGameWebResult() {
					public void result(String res) {
						try {
							JSONObject job = new JSONObject(res);
							if (!(job.has("error") || job.has("ok"))) {
								activity.runOnUiThread(new Runnable() {
									public void run() {
										floatButton
												.setImageResource(activity
														.getResources()
														.getIdentifier(
																"nordevik_float_nobind",
																"drawable",
																activity.getPackageName()));
									}
								});
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
}
