/*
 * Drives the account screens (login, registration, password recovery, rebinding the phone,
 * password change, profile edits and avatar upload) against the stub server, the way a user would.
 * Each test fills in fields, clicks buttons, and waits for the app's background requests to reply
 * before it checks the toasts, the activities started and the global login state. Several tests
 * then confirm the change through another login or a direct server request. Owners are registered
 * either through the screens or straight through the protocol with registerOwner.
 */
package com.evlalio.carkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;


import java.io.FileInputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.evlalio.data.HttpCache;
import com.evlalio.global.Global;
import com.evlalio.util.Util;

public class AccountTest extends AppTestBase {
	@Test
	public void logsInWithPhoneAndPasswordAndRefusesABadPhoneOrAShortPassword() throws Exception {
		// The owner exists on the server before the screen opens, so only the client-side checks
		// and the final login are under test here.
		registerOwner("13800000001", "abc123");
		LoginActivity login = start(LoginActivity.class, intent(LoginActivity.class));
		// A phone number that is too short and a password that is too short are both refused
		// before any request is sent, so the toasts can be read at once without waiting.
		setText(login, R.id.login_account_et, "1380000");
		setText(login, R.id.login_pwd_et, "abc123");
		click(login.getWindow().getDecorView(), R.id.login_btn);
		assertEquals("无效的手机号", toast());
		setText(login, R.id.login_account_et, "13800000001");
		setText(login, R.id.login_pwd_et, "abc");
		click(login.getWindow().getDecorView(), R.id.login_btn);
		assertEquals("密码长度不小于6位", toast());
		assertFalse(Global.isLogin);

		login("13800000001", "abc123");
		assertTrue(Global.isLogin);
		// After login, the owner id saved on the device is no longer empty.
		assertFalse(Util.getOwnerId(login, false).equals(""));
		assertEquals("13800000001", Global.ownerInfo.get("account"));
	}

	@Test
	public void registersWithPhoneSmsCodeAndPasswordThenGoesOnToTheFirstCar() throws Exception {
		LoginActivity login = start(LoginActivity.class, intent(LoginActivity.class));
		click(root(login), R.id.login_register);
		RegisterActivity reg = next(login, RegisterActivity.class);
		// false: the first code the server sent is used, with no resend.
		LoginActivity pwd = sendAndEnterCode(reg, "13800000002", LoginActivity.class, false);

		// The password screen after registration is a LoginActivity. The two entries go into its
		// account and password fields, and the screen then compares them: first a mismatch, then a
		// letters-only password, then an accepted one.
		typePasswordTwice(pwd, "abc123", "abc124");
		assertEquals("两次输入不一致", toast());
		typePasswordTwice(pwd, "abcdef", "abcdef");
		assertEquals("应为数字、字母组合不小于6位的密码", toast());
		typePasswordTwice(pwd, "abc123", "abc123");
		// The registration reply fills in ownerInfo, which shows the request was handled before
		// the next screen is checked.
		waitUntil(() -> Global.ownerInfo != null);
		assertTrue(next(pwd, AddCarActivity.class).getIntent().getBooleanExtra("register", false));
		// Registration starts the add-car screen with the register flag, but leaves the owner
		// logged out, and caches the account under "Login".
		assertFalse(Global.isLogin);
		assertEquals("13800000002", Util.getMapString(new HttpCache().getCacheForMap("Login", false, pwd), "account"));

		// Shows that the new account can log in with the password it registered with.
		login("13800000002", "abc123");
	}

	@Test
	public void registrationRefusesARegisteredPhoneAndAWrongCode() throws Exception {
		registerOwner("13800000001", "abc123");
		// The "type" extra makes RegisterActivity act as registration, when no other screen
		// launched it.
		RegisterActivity reg = start(RegisterActivity.class, intent(RegisterActivity.class).putExtra("type", "register"));
		setText(reg, R.id.get_code_et, "13800000001");
		click(root(reg), R.id.get_code_next);
		waitUntil(() -> "车主已经存在".equals(toast()));

		setText(reg, R.id.get_code_et, "13800000002");
		click(root(reg), R.id.get_code_next);
		// get_code_txt1 becoming visible means the code has been sent and the screen is waiting
		// for it.
		waitUntil(() -> reg.findViewById(R.id.get_code_txt1).getVisibility() == View.VISIBLE);
		// Types a six-digit code that is sure to differ from the one the server sent.
		setText(reg, R.id.get_code_et, server.lastSmsCode("13800000002").equals("000000") ? "111111" : "000000");
		click(root(reg), R.id.get_code_next);
		waitUntil(() -> "短信验证码错误".equals(toast()));
		// A wrong code leaves the user on the registration screen.
		assertNull(shadowOf(reg).getNextStartedActivity());
	}

