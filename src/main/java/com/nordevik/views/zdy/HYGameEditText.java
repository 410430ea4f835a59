/*
 * Adds no behaviour to EditText; its only constructor takes attributes, so instances come from
 * layout XML.
 */
package com.nordevik.views.zdy;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * SDK 界面使用的输入框
 */
public class HYGameEditText extends EditText {

	public HYGameEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
