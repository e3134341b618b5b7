package com.pelledex.classroom.wxapi

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WXEntryActivityTest {
  @Test
  fun opensAndFinishes() {
    assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java).setup().get().isFinishing)
  }
}
