package com.calbedor.infra.i18ntest;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;

import com.calbedor.infra.I18NMessage;

/**
 * Messages come from the i18nmessage bundle of the caller's package (test data beside this class).
 */
public class I18NMessageTest {

	private final Locale m_oDefault = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(m_oDefault);
	}

	@Test
	public void looksUpThePackageBundleWithDefaultFallback() {
		Locale.setDefault(Locale.CHINA);
		assertEquals("保存成功", I18NMessage.get(I18NMessageTest.class, "Test.label1", "default"));
		assertEquals("缺省", I18NMessage.get(I18NMessageTest.class, "Test.label9", "缺省"));
		assertEquals("无资源", I18NMessage.get(I18NMessage.class, "Test.label1", "无资源"));
		assertEquals("文件[a.txt]共3行", I18NMessage.get(I18NMessageTest.class, "Test.label2", "x", new Object[] { "a.txt", Integer.valueOf(3) }));
		Locale.setDefault(Locale.US);
		assertEquals("Saved", I18NMessage.get(I18NMessageTest.class, "Test.label1", "default"));
		assertEquals("文件[a.txt]共3行", I18NMessage.get(I18NMessageTest.class, "Test.label2", "x", new Object[] { "a.txt", Integer.valueOf(3) }));
	}
}