	@Test
	public void recoversAForgottenPasswordWithAnSmsCode() throws Exception {
		registerOwner("13800000001", "abc123");
		LoginActivity login = start(LoginActivity.class, intent(LoginActivity.class));
		click(root(login), R.id.login_find_pwd);
		RegisterActivity reg = next(login, RegisterActivity.class);
		// true: also asks for a second code, so the test covers the resend path.
		LoginActivity pwd = sendAndEnterCode(reg, "13800000001", LoginActivity.class, true);
		typePasswordTwice(pwd, "xyz789", "xyz789");
		// Recovery ends by finishing the password screen, not by logging in. The old password is
		// then replaced, which the login that follows shows.
		waitUntil(() -> pwd.isFinishing());
		assertEquals("找回密码成功", toast());

		login("13800000001", "xyz789");
	}

	@Test
	public void rebindsTheAccountToANewPhone() throws Exception {
		loggedIn();
		UserInfoActivity info = start(UserInfoActivity.class, intent(UserInfoActivity.class));
		click(root(info), R.id.user_info_account_layout);
		RegisterActivity reg = next(info, RegisterActivity.class);
		// Rebinding goes through the same code screen and ends on a login screen, with the saved
		// owner cleared.
		LoginActivity login = sendAndEnterCode(reg, "13900000009", LoginActivity.class, false);
		assertEquals("修改绑定成功", toast());
		assertNull(Global.ownerInfo);

		setText(login, R.id.login_account_et, "13900000009");
		setText(login, R.id.login_pwd_et, "abc123");
		click(root(login), R.id.login_btn);
		waitUntil(() -> Global.ownerInfo != null);
		// The password stays the same, and the new phone number is now the owner's mobile number.
		assertEquals("13900000009", Global.ownerInfo.get("mobileNo"));
	}

	@Test
	public void changesThePasswordAfterARefusedOldOneAndLogsInWithTheNew() throws Exception {
		loggedIn();
		UserInfoActivity info = start(UserInfoActivity.class, intent(UserInfoActivity.class));
		click(root(info), R.id.user_info_pwd_layout);
		ModifyPWDActivity modify = next(info, ModifyPWDActivity.class);
		// The old password is wrong on the first try, and the server refuses it.
		setText(modify, R.id.modify_old_pwd, "abc999");
		setText(modify, R.id.modify_new_pwd1, "xyz789");
		setText(modify, R.id.modify_new_pwd2, "xyz789");
		click(root(modify), R.id.modify_btn);
		waitUntil(() -> "车主密码错误".equals(toast()));

		setText(modify, R.id.modify_old_pwd, "abc123");
		click(root(modify), R.id.modify_btn);
		waitUntil(() -> modify.isFinishing());
		assertEquals("修改成功", toast());
		// Changing the password logs the owner out, and a login screen opens that must be used
		// with the new password.
		assertNull(Global.ownerInfo);

		LoginActivity login = next(modify, LoginActivity.class);
		setText(login, R.id.login_account_et, "13800000001");
		setText(login, R.id.login_pwd_et, "xyz789");
		click(root(login), R.id.login_btn);
		waitUntil(() -> Global.ownerInfo != null);
	}

	@Test
	public void editsNicknameAddressAndGender() throws Exception {
		loggedIn();
		UserInfoActivity info = start(UserInfoActivity.class, intent(UserInfoActivity.class));
		// Waits for the profile to load from the server before editing, so a late reply cannot
		// overwrite the typed text.
		waitUntil(() -> text(info, R.id.user_info_account).equals("13800000001"));
		// The default nickname the stub server gives a new owner.
		assertEquals("车主0001", text(info, R.id.user_info_nick));

		setText(info, R.id.user_info_nick, "老王");
		setText(info, R.id.user_info_address, "朝阳区望京街1号");
		click(root(info), R.id.user_info_gender_layout);
		// The gender popup reuses the photo popup's layout, and its first button picks gender1.
		latestPopup().getContentView().findViewById(R.id.popup_make_photo).performClick();
		assertEquals(info.getString(R.string.gender1), text(info, R.id.user_info_sex));
		click(root(info), R.id.top_right_txt);
		waitUntil(() -> "资料保存成功".equals(toast()));
		assertEquals("老王", Global.ownerInfo.get("nickname"));

		// Reads the profile back from the server, so the check does not depend only on the app's
		// own copy.
		String reply = post("owner/GetOwnerInfo.do", "ownerId", Util.getOwnerId(info, false));
		assertTrue(reply, reply.contains("\"nickname\":\"老王\"") && reply.contains("\"gender\":\"1\"")
				&& reply.contains("朝阳区望京街1号"));
	}

