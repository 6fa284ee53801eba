package com.evlalio.carkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.evlalio.global.Global;
import com.evlalio.util.Util;

public class AccountTest extends AppTestBase {
	@Test
	public void logsInWithPhoneAndPasswordAndRefusesABadPhoneOrAShortPassword() throws Exception {
		registerOwner("13800000001", "abc123");
		LoginActivity login = start(LoginActivity.class, intent(LoginActivity.class));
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
		assertFalse(Util.getOwnerId(login, false).equals(""));
		assertEquals("13800000001", Global.ownerInfo.get("account"));
	}
}
