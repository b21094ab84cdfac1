/*
 * A compound view that inflates a layout holding a label and an edit field into itself and copies
 * the XML hint to both. It also applies an optional hint color, label color, input type and
 * initial text from the FloatLabel styleable. A text watcher keeps the label visible exactly while
 * the field is non-empty. Callers reach the inner views through getEditText and getlabel.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * An EditText with a label above it. The label shows the hint and appears once the field holds
 * text, when the hint itself is no longer visible. The layout (android:layout, by default
 * R.layout.float_label) must hold a TextView R.id.float_label and an EditText R.id.edit_text.
 */
public class FloatLabel extends FrameLayout {

	private EditText editText;

	private TextView label;

	public FloatLabel(Context context) {
		this(context, null);
	}

	public FloatLabel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FloatLabel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Attributes are resolved with defStyle as the default style attribute and no default
		// style resource; the TypedArray is recycled after the last read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatLabel, defStyle, 0);
		// Inflating with this as root attaches the layout's views as children, so the findViewById
		// calls below can find them. A custom layout must therefore provide both ids.
		inflate(context, a.getResourceId(R.styleable.FloatLabel_android_layout, R.layout.float_label), this);
		label = (TextView) findViewById(R.id.float_label);
		editText = (EditText) findViewById(R.id.edit_text);

		CharSequence hint = a.getText(R.styleable.FloatLabel_android_hint);
		label.setText(hint);
		editText.setHint(hint);
		// These values are set only when present, so otherwise the layout's own colors and input
		// type stay in effect.
		if (a.hasValue(R.styleable.FloatLabel_android_textColorHint)) {
			editText.setHintTextColor(a.getColorStateList(R.styleable.FloatLabel_android_textColorHint));
		}
		if (a.hasValue(R.styleable.FloatLabel_floatLabelColor)) {
			label.setTextColor(a.getColorStateList(R.styleable.FloatLabel_floatLabelColor));
		}
		if (a.hasValue(R.styleable.FloatLabel_android_inputType)) {
			editText.setInputType(a.getInt(R.styleable.FloatLabel_android_inputType, 0));
		}
		// The text is set before the watcher is attached, so no callback fires for it; the label's
		// initial state is set explicitly right after.
		editText.setText(a.getText(R.styleable.FloatLabel_android_text));
		a.recycle();

		showLabel(editText.length() > 0);
		editText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				showLabel(s.length() > 0);
			}

			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void showLabel(boolean show) {
		// INVISIBLE rather than GONE keeps the label's space reserved, so the field does not shift
		// when the label appears.
		label.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	public EditText getEditText() {
		return editText;
	}

	public TextView getlabel() {
		return label;
	}
}
