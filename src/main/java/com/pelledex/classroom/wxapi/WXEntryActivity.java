/*
 * Adds nothing of its own; all behavior comes from the inherited AbsWXCallbackActivity.
 */
package com.pelledex.classroom.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
	
}
