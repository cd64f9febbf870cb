/*
 * Shows a full-screen launch screen and then opens MDMainActivity. The screen image is chosen from
 * a stored splash configuration. Control runs from onCreate through an optional privacy-consent
 * dialog (initDiolog) to inspectPermission and setPermiss. The permission outcome goes to
 * permissionListener, which calls loadAppFile. From there CacheCleanTask clears the cache and
 * calls checkApkWidgetUpdate, which either unpacks the widget in UpdateCheckTask or calls skip at
 * once. State is shared through static fields here (splashMap, isSkip, handler) and through
 * MDConstants (splashDrawable, splashEntities, apiPermissSet). A local "com.pelronor.splashfinish"
 * broadcast closes the screen from outside.
 */
package com.pelronor.hybird.md.engine.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.ForwardToSettingsCallback;
import com.permissionx.guolindev.callback.RequestCallback;
import com.permissionx.guolindev.request.ForwardScope;
import com.pelronor.ActivityMonitor;
import com.pelronor.AlertDialogBuilder;
import com.pelronor.ConfigStore;
import com.pelronor.DialogUtil;
import com.pelronor.ExitState;
import com.pelronor.FileUtil;
import com.pelronor.PrefsStore;
import com.pelronor.RequestDelegate;
import com.pelronor.RequestManager;
import com.pelronor.UIAlertDialog;
import com.pelronor.ZipUtil;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.entity.SplashEntity;
import com.pelronor.hybird.md.engine.entity.UIAlertParam;
import com.pelronor.hybird.md.engine.util.MDBuildConfigUtil;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDNativeUtils;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.util.MDSharedPreference;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.MDUpdateUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends FragmentActivity{

	private static final int permissionRequestWaht = 1;
	public static final String SPLASH = "splash";
	private PermissionUtils.OnPermissionListener permissionListener;
	/**
	 * Groups the splash entries whose image file exists and whose time window contains the current
	 * moment, keyed by level. onCreate resets it to an empty map before getSplash fills it.
	 */
	private static Map<Integer, java.util.List<SplashEntity>> splashMap;
	/**
	 * Becomes true once skip has started the main screen. It is static, so the value outlives this
	 * activity instance.
	 */
	private static AtomicBoolean isSkip = new AtomicBoolean(false);
	/**
	 * Replaced by an ActivityHandler in onCreate and set to null in onDestroy; both writes go to
	 * this shared static field.
	 */
	static Handler handler = new Handler();
	Dialog permissDialog;

	/**
	 * Registered in onCreate and unregistered in onDestroy. When another component sends the
	 * finish action, the activity closes with the no-animation transition instead of the default
	 * one.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.pelronor.splashfinish")) {
				SplashActivity.this.finish();
				int resId = MDResourcesUtil.getResAnimID("loading_no_anim");
				SplashActivity.this.overridePendingTransition(resId, resId);
			}
		}
	};
	public static String splashKey = "SPLASHKEY";

	/**
	 * Reads the JSON array saved under splashKey and publishes every parsed entry to
	 * MDConstants.splashEntities. It picks one downloaded, currently valid image from the highest
	 * level, choosing at random within that level, and decodes it. Returns null when nothing is
	 * stored, no entry qualifies, or the JSON cannot be parsed.
	 */
	private Drawable getSplash() {

		// Milliseconds. The entry times are in seconds and are scaled by 1000 below. For example,
		// start_time 100 and end_time 200 make the window 100000..200000 ms, both ends included.
		long now = System.currentTimeMillis();
		MDSharedPreference sp = new MDSharedPreference(this);
		String jsonString = MDSharedPreference.getData(this, splashKey);
		if (MDTextUtil.isEmpty(jsonString)) {
			return null;
		}
		try {
			JSONArray jsonArray = new JSONArray(jsonString);

			File path = MDFileUtil.getSplashPath(this);
			Set<Integer> levlSet = new HashSet<Integer>();
			Random rand = new Random();

			List<SplashEntity> currSplashList = new ArrayList<SplashEntity>();
			// Null array elements are skipped. Entries without an image MD5 still go into
			// currSplashList but can never be shown.
			for (int i = 0; i < jsonArray.length(); i++) {
				List<SplashEntity> temList = new ArrayList<SplashEntity>();
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				if (jsonObject == null) {
					continue;
				}
				SplashEntity splash = MDJsonUtil.fromJson(jsonObject.toString(), SplashEntity.class);
				currSplashList.add(splash);
				if (MDTextUtil.isEmpty(splash.getImage_md5())) {
					continue;
				}
				String suffix = ".png";
				if (!MDTextUtil.isEmpty(splash.getImage_url())) {
					// The file extension comes from the text after the last dot in the URL's last
					// path segment, so "x/y/a.jpg" gives ".jpg". The local file is named by the image
					// MD5 plus this extension, for example "abc.jpg".
					String name = splash.getImage_url().substring(splash.getImage_url().lastIndexOf("/") + 1);
					suffix = name.contains(".") ? name.substring(name.lastIndexOf(".")) : "";
					if (MDTextUtil.isEmpty(suffix)) {
						suffix = ".png";
					}
				}

				// The file is looked up by MD5 plus extension inside the splash directory. Only
				// its existence is checked, not its content.
				File splashFile = new File(path, splash.getImage_md5() + suffix);
				splash.setDownloadStatus(0);// 未下载
				if (splashFile.exists()) {
					splash.setDownloadStatus(1);// 已下载
					// The 1000L literal makes the multiplication run in long, so second values
					// near the int limit do not overflow.
					if (now >= splash.start_time * 1000L && now <= splash.end_time * 1000L) {
						if (splashMap != null) {
							// The existing list for this level is copied and the new entry
							// appended, then put back. Entries of the same level therefore build
							// up in array order.
							if (splashMap.size() > 0 && splashMap.containsKey(splash.level)) {
								temList.addAll(splashMap.get(splash.level));
							}
						} else {
							// Reached only when the map is null, i.e. when getSplash runs before
							// onCreate has created it.
							splashMap = new HashMap<Integer, List<SplashEntity>>();
						}
						temList.add(splash);
						splashMap.put(splash.level, temList);
						levlSet.add(splash.level);
					}

				}
			}
			// Holds the whole parsed list, including expired and not yet downloaded entries, each
			// with its download status set.
			MDConstants.splashEntities = currSplashList;

			// The levels come back in descending order, so levels[0] is the highest one. For
			// example, levels {1,3,2} become [3,2,1].
			Integer[] levels = bubbleSort(new ArrayList<Integer>(levlSet));

			if (levels != null && levels.length > 0) {

				int randIndex = 0;
				List<SplashEntity> rList = splashMap.get(levels[0]);
				// nextInt(size) yields 0..size-1. With one candidate the index stays 0.
				if (rList != null && rList.size() > 1) {
					randIndex = rand.nextInt(rList.size());
				}

				// Uses the same extension rule as the loop, so the path matches the file whose
				// existence was checked there.
				String suffix = ".png";
				if (!MDTextUtil.isEmpty(rList.get(randIndex).getImage_url())) {
					String name = rList.get(randIndex).getImage_url()
							.substring(rList.get(randIndex).getImage_url().lastIndexOf("/") + 1);
					suffix = name.contains(".") ? name.substring(name.lastIndexOf(".")) : "";
					if (MDTextUtil.isEmpty(suffix)) {
						suffix = ".png";
					}
				}
				File splashFile = new File(path, rList.get(randIndex).getImage_md5() + suffix);
				Drawable drawable = fileToDrawable(splashFile.getAbsolutePath());
				if (drawable != null) {
					// Cached so the next onCreate can reuse the drawable and skip parsing the JSON
					// again.
					MDConstants.splashDrawable = drawable;
				}

				return drawable;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Despite the name, sorts into descending order: a pair is swapped when the left value is
	 * smaller. Each pass moves the smallest remaining value to the end. Example [1,3,2]: the first
	 * pass gives [3,1,2] and then [3,2,1]. An empty list gives an empty array.
	 */
	public static Integer[] bubbleSort(List<Integer> array) {
        Integer[] arr = array.toArray(new Integer[array.size()]);
        int length = arr.length;
        for (int i = 0; i < length - 1; i++){
        	for (int j = 0; j < length - 1 - i; j++) {
                if (arr[j] < arr[j+1]){
                    int temp = arr[j] ;
                    arr[j] = arr[j+1];
                    arr[j+1] =  temp;
                }
        	}
        }
        return arr;
    }


	public Drawable fileToDrawable(String path) {

		// BitmapFactory.decodeFile returns null for a missing or undecodable file. The
		// BitmapDrawable wrapper is created in either case.
		Bitmap bm = BitmapFactory.decodeFile(path);
		return new BitmapDrawable(bm);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installs a new RequestDelegate into RequestManager's static field on every creation of
		// this screen.
		RequestManager.delegate = new RequestDelegate();
		int resStyleID = MDResourcesUtil.getResStyleID("splashTheme");
		// The theme is applied before setContentView so that the window and content pick it up.
		this.setTheme(resStyleID);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		LinearLayout linearLayout = new LinearLayout(getApplicationContext());
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// Reset on each launch so that entries from an earlier launch do not stay in the per-level
		// lists.
		splashMap = new HashMap<Integer, List<SplashEntity>>();
		Drawable drawable = MDConstants.splashDrawable;
		if (drawable == null) {
			drawable = getSplash();
		}

		if (MDResourcesUtil.getResDrawableID(SPLASH) > 0) {
			linearLayout.setBackgroundResource(MDResourcesUtil.getResDrawableID(SPLASH));
		} else {
			linearLayout.setBackgroundResource(MDResourcesUtil.getResDrawableID(SPLASH));
		}

		// A chosen splash image replaces the packaged "splash" background resource.
		if (drawable != null) {
			linearLayout.setBackground(drawable);
		}
		setContentView(linearLayout);
		handler = new ActivityHandler(this);
		// Both outcomes continue to loadAppFile, so startup goes on whether the permissions were
		// granted or not.
		permissionListener = new PermissionUtils.OnPermissionListener() {

			@Override
			public void onPermissionGranted() {
				ExitState.record("", 1, "onPermissionGranted", 0);
				loadAppFile();
			}

			@Override
			public void onPermissionDenied(String[] deniedPermission) {
				StringBuilder sb = new StringBuilder();
				for (String s : deniedPermission) {
					sb.append(s);
				}
				loadAppFile();
			}

		};
		// Registered on the application context's LocalBroadcastManager. onDestroy must unregister
		// it on the same instance.
		LocalBroadcastManager
				.getInstance(
						getApplicationContext())
				.registerReceiver(
						broadcastReceiver,
						new IntentFilter(
								"com.pelronor.splashfinish"));
		// PRIVACY_CONTENT is expected to be Base64 text. Once the user has agreed,
		// notFirstPermission is true and the consent dialog is skipped. Any exception here, such
		// as a failed cast, falls back to checking permissions directly.
		String permissionTip = (String) MDBuildConfigUtil.getBuildConfigValue(this, "PRIVACY_CONTENT");
		try {
			if (new ConfigStore(this).getBoolean("notFirstPermission",false)) {
				inspectPermission();
			} else if (!MDTextUtil.isEmpty(permissionTip)) {
				initDiolog(permissionTip);
			} else {
				inspectPermission();
			}
		} catch (Exception e) {
			inspectPermission();
		}
	}

	/**
	 * Returns true when the array contains at least one of the four listed permissions.
	 */
	private boolean hasMustPermiss(String[] permissions) {
		Set<String> perSet = new HashSet<String>();
		for (String p : permissions) {
			perSet.add(p);
		}
		String[] ms = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, 
			Manifest.permission.READ_PHONE_STATE, 
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.GET_TASKS  
		};
		for (String s : ms) {
			if (perSet.contains(s)) {
				return true;
			}
		}
		return false;
	}



	/**
	 * The dialog is built once and then reused, and it cannot be cancelled. Index 1 runs
	 * loadAppFile, any other index runs inspectPermission again, and the dialog is dismissed after
	 * either choice.
	 */
	private void showPermissionDialog() {
		if (permissDialog == null) {
			UIAlertParam alertParam = new UIAlertParam();
			alertParam.title = "权限申请";
			alertParam.cancelAble = false;
			alertParam.msg = "电话权限、存储权限为必备权限，请全部开通才能正常使用APP";
			alertParam.buttons = new ArrayList<>();
			alertParam.buttons.add("取消");
			alertParam.buttons.add("申请");
			permissDialog = new UIAlertDialog(alertParam,
					SplashActivity.this, new DialogUtil.OnItemClickListener() {
				@Override
				public void onItemClick(int index) {
					if (index == 1) {
						loadAppFile();

					} else {
						inspectPermission();
					}
					permissDialog.dismiss();
				}
			}).create();
		}
		if (!permissDialog.isShowing()) {
			permissDialog.show();
		}

	}


	public void initDiolog(String permissionTip) {
		// The tip arrives Base64-encoded and is decoded with the platform default charset before
		// it is shown.
		permissionTip = new String(Base64.decode(permissionTip.getBytes(), Base64.DEFAULT));
		final AlertDialogBuilder dialogBuilder =
				new AlertDialogBuilder(SplashActivity.this);
		// The consent dialog is closed only through its buttons, never by the back key or an
		// outside tap.
		dialogBuilder.setBackCancelable(false).setOutsideCancelable(false).setConfirmText("同意").setCancelText("不同意").setMessage(permissionTip);
		dialogBuilder.setOnActionListener(new AlertDialogBuilder.OnActionListener() {

			@Override
			public void onConfirm() {
				// Storing this flag makes later launches go straight to inspectPermission in
				// onCreate.
				new ConfigStore(SplashActivity.this).putBoolean("notFirstPermission",true);
				dialogBuilder.dismiss();
				inspectPermission();
			}

			@Override
			public void onCancel() {
				// A second dialog opens over the consent dialog. "Exit" closes both dialogs and
				// finishes the activity; "Back" closes only itself, so the user can choose again.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SplashActivity.this);
				builder.setMessage(getString(MDResourcesUtil.getResStringID("permission_refuse")));
				builder.setCancelable(false);
				builder.setNegativeButton("退出",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								dialogBuilder.dismiss();
								SplashActivity.this.finish();
							}
						});
				builder.setPositiveButton("返回",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}

			@Override
			public void onClose() {
				dialogBuilder.dismiss();

			}

		}).show();
	}

	/**
	 * If build config autoCheckPermiss is false, goes straight to loadAppFile. Below Android M
	 * runtime permissions do not exist, so it also loads directly. Otherwise it asks
	 * PermissionUtils which permissions still need requesting. When the launching intent carries
	 * isTem true, neither the request nor loadAppFile runs from here.
	 */
	private void inspectPermission() {

		try {
			// A null or non-Boolean value throws, is logged, and execution falls through to the
			// checks below.
			if (!(Boolean) MDBuildConfigUtil.getBuildConfigValue(
					this, "autoCheckPermiss")){
				loadAppFile();
				return ;
			}
		} catch (Exception e) {
			MDModlueUtil.log("inspectPermission----" + e.getLocalizedMessage());
		}

		/**
		 * 检测手机是模拟器环境
		 */
		MDApplication.getInstance().checkIsRunningInEmulator();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			loadAppFile();
			return;
		} else {
			String permissions[] = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.READ_PHONE_STATE, 
					Manifest.permission.GET_TASKS  }; 
			if (permissions != null) {
				List<String> perList = new ArrayList<String>();
				for (String one : permissions) {
					perList.add(one);
				}
				permissions = new String[perList.size()];
				perList.toArray(permissions);
			}
			// isTem 为 true 时不走权限申请
			if (getIntent() == null || getIntent().getExtras() == null
					|| !getIntent().getExtras().getBoolean("isTem", false)) {
				//开始权限申请
				PermissionUtils.setPermiss(SplashActivity.this, permissions,
						permissionListener, new PermissionUtils.PermissCheckCallback() {
							// Forwards the still-needed permissions to setPermiss with filtering
							// on, so previously denied ones are not asked for again.
							@Override
							public void onSuccess(String[] needRquestPermissions) {
								setPermiss(true, true, needRquestPermissions, permissionListener);
							}

							@Override
							public void onFail() {
								loadAppFile();
							}

							@Override
							public void noNeedPermis() {
								loadAppFile();

							}
						});
			}

		}

	}


    /**
     *
     * 功能描述：开始权限验证
     *
     * 参数 needInitiative : 是否需要手动调用
     *
     * 参数 needRquestPermissions : 权限验证
     *
     * 参数 filterApi : 是否过滤已禁止申请api权限
     *
     */
    public void setPermiss(boolean needInitiative, boolean filterApi
            , String[] needRquestPermissions
            , final PermissionUtils.OnPermissionListener listener) {
        // With needInitiative false nothing is requested; only a log line is written.
        if (needInitiative) {
            if (filterApi) {
                // Permissions already recorded as denied are dropped, and the remaining ones are
                // packed into the first filteSize slots. If none remain, slot 0 stays null and the
                // listener is told they are denied, without a request.
                String[] tempPermiss = new String[needRquestPermissions.length];
                int filteSize = 0;
                for (String s : needRquestPermissions) {
                    if (!MDConstants.apiPermissSet.contains(s)) {
                        tempPermiss[filteSize] = s;
                        filteSize++;
                    }
                }
                // Example: a request [A, B] with apiPermissSet {A} gives tempPermiss [B, null] and
                // filteSize 1, so only [B] is requested. With {A, B} slot 0 stays null, and the
                // listener receives the full original array as denied.
                if (tempPermiss ==  null || tempPermiss.length < 1 || MDTextUtil.isEmpty(tempPermiss[0])) {
                    MDModlueUtil.log("当前权限被禁止申请：" + Arrays.toString(needRquestPermissions));
                    listener.onPermissionDenied(needRquestPermissions);
                    return;
                }
                needRquestPermissions = new String[filteSize];
                for (int i = 0; i < filteSize; i++) {
                    needRquestPermissions[i] = tempPermiss[i];
                }
            }

            // PermissionX calls onForwardToSettings for permissions that can now be granted only
            // from system settings. That callback shows a dialog leading there.
            com.permissionx.guolindev.PermissionX.init(SplashActivity.this)
                    .permissions(needRquestPermissions)
                    .onForwardToSettings(new ForwardToSettingsCallback() {
                        @Override
                        public void onForwardToSettings(@NonNull ForwardScope scope, @NonNull List<String> deniedList) {
                            scope.showForwardToSettingsDialog(deniedList, "您需要在设置中允许此权限才能使用该功能"
                                    , "设置", "取消");
                        }
                    })
                    .request(new RequestCallback() {
                        @Override
                        public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
                            // On a partial or full denial, the listener is told first. Then each
                            // denied permission is added to apiPermissSet with the current
                            // millisecond time. Both collections are saved as JSON under
                            // "apiPermiss" and "apiPermissTime", and the full sets are rewritten
                            // on every iteration.
                            if (allGranted) {
                                listener.onPermissionGranted();
                            } else {
                                listener.onPermissionDenied(deniedList.toArray(new String[deniedList.size()]));
                                for (int i = 0; i < deniedList.size(); i++) {
                                    MDConstants.apiPermissSet.add(deniedList.get(i));
                                    Date date = new Date();
                                    long times = date.getTime();
                                    MDConstants.apiPermissSetTime.put(deniedList.get(i), times +"");
                                    MDSharedPreference sp = new MDSharedPreference(SplashActivity.this);
                                    String setStr = MDGsonUtil.getInstance().toJson(MDConstants.apiPermissSet);
                                    String setStrTime = MDGsonUtil.getInstance().toJson(MDConstants.apiPermissSetTime);

                                    sp.saveData(SplashActivity.this, "apiPermiss", setStr);
                                    sp.saveData(SplashActivity.this, "apiPermissTime", setStrTime);
                                }
                            }
                        }
                    });
        } else {
            MDModlueUtil.log("无法获取权限，请手动调用requireApiPermiss()方法获取！");
        }

    }


	/**
	 * Starts the cache-clean task, which leads on to the main screen, unless the intent carries
	 * isTem true. An exception while reading extras is only logged, and startup then goes no
	 * further from here.
	 */
	private void loadAppFile() {
		try {
			if (getIntent() == null || getIntent().getExtras() == null
					|| !getIntent().getExtras().getBoolean("isTem", false)) {
				new CacheCleanTask(this).execute();
			}
		} catch (Exception e) {
			MDModlueUtil.log("SplashActivity接收intent字段异常!!!!");
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Passes the system's result to PermissionUtils so that its registered listener receives
		// the outcome.
		PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}

	@Override
	protected void onDestroy() {

		// The receiver is unregistered before its field is cleared, because afterwards there would
		// be no reference left to unregister.
		LocalBroadcastManager.getInstance(getApplicationContext())
				.unregisterReceiver(broadcastReceiver);
		super.onDestroy();
		permissionListener = null;
		broadcastReceiver = null;

		handler = null;
		// Clears PermissionUtils' listener so that it no longer points into this destroyed
		// activity.
		PermissionUtils.setmOnPermissionListener(null);
	}

	/**
	 * Holds the activity weakly. Every message, whatever its what value, triggers
	 * checkApkWidgetUpdate while the activity is still alive.
	 */
	static class ActivityHandler extends Handler {

		private WeakReference<SplashActivity> activityRef;

		public ActivityHandler(SplashActivity activity) {
			activityRef = new WeakReference<SplashActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (activityRef.get() != null) {
				checkApkWidgetUpdate(activityRef.get());
			}
		}
	}

	/**
	 * 
	 * 功能描述：跳转到主界面
	 */
	private static void skip(SplashActivity activity) {

		// Starts the main screen, marks isSkip, replaces the transition with the no-animation
		// resource, and finishes. overridePendingTransition must follow startActivity to affect
		// that transition.
		Intent intent = new Intent(activity, MDMainActivity.class);
		activity.startActivity(intent);
		isSkip.set(true);
		int resId = MDResourcesUtil.getResAnimID("loading_no_anim");
		// 关闭启动动画
		activity.overridePendingTransition(resId, resId);

		activity.finish();
	}

	/**
	 * 
	 * 功能描述：检测widget的更新
	 */
	private static void checkApkWidgetUpdate(SplashActivity activity) {
		// Unpacks the widget only when PATH_REALSE is set and MDUpdateUtil reports that an update
		// is needed. Otherwise it goes straight to the main screen.
		if (MDConstants.PATH_REALSE && MDUpdateUtil.isNeedUpdateWidget(activity)) {

			new UpdateCheckTask(activity).execute();
		} else {
			skip(activity);
		}
	}

	/**
	 * Keeps a strong reference to the activity for the task's lifetime. The unzip runs on a
	 * background thread; on success the app version is saved before skip, and on failure the
	 * activity finishes without opening the main screen.
	 */
	static class UpdateCheckTask extends AsyncTask<Void, Void, Boolean> {

		private SplashActivity activity;

		public UpdateCheckTask(SplashActivity activity) {
			this.activity = activity;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			return ZipUtil.unzipWidget(activity);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// 记录当前应用版本号
				PrefsStore.getInstance(activity).saveAppVersion(
						MDNativeUtils.getAppVersionName(activity));

				activity.skip(activity);
			}
			else {
				activity.finish();
			}
		}

	}

	/**
	 * Clears the application cache directory off the main thread. It then continues to
	 * checkApkWidgetUpdate whatever the result, provided the activity has not been collected.
	 */
	static class CacheCleanTask extends AsyncTask<Void, Void, Boolean> {

		// 弱引用的目的是防止内存泄漏，不阻止系统对activity进行回收
		private WeakReference<SplashActivity> activityRef;

		public CacheCleanTask(SplashActivity activity) {
			activityRef = new WeakReference<SplashActivity>(activity);
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// Uses the application context, so the cleanup does not depend on the activity still
			// existing.
			return FileUtil.clearDirectory(
					MDApplication.getContext().getCacheDir().getPath());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (activityRef.get() != null) {
				checkApkWidgetUpdate(activityRef.get());
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 监控/拦截/屏蔽返回键的使用
			// Returning true consumes the back key, so the user cannot leave the splash screen
			// with it.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
    protected void onPause() {
        super.onPause();
        // ActivityMonitor is told about pause and resume so that it can track this screen's
        // foreground state.
        ActivityMonitor.getInstance().onActivityPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityMonitor.getInstance().onActivityResume();
    }

}
