/*
 * Login screen for phone-number-and-password accounts. On creation it stores any phone, password
 * or login data passed in the Intent, refills the fields from stored preferences, and prepares a
 * drop-down PopupWindow listing the users saved through LocalInfoUtil. The login button validates
 * input, checks for an active network and posts a DES-encrypted JSON request through OkHttpUtil.
 * The callback decrypts the reply, checks its countrytype against the device's country, saves
 * account data and the updated user list, then opens MenuActivity. Touch, focus and text listeners
 * add clear icons to both fields and fill in a stored password when a known number is typed, while
 * myHandler hides the progress bar shared by these paths.
 */
package com.pelsaria.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Request;
import com.pelsaria.R;
import com.pelsaria.adapter.UserAdapter;
import com.pelsaria.bean.User;
import com.pelsaria.tools.DateUtil;
import com.pelsaria.tools.DesUtil;
import com.pelsaria.tools.LocalInfoUtil;
import com.pelsaria.tools.OkHttpUtil;
import com.pelsaria.tools.PackUtils;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

/**
 * 用户登录界面
 */
public class LoginActivity extends BaseActivity implements TextWatcher,
		View.OnFocusChangeListener, View.OnTouchListener, AdapterView.OnItemClickListener,
		PopupWindow.OnDismissListener, UserAdapter.DeleteUser {
	// 日志标签
	private static final String TAG = LoginActivity.class.getName();
	// 请求数据的加解密密钥
	private static final String DES_KEY = "YOUR_DES_KEY";
	// 手机号
	private EditText etPhone;
	// 密码
	private EditText etPassword;
	// 进度条
	private LinearLayout llprogress;
	// LOGO图片
	private ImageView ivLogo;
	/**
	 * Set by the last network check in checkParams; only whether it is null is used.
	 */
	private NetworkInfo info;
	private Context context;
	/**
	 * Reloaded from LocalInfoUtil.getUser before each use (drop-down, login success, delete,
	 * autofill), so it reflects stored state rather than being kept in sync by hand.
	 */
	private List<User> listUsers = null;
	// 下拉列表的显示与隐藏;
	private PopupWindow popupWindow;
	// listview的适配器;
	private UserAdapter userAdapter;
	// 手机列表显示与隐藏图标
	private ImageView ivShowPhoneList;
	/**
	 * Content view of popupWindow; its item clicks go to onItemClick.
	 */
	private ListView wrapListView;
	/**
	 * Used to hide the soft keyboard before the drop-down is shown 500 ms later.
	 */
	private InputMethodManager imm;
	// 处理线程事件
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Message 1 is sent by both login callbacks and hides the progress bar; the handler
			// runs it on the looper of the thread that created the activity.
			switch (msg.what) {
			case 1:
				// 关闭进度条，使UI更新
				llprogress.setVisibility(View.GONE);
				break;

			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run before addlisener, which attaches listeners to etPhone and etPassword
		// created there.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		this.context = this;
		// 初始化
		initView();
		// 添加注册事件
		addlisener();
	}

	/**
	 * 初始化
	 */
	private void initView() {
		// The locale's country code (for example "CN") picks the keyboard type here and elsewhere
		// picks the register and forgot-password screens, the 11-digit phone rule and the
		// countrytype accepted at login.
		String systemlanguage = getResources().getConfiguration().locale
				.getCountry();
		etPhone = (EditText) findViewById(R.id.mobilenum);
		etPhone.setOnFocusChangeListener(this);
		etPhone.addTextChangedListener(this);
		if (systemlanguage.equals("CN")) {
			// 设置数字键盘
			etPhone.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		ivLogo = (ImageView) findViewById(R.id.loginicon);
		// Any value other than "pelsaria" gets the alternative logo resource.
		if (!"pelsaria".equals(PackUtils.getPackProperties())) {
			// 设置logo
			ivLogo.setImageResource(R.drawable.weconlogin_z);
		} else {
			// 设置logo(pelsaria)
			ivLogo.setImageResource(R.drawable.weconlogin);
		}
		etPassword = (EditText) findViewById(R.id.pwd);
		// 设置光标
		etPhone.setSelection(etPhone.getText().length());
		etPassword.setOnFocusChangeListener(this);
		llprogress = (LinearLayout) findViewById(R.id.progress);
		TextView tvProgress = (TextView) llprogress.findViewById(R.id.loading);
		tvProgress.setText(getString(R.string.login_ing));
		setTitle(getString(R.string.register));
		// 从Intent获取电话号
		Serializable accountNum = getIntent().getSerializableExtra("phone_num");
		// 从Intent获取密码
		Serializable accountPwd = getIntent().getSerializableExtra("pwd");
		// 从Intent获取用户登录返回信息
		Serializable userLoginData = getIntent().getSerializableExtra(
				"user_login_data");
		// Intent extras are written to preferences first, so the fields below are filled from
		// storage whether the values came in this Intent or from an earlier session.
		if (userLoginData != null) {
			LocalInfoUtil.saveValue(context, "pelsaria",
					"user_login_data", userLoginData.toString());
		}

		if (accountNum != null) {
			LocalInfoUtil.saveValue(context, "pelsaria",
					"phone_num", accountNum.toString());
			// A password is stored only together with a phone number; a password passed alone is
			// ignored.
			if (accountPwd != null) {
				LocalInfoUtil.saveValue(context, "pelsaria",
						"pwd", accountPwd.toString());
			}
		}
		String accountNumStr = LocalInfoUtil.getValueFromSP(context,
				"pelsaria", "phone_num");
		String accountPwdStr = LocalInfoUtil.getValueFromSP(context,
				"pelsaria", "pwd");
		// The password is prefilled only when a stored phone exists.
		if (!TextUtils.isEmpty(accountNumStr)) {
			etPhone.setText(accountNumStr);
			if (!TextUtils.isEmpty(accountPwdStr)) {
				// The text watcher is already attached, so setting the phone above fires
				// onTextChanged, which may fill a password from the user list; this line then
				// overwrites it with the stored one.
				etPassword.setText(accountPwdStr);
			}
		}
		ivShowPhoneList = (ImageView) findViewById(R.id.login_iv_show_phone_list);
		ivShowPhoneList.setOnClickListener(this);
		// The drop-down arrow is hidden when there are no saved users, whether the list is null or
		// empty.
		if (LocalInfoUtil.getUser(context) == null) {
			ivShowPhoneList.setVisibility(View.GONE);
		} else if (LocalInfoUtil.getUser(context).size() <= 0) {
			ivShowPhoneList.setVisibility(View.GONE);
		}
		wrapListView = (ListView) LayoutInflater.from(context).inflate(
				R.layout.login_pop_view, null);
		wrapListView.setOnItemClickListener(this);
		userAdapter = new UserAdapter(this);
		userAdapter.setDeleteUser(this);
		wrapListView.setAdapter(userAdapter);
		// The popup gets no size here; width and height are set each time before it is shown.
		popupWindow = new PopupWindow(wrapListView);
		// 添加背景
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.color.transparent));
		popupWindow.setOnDismissListener(this);
		// Focusable and outside-touchable, together with the background drawable, let a tap
		// outside dismiss the popup, which calls onDismiss to reset the arrow icon.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * Registers the click targets handled in onClick and the touch listeners that detect taps on
	 * the clear icons.
	 */
	private void addlisener() {
		// 登录
		findViewById(R.id.dologin).setOnClickListener(this);
		// 忘记密码
		findViewById(R.id.forgetPassword).setOnClickListener(this);
		// 注册
		findViewById(R.id.registerbtn).setOnClickListener(this);
		etPhone.setOnTouchListener(this);
		etPassword.setOnTouchListener(this);
	}

	@Override
	public void onClick(View v) {
		// BaseActivity's onClick runs first, then this screen's buttons are handled by id.
		super.onClick(v);
		String country = getResources().getConfiguration().locale.getCountry();
		switch (v.getId()) {
		// 注册
		case R.id.registerbtn:
			// A CN locale opens the domestic registration screen, any other country the abroad
			// one.
			openActivity(country.equals("CN") ? RegisterActivity.class : AbroadRegisterActivity.class);
			break;
		// 登录
		case R.id.dologin:
			// Input is trimmed before validation and before being sent.
			String phone = etPhone.getEditableText().toString().trim();
			String pwd = etPassword.getEditableText().toString().trim();
			checkParams(phone, pwd);
			break;
		// 忘记密码
		case R.id.forgetPassword:
			openActivity(country.equals("CN") ? ForgetPasswordActivity.class : ForgetAbroadPwdActivity.class);
			break;
		// 显示手机列表的点击事件
		case R.id.login_iv_show_phone_list:
			// 关闭软键盘
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			// The list is read and the popup toggled inside a Runnable posted 500 ms after the
			// keyboard hide request.
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					listUsers = LocalInfoUtil.getUser(context);
					if (listUsers != null) {
						if (listUsers.size() > 0) {
							userAdapter.setListUsers(listUsers);
							// 下拉列表的宽度(加宽10px);
							int popuWidthShow = findViewById(R.id.mLayout)
									.getWidth() + 10;
							// Fewer than 3 users wrap content; 3 or more cap the height at three
							// times mLayout's height, e.g. 48 px gives 144 px and the list
							// scrolls. Width is mLayout's width plus 10, e.g. 300 gives 310.
							int popuHeightShow = 0;
							if (listUsers.size() < 3) {
								popuHeightShow = LinearLayout.LayoutParams.WRAP_CONTENT;
							} else {
								popuHeightShow = findViewById(R.id.mLayout)
										.getHeight() * 3;
							}
							popupWindow.setWidth(popuWidthShow);
							popupWindow.setHeight(popuHeightShow);
							Log.e(TAG, "isShowing()=" + popupWindow.isShowing());
							// The same arrow click toggles: if shown, restore the down icon and
							// dismiss; otherwise switch to the up icon and show under mLayout
							// offset by -5 and -1.
							if (popupWindow.isShowing()) {
								// 设置图标为显示状态
								ivShowPhoneList
										.setImageResource(R.drawable.ic_find_next_holo_light);
								popupWindow.dismiss();
							} else {
								// 设置图标为隐藏状态
								ivShowPhoneList
										.setImageResource(R.drawable.ic_find_previous_holo_light);
								// 出现下拉文本显示的位置(左偏移5px,y向偏移-1px);
								popupWindow.showAsDropDown(
										findViewById(R.id.mLayout), -5, -1);

							}

						}
					}
				}
			};
			myHandler.postDelayed(runnable, 500);
			break;
		}
	}

	/**
	 * 检查用户输入的参数
	 * 
	 * @param phone
	 * @param password
	 */
	private void checkParams(String phone, String password) {
		// 获取语言
		String systemlanguage = getResources().getConfiguration().locale.getCountry();
		// Checks run in order (empty phone, CN-only 11-digit length, empty password, fewer than 6
		// characters) and the first failure shows a toast and stops. E.g. in CN, "1380013800" (10
		// digits) shows please_input_right_phone; outside CN any non-empty phone passes.
		if (TextUtils.isEmpty(phone)) {
			Toast.makeText(context, getString(R.string.please_input_phone),
					Toast.LENGTH_SHORT).show();
		} else if (systemlanguage.equals("CN") && phone.length() != 11) {
			Toast.makeText(context, getString(R.string.please_input_right_phone),
					Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(password)) {
			Toast.makeText(context,
					getString(R.string.please_input_password),
					Toast.LENGTH_SHORT).show();
		} else if (password.length() < 6) {
			Toast.makeText(context, getString(R.string.password_max_six),
					Toast.LENGTH_SHORT).show();
		} else {
			// 检测是否有网络
			ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// Only whether an active network exists is checked, not whether it is connected.
			info = connectMgr.getActiveNetworkInfo();
			if (info != null) {
				doLogin(phone, password);
				// 打开进度条
				llprogress.setVisibility(View.VISIBLE);
			} else {
				Toast.makeText(getApplicationContext(),
						getString(R.string.net_connection_failed),
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * 登录方法
	 * 
	 * @param phone
	 * @param password
	 */
	private void doLogin(String phone, String password) {
		// Exceptions while building or encrypting the request are printed and nothing is sent.
		try {
			// 创建JsonObject对象
			JSONObject jsonLogin = new JSONObject();
			// Credentials go in an inner msgDetail object, wrapped with a function code; the whole
			// JSON string is DES-encrypted with DES_KEY and sent as the single "data" field.
			jsonLogin.put("accountName", phone);
			jsonLogin.put("accountPwd", password);
			JSONObject requestParam = new JSONObject();
			// 设置消息详细信息
			requestParam.put("msgDetail", jsonLogin);
			// 设置程序执行功能id
			requestParam.put("function", "40961");
			Log.e(LoginActivity.class.getName(), "doLogin()提交的表单 accountName="
					+ phone);
			JSONObject paramsPost = new JSONObject();
			// 设置加密后的请求数据
			paramsPost.put("data",
					DesUtil.encrypt(requestParam.toString(), DES_KEY));
			// Asynchronous POST; the outcome arrives through onError or onResponse below.
			OkHttpUtil.postAsyn("http://weconcloud.example/httpAdapter",
					new OkHttpUtil.ResultCallback<String>() {

						// On transport failure the progress bar is hidden via the handler and a
						// network error toast is shown.
						@Override
						public void onError(Request request, Exception e) {
							// 关闭进度条
							myHandler.sendEmptyMessage(1);
							// 提示出错
							Toast.makeText(getApplicationContext(),
									getString(R.string.net_connection_failed),
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onResponse(String response) {
							// 关闭进度条
							myHandler.sendEmptyMessage(1);
							// The reply is DES-decrypted with the same key, once for logging and
							// again for parsing; any decrypt, parse or missing-key failure lands
							// in the catch below and shows login_failed.
							try {
								Log.e(LoginActivity.class.getName(),
										"doLogin 返回的解密数据是"
												+ DesUtil.decrypt(response,
														DES_KEY));
								String nowlanguage = getResources()
										.getConfiguration().locale.getCountry();
								JSONObject result = new JSONObject(
										DesUtil.decrypt(response, DES_KEY));
								Log.e(LoginActivity.class.getName(),
										result.toString());
								// 获取程序执行的Id
								if (result.getString("function").endsWith("1")) {
									JSONObject resultInfo = result
											.getJSONObject("msgDetail");
									Log.e(LoginActivity.class.getName(),
											"doLogin返回的数据解析key=countrytype value="
													+ resultInfo
															.getString("countrytype"));
									Log.e(LoginActivity.class.getName(),
											"doLogin返回的数据解析key=createtime value="
													+ resultInfo
															.getString("createtime"));
									// The account region must match the device: a CN locale
									// accepts only countrytype "0", others only "1"; a mismatch
									// shows login_failed and returns before anything is saved.
									if (nowlanguage.equals("CN")) {
										if (!"0".equals(resultInfo
												.getString("countrytype"))) {
											Toast.makeText(
													LoginActivity.this,
													getString(R.string.login_failed),
													Toast.LENGTH_SHORT).show();
											return;
										}
									} else {
										if (!"1".equals(resultInfo
												.getString("countrytype"))) {
											Toast.makeText(
													LoginActivity.this,
													getString(R.string.login_failed),
													Toast.LENGTH_SHORT).show();
											return;
										}

									}
									// After the region check, countrytype and createtime are
									// stored, then code when present, then the untrimmed field
									// texts and the auto_login and login_data flags.
									LocalInfoUtil.saveValue(context,
											"pelsaria",
											"countrytype",
											resultInfo.getString("countrytype"));
									LocalInfoUtil.saveValue(context,
											"pelsaria",
											"createtime",
											resultInfo.getString("createtime"));
									// isNull is true for both a missing key and a JSON null, so
									// code is saved only when a real value is present.
									if (!resultInfo.isNull("code")) {
										LocalInfoUtil.saveValue(context,
												"pelsaria",
												"code",
												resultInfo.getString("code"));
									}
									// 保存账号
									LocalInfoUtil.saveValue(context,
											"pelsaria",
											"phone_num", etPhone
													.getEditableText()
													.toString());
									// 保存密码
									LocalInfoUtil.saveValue(context,
											"pelsaria", "pwd",
											etPassword.getEditableText()
													.toString());
									// 记录登录信息
									LocalInfoUtil.saveValue(context,
											"pelsaria",
											"auto_login", true);
									// 存储用户是否登录过
									LocalInfoUtil.saveValue(context,
											"pelsaria",
											"login_data", true);
									// The new record is marked logged in (0x01) with the current
									// time and keyed by the phone text.
									User user = new User();
									user.setId(etPhone.getEditableText()
											.toString());
									user.setPwd(etPassword.getEditableText()
											.toString());
									// 0代表未登录 1代表已登录
									user.setLoginStatus(0x01);
									user.setLoginTime(DateUtil
											.getCurrentNowTime());
									listUsers = LocalInfoUtil.getUser(context);
									// Walking backwards lets removals leave unvisited indexes
									// unchanged; e.g. matches at 1 and 2 remove 2, then 1. The new
									// user is then appended at the end.
									for (int i = listUsers.size() - 1; i >= 0; i--) {
										if (listUsers.get(i).getId().equals(user.getId())) {
											listUsers.remove(i);
										}
									}
									listUsers.add(user);
									// 再次保存User
									LocalInfoUtil.saveUser(context,listUsers);
									// finish removes the login screen so Back from the menu does
									// not return to it.
									openActivity(MenuActivity.class);
									finish();
								} else if (result.getString("function").endsWith("0")) {
									// 国内版登录会返回中文
									if (nowlanguage.equals("CN")) {
										// In CN the server's resultInfor text is shown as is.
										Toast.makeText(
												LoginActivity.this,
												result.getJSONObject(
														"msgDetail").getString(
														"resultInfor"),
												Toast.LENGTH_SHORT).show();
									} else {
										// 国外版分析
										if (result
												.getJSONObject("msgDetail")
												.getString("resultInfor")
												.equals("用户名或密码有误")) {
											// Outside CN, four known server messages are mapped to
											// English toasts; any other text is shown unchanged.
											Toast.makeText(LoginActivity.this,
													"User or password error",
													Toast.LENGTH_SHORT).show();
										} else if (result
												.getJSONObject("msgDetail")
												.getString("resultInfor")
												.equals("该用户拒绝登录")) {
											Toast.makeText(LoginActivity.this,
													"The user declined to login",
													Toast.LENGTH_SHORT).show();
										} else if (result
												.getJSONObject("msgDetail")
												.getString("resultInfor")
												.equals("用户名不存在")) {
											Toast.makeText(LoginActivity.this,
													"User name does not exist",
													Toast.LENGTH_SHORT).show();
										} else if (result
												.getJSONObject("msgDetail")
												.getString("resultInfor")
												.equals("该用户还在审核中，请稍后登陆")) {
											Toast.makeText(
													LoginActivity.this,
													"The account is under review, please login later ",
													Toast.LENGTH_SHORT).show();
										} else {
											Toast.makeText(
													LoginActivity.this,
													result.getJSONObject(
															"msgDetail")
															.getString(
																	"resultInfor"),
													Toast.LENGTH_SHORT).show();
										}
									}
								}
							} catch (Exception e) {
								// Covers decryption, JSON parsing and missing keys in the success
								// branch alike.
								e.printStackTrace();
								Toast.makeText(LoginActivity.this,
										getString(R.string.login_failed),
										Toast.LENGTH_SHORT).show();
							}
						}
					}, paramsPost);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A clear icon exists only while the field is focused (see onFocusChange), so taps are
		// ignored otherwise; only ACTION_UP is handled.
		if (v.getId() == R.id.mobilenum) {
			Drawable drawable = etPhone.getCompoundDrawables()[2];
			// 如果右边没有图片,不再处理
			if (drawable == null)
				return false;
			// 如果不是抬起事件,不再处理
			if (event.getAction() != MotionEvent.ACTION_UP)
				return false;
			// Hit test on the right drawable: e.g. width 600, right padding 20 and a 48 px icon
			// clear on taps past x = 532. Clearing the phone also clears the password.
			if (event.getX() > etPhone.getWidth() - etPhone.getPaddingRight()
					- drawable.getIntrinsicWidth()) {
				// 点击了右侧删除图标,清空手机号与密码
				etPhone.setText(null);
				etPassword.setText(null);
				Log.e("LoginActivity", "onTouch()进入删除电话");
			}
		}
		// Tapping the password's icon clears only the password.
		if (v.getId() == R.id.pwd) {
			// 手机密码
			Drawable pwdDrawable = etPassword.getCompoundDrawables()[2];
			// 如果右边有图片
			if (pwdDrawable != null) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (event.getX() > etPassword.getWidth()
							- etPassword.getPaddingRight()
							- pwdDrawable.getIntrinsicWidth()) {
						Log.e("LoginActivity", "onTouch()进入删除密码");
						etPassword.setText(null);
					}
				}
			}
		}
		// Always false, so the EditText still handles the touch normally.
		return false;
	}

	@Override
	// 下拉账号listView的点击事件
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Picking a saved user fills both fields, closes the popup and starts login at once
		// through checkParams.
		User user = (User) parent.getAdapter().getItem(position);
		// 设置文本到界面
		etPhone.setText(user.getId());
		// Must follow the phone setText, whose text watcher may clear or replace the password.
		etPassword.setText(user.getPwd());
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}

		checkParams(user.getId(), user.getPwd());
	}

	@Override
	public void deleteUserClick(View v) {
		// The row's tag holds the adapter position of the user to delete.
		final User user = userAdapter.getItem((Integer) v.getTag());
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(this.getString(R.string.tips))
				.setMessage(
						this.getString(R.string.sure_clear) + "("
								+ user.getId() + ")?")
				.setNegativeButton(this.getString(R.string.cancle), null)
				.setPositiveButton(this.getString(R.string.sure),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Removes the first stored entry with this id; if it is the stored
								// phone number, the fields and the stored phone and pwd keys are
								// cleared as well.
								listUsers = LocalInfoUtil.getUser(context);
								if (listUsers != null) {
									Log.e(TAG, "" + listUsers.size());
									for (int i = 0; i < listUsers.size(); i++) {
										if (user.getId().equals(
												listUsers.get(i).getId())) {
											listUsers.remove(i);
											String account = LocalInfoUtil
													.getValueFromSP(context,
															"pelsaria",
															"phone_num");
											if (account != null) {
												if (user.getId().equals(account)) {
													// 删除内存中保存的对应账号与密码
													Log.e(TAG,
															"清理内存中的对应的账户与密码");
													etPassword.setText(null);
													etPhone.setText(null);
													LocalInfoUtil
															.clearValuesByKey(
																	context,
																	"pelsaria",
																	"phone_num");
													LocalInfoUtil
															.clearValuesByKey(
																	context,
																	"pelsaria",
																	"pwd");
												}
											}
											// Stops after the first match, so the removal does not
											// disturb the index loop.
											break;
										}
									}
									// 再次保存User
									LocalInfoUtil.saveUser(context, listUsers);
									userAdapter.setListUsers(listUsers);
									if (LocalInfoUtil.getUser(context) == null) {
										ivShowPhoneList
												.setVisibility(View.GONE);
									} else if (LocalInfoUtil.getUser(context)
											.size() <= 0) {
										ivShowPhoneList
												.setVisibility(View.GONE);
									}
									Log.e(TAG,
											"listUsers.size()="
													+ listUsers.size());
									// 下拉列表的宽度(加宽10px)
									int popuWidthDelete = findViewById(
											R.id.mLayout).getWidth() + 10;
									int popuHeightDelete = 0;
									if (listUsers.size() < 3) {
										popuHeightDelete = LinearLayout.LayoutParams.WRAP_CONTENT;
									} else {
										popuHeightDelete = findViewById(
												R.id.mLayout).getHeight() * 3;
									}
									popupWindow.setWidth(popuWidthDelete);
									popupWindow.setHeight(popuHeightDelete);
									Log.e(TAG,
											"isShowing()="
													+ popupWindow.isShowing());
									if (popupWindow.isShowing()) {
										popupWindow.dismiss();
									}
									if (listUsers.size() > 0) {
										popupWindow.showAsDropDown(
												findViewById(R.id.mLayout), -5, -1);
									}
								}
							}
						}).show();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	/**
	 * Any deletion (before > 0) clears the password, including programmatic setText calls that
	 * replace text.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// 删除value
		if (before > 0) {// 当按了键盘的删除键。
			Log.e(TAG, "onTextChanged before>0=true");
			etPassword.setText(null);
		}
		Log.e(TAG, "onTextChanged start=" + start + " count=" + count);
		// When start + count equals 11, e.g. typing the 11th digit (start 10, count 1) or pasting
		// 11 digits into an empty field, the saved user with exactly this text fills the password.
		if (start + count == 11) {
			listUsers = LocalInfoUtil.getUser(context);
			if (listUsers != null) {
				Log.e(TAG, "onTextChanged s=" + s);
				for (User user : listUsers) {
					if (s.toString().equals(user.getId())) {
						etPassword.setText(user.getPwd());
						return;
					}
					Log.e(TAG, "onTextChanged " + user.getId());
				}
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	/**
	 * The clear icon is shown only while a field has focus; onTouch relies on its presence at the
	 * right drawable slot.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// 获取删除手机号的图标
		if (v.getId() == R.id.mobilenum) {
			Drawable drawable = null;
			Log.e(TAG, "onFocusChange  mobilenum");
			if (hasFocus) {
				Log.e(TAG, "onFocusChange  图片显示");
				// 出发光标
				etPhone.setSelection(etPhone.getText().length());

				drawable = getResources().getDrawable(
						R.drawable.login_delete_account);
				etPhone.setCompoundDrawablesWithIntrinsicBounds(null, null,
						drawable, null);
			} else {
				Log.e(TAG, "onFocusChange  图片隐藏");
				etPhone.setCompoundDrawablesWithIntrinsicBounds(null, null,
						null, null);
			}

		}
		// 根据焦点显示与隐藏图片
		if (v.getId() == R.id.pwd) {
			Drawable drawable = null;
			if (hasFocus) {
				drawable = getResources().getDrawable(
						R.drawable.login_delete_account);
				etPassword.setCompoundDrawablesWithIntrinsicBounds(null, null,
						drawable, null);
			} else {
				etPassword.setCompoundDrawablesWithIntrinsicBounds(null, null,
						null, null);
			}
		}
	}

	/**
	 * Runs on every dismissal (arrow click, item click, outside tap or delete), so the arrow icon
	 * always returns to the down state.
	 */
	@Override
	public void onDismiss() {
		// 设置图标为显示状态
		ivShowPhoneList.setImageResource(R.drawable.ic_find_next_holo_light);
	}
}
