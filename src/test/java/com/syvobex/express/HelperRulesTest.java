/*
 * Uses the pure-Java helpers the way a caller would, checking the SQL text built for an entity,
 * the short date form, the object codec round trip, coded enum lookups with the operation label
 * keys, and a manual-reset event shared between threads. Every test builds its own objects, and
 * the class neither extends the screen harness nor names a runner.
 */
package com.syvobex.express;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.syvobex.express.entity.PhoneNumGroup;
import com.syvobex.express.util.DateUtils;
import com.syvobex.express.util.SqlBuilder;

import android.util.Pair;

import unnamed.ManualResetEvent;
import unnamed.ObjectCodec;
import unnamed.OperationLabels;
import unnamed.SenderKind;

/**
 * The pure-Java helpers nothing in the app reaches, used as a caller would use them.
 */
public class HelperRulesTest {

	@Test
	public void sqlBuilderWritesInsertAndUpdateForAnEntity() {
		// Only fields with values get columns. The apostrophe comes out doubled, and the date is
		// written as year-month-day hours:minutes:seconds.
		PhoneNumGroup group = new PhoneNumGroup();
		group.setId("g1");
		group.setGroupName("O'Brien 小区");
		Calendar c = Calendar.getInstance();
		c.set(2024, Calendar.MARCH, 5, 8, 9, 10);
		group.setInsertDate(c.getTime());
		group.setIsDel("0");
		// userId left null: no column for it
		assertEquals(" INSERT INTO PhoneNumGroup (id,groupName,insertDate,isDel)"
				+ " VALUES ( 'g1','O''Brien 小区','2024-03-05 08:09:10','0') ", SqlBuilder.getInsertSql(group));

		// The key column named here goes into WHERE and stays out of SET.
		assertEquals("UPDATE PhoneNumGroup SET groupName='O''Brien 小区',insertDate='2024-03-05 08:09:10',isDel='0'"
				+ " WHERE id='g1' ", SqlBuilder.getUpdateSql(group, "id"));// the date as the insert writes it
		// A null field drops out of SET just as it drops out of the insert.
		group.setInsertDate(null);
		assertEquals("UPDATE PhoneNumGroup SET groupName='O''Brien 小区',isDel='0' WHERE id='g1' ",
				SqlBuilder.getUpdateSql(group, "id"));
		assertEquals("", SqlBuilder.getUpdateSql(group, "sid"));// 没有主键值，不生成
		// An entity with every field null gives no insert text.
		assertEquals("", SqlBuilder.getInsertSql(new PhoneNumGroup()));
	}

	@Test
	public void shortDateOfAnotherMonthThisYearKeepsTheDay() {
		Calendar c = Calendar.getInstance();
		// The month is March, or April when the current month is March, so it always differs from
		// now within this year; day 7 exists in both. For example, March 7 gives "03月07日".
		c.set(Calendar.MONTH, c.get(Calendar.MONTH) == Calendar.MARCH ? Calendar.APRIL : Calendar.MARCH);
		c.set(Calendar.DAY_OF_MONTH, 7);
		assertEquals(c.get(Calendar.MONTH) == Calendar.MARCH ? "03月07日" : "04月07日", DateUtils.getShortDate(c.getTime()));
	}

	@Test
	public void objectCodecRoundTripsAsLetters() {
		HashMap<String, Object> value = new HashMap<String, Object>();
		value.put("phone", "13900000001");
		value.put("times", new ArrayList<Integer>(Arrays.asList(1, 2)));
		String text = ObjectCodec.serialize(value);
		// The encoded form stays within the sixteen letters a to p.
		assertTrue(text.matches("[a-p]+"));
		assertEquals(value, ObjectCodec.deserialize(text));

		assertEquals("dk", ObjectCodec.bytesToHex(new byte[] { 0x3A }));
		assertEquals("", ObjectCodec.serialize(null));
		assertNull(ObjectCodec.deserialize("abcd"));// 不是序列化的数据
		// Empty text also decodes to null.
		assertNull(ObjectCodec.deserialize(""));
	}

	@Test
	public void codedEnumsAndOperationLabels() {
		for (SenderKind kind : SenderKind.values()) {
			assertEquals(kind, SenderKind.fromValue(kind.getValue()));
		}
		// No kind has the value 0.
		assertNull(SenderKind.fromValue(0));

		List<Pair<String, String>> labels = Arrays.asList(OperationLabels.LOGIN_ITEM, OperationLabels.BIND_TEXT_ITEM,
				OperationLabels.BIND_BUTTON_ITEM, OperationLabels.REFRESH_STATUS_ITEM, OperationLabels.CLEAR_PASSWORD_ITEM,
				OperationLabels.CLEAR_DATABASE_ITEM);
		// The keys are "1" to "6" in the order listed.
		for (int i = 0; i < labels.size(); i++) {
			assertEquals(String.valueOf(i + 1), labels.get(i).first);
		}
	}

	@Test(timeout = 20000)
	public void manualResetEventHoldsThreadsUntilSet() throws Exception {
		ManualResetEvent event = new ManualResetEvent(false);
		assertFalse(event.waitOne(50));

		CountDownLatch passed = new CountDownLatch(2);
		for (int i = 0; i < 2; i++) {
			new Thread(() -> {
				try {
					event.waitOne();
					passed.countDown();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}).start();
		}
		// Both threads are still blocked, and one set releases every waiter.
		assertFalse(passed.await(100, TimeUnit.MILLISECONDS));
		event.set();
		assertTrue(passed.await(5, TimeUnit.SECONDS));
		// The event stays set, so a zero wait passes at once.
		assertTrue(event.waitOne(0));

		event.reset();
		assertFalse(event.waitOne(50));
		assertFalse(event.waitOne(0));// a poll, not a wait without end
		// An event created already set never blocks.
		assertTrue(new ManualResetEvent(true).waitOne(10));
	}
}
