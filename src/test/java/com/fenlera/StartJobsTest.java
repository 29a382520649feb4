package com.fenlera;

import static org.junit.Assert.assertTrue;

import com.fenlera.dao.Dao;

import org.junit.Test;

public class StartJobsTest extends ShopTestBase {

	@Test
	public void seededUserLogsIn() {
		assertTrue(login("13800000000", "abc123").isLogin());
		assertTrue(Dao.getUser().isLogin());
	}
}