	@Test
	public void uploadsAPickedImageAsTheAvatarAndShowsIt() throws Exception {
		loggedIn();
		// Sets up a 20 x 30 PNG that the gallery provider hands out.
		Uri picked = pickableImage(20, 30);

		UserInfoActivity info = start(UserInfoActivity.class, intent(UserInfoActivity.class));
		click(root(info), R.id.user_info_photo_layout);
		latestPopup().getContentView().findViewById(R.id.popup_get_photo).performClick();
		// The avatar button starts a content pick. The test answers it directly with the picked
		// Uri.
		Intent pick = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(picked));
		waitUntil(() -> "头像上传成功".equals(toast()));
		// The activity sets RESULT_OK once the upload is done, and the new portrait is stored both
		// in the "Login" cache and in ownerInfo.
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
		String portrait = Util.getMapString(new HttpCache().getCacheForMap("Login", false, info), "portrait");
		assertFalse(portrait.isEmpty());
		assertEquals(portrait, Global.ownerInfo.get("portrait"));

		ImageView avatar = (ImageView) info.findViewById(R.id.user_info_photo);
		// The avatar view ends up showing the picked bitmap at its own 20 x 30 size.
		waitUntil(() -> {
			Drawable d = avatar.getDrawable();
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 20
					&& ((BitmapDrawable) d).getBitmap().getHeight() == 30;
		});
	}

	@Test
	public void uploadsAnImagePickedFromADocumentProviderAndIgnoresOneThatIsGone() throws Exception {
		loggedIn();
		// Called only so that PickedImages.path points at a real PNG. The stream registered below
		// reads from it.
		pickableImage(20, 30);
		Robolectric.setupContentProvider(PickedDocuments.class, "carkit.test.documents");
		UserInfoActivity info = start(UserInfoActivity.class, intent(UserInfoActivity.class));
		// The screen's initial requests finish before the pick, so any toast seen afterwards comes
		// from the pick.
		answered();
		click(root(info), R.id.user_info_photo_layout);
		latestPopup().getContentView().findViewById(R.id.popup_get_photo).performClick();
		Intent pick = shadowOf(info).getNextStartedActivity();
		// A document with no row is dropped without any message or upload.
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://carkit.test.documents/gone")));
		answered();
		assertNull(toast());

		Uri image = Uri.parse("content://carkit.test.documents/image");
		// With no file path in the DATA column, the app has to read the image through the content
		// resolver. The registered stream provides those bytes.
		shadowOf(info.getContentResolver()).registerInputStream(image, new FileInputStream(PickedImages.path));
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
		waitUntil(() -> "头像上传成功".equals(toast()));
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
	}

	/** A document provider's side of a pick: no file path in the DATA column; an image that is gone has no row. */
	public static class PickedDocuments extends PickedImages {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Uses the projection the caller asked for, with a single null value, so any DATA
			// lookup finds a row but no path.
			MatrixCursor c = new MatrixCursor(projection);
			if (!uri.getPath().equals("/gone"))
				c.addRow(new Object[] { null });
			return c;
		}
	}

	/**
	 * Sends the SMS code to phone on RegisterActivity (and, if resend, asks for a new one), types the code the
	 * server sent, and returns the next screen.
	 */
	private <T extends Activity> T sendAndEnterCode(RegisterActivity reg, String phone, Class<T> nextType, boolean resend)
			throws Exception {
		// Typing the phone and pressing next sends the first code.
		setText(reg, R.id.get_code_et, phone);
		click(root(reg), R.id.get_code_next);
		// Waits until the screen is ready for the code.
		waitUntil(() -> reg.findViewById(R.id.get_code_txt1).getVisibility() == View.VISIBLE);
		if (resend) {
			// Remembers the first code, so the test can tell when the server has issued a new one.
			String first = server.lastSmsCode(phone);
			// the 45 s countdown ends by handing 获取验证码 to the activity; tap it as it then would
			reg.onClick(reg.findViewById(R.id.get_code_get_tv));
			// A resend counts as done once the server records a different code. settle then lets
			// the reply be handled before the new code is typed.
			waitUntil(() -> !first.equals(server.lastSmsCode(phone)));
			settle();
		}
		// Types whatever code the server sent last for this phone.
		setText(reg, R.id.get_code_et, server.lastSmsCode(phone));
		click(root(reg), R.id.get_code_next);
		// The correct code leads to another activity, which is started, checked against the
		// expected type and returned.
		waitUntil(() -> shadowOf(reg).peekNextStartedActivity() != null);
		return next(reg, nextType);
	}

	/**
	 * Fills in the account field with the first password and the password field with the second,
	 * then presses the login button.
	 */
	private static void typePasswordTwice(LoginActivity a, String pwd1, String pwd2) {
		setText(a, R.id.login_account_et, pwd1);
		setText(a, R.id.login_pwd_et, pwd2);
		click(root(a), R.id.login_btn);
	}

	private static PopupWindow latestPopup() {
		// Fails the test unless a popup exists and is currently showing.
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue("no popup", p != null && p.isShowing());
		return p;
	}

	private static View root(Activity a) {
		// Clicks are looked up from the decor view, so any view in the window can be found.
		return a.getWindow().getDecorView();
	}
}
