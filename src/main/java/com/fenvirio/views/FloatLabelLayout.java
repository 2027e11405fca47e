/*
 * Frame that pairs one EditText with a floating label above it. The constructor first adds the
 * label, styled from layout attributes. When the EditText is later added, addView pins it to the
 * bottom below a margin the size of the label text and wires its listeners. Text changes fade and
 * slide the label in when the field gets text and out when it empties; focus marks the label
 * activated, and the label text starts as the field's hint.
 */
package com.fenvirio.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenvirio.R;

public final class FloatLabelLayout extends FrameLayout {
    private EditText editText;
    private TextView label;
    private boolean labelHiding;

    public FloatLabelLayout(Context context) {
        this(context, null);
    }

    public FloatLabelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatLabelLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray styledTypedArray = context.obtainStyledAttributes(attrs, R.styleable.FloatLabelLayout);
        // Attribute index 0 is the horizontal padding, 12dp when absent; index 1 below is the text
        // appearance, Small by default.
        int paddingHorizontal = styledTypedArray.getDimensionPixelSize(0, dpToPx(12));

        label = new TextView(context);
        label.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
        label.setVisibility(INVISIBLE);
        label.setTextAppearance(context,
                styledTypedArray.getResourceId(1, android.R.style.TextAppearance_Small));
        // This passes through the overridden addView; the label is not an EditText, so it is added
        // unchanged.
        addView(label, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        styledTypedArray.recycle();
    }


    /**
     * Convert dp to pixels
     */
    private int dpToPx(float dp) {
        // The cast truncates: 12dp at density 2.625 is 31.5, giving 31px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    private void hideLabel() {
        // Resetting alpha and offset first makes every hide start from fully shown.
        label.setAlpha(1);
        label.setTranslationY(0);
        labelHiding = true;
        label.animate().alpha(0f)
                .translationY(label.getHeight())
                .setDuration(150).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // showLabel clears labelHiding, so a hide interrupted by a show does not end by
                // setting the label GONE.
                if (labelHiding) label.setVisibility(GONE);
            }
        })
                .start();
    }

    private void showLabel() {
        labelHiding = false;
        label.setVisibility(VISIBLE);
        label.setAlpha(0);
        label.setTranslationY(label.getHeight());
        label.animate().alpha(1f)
                .translationY(0)
                .setDuration(150).setListener(null)
                .start();
    }

    private void setEditText(final EditText editText) {
        this.editText = editText;

        this.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s)) {
                    if (label.getVisibility() == VISIBLE) hideLabel();
                } else {
                    // A label that is still VISIBLE but mid-hide counts as hidden, so typing
                    // during the fade-out brings it back.
                    if (label.getVisibility() != VISIBLE || labelHiding) showLabel();
                }
            }
        });

        this.editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                label.setActivated(hasFocus);
            }
        });

        label.setText(this.editText.getHint());
        // Text present when the field is attached shows the label at once, with no animation.
        if (!TextUtils.isEmpty(this.editText.getText())) label.setVisibility(VISIBLE);
    }

    @Override
    public final void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof EditText) {
            if (editText != null) {
                throw new IllegalArgumentException("We already have an EditText, can only have one");
            }
            LayoutParams flp = new LayoutParams(params);
            flp.gravity = Gravity.BOTTOM;
            // The top margin equals the label's text size in pixels, leaving room for the label
            // above the bottom-aligned field.
            flp.topMargin = (int) label.getTextSize();
            params = flp;
            setEditText((EditText) child);
        }
        super.addView(child, index, params);
    }

    public EditText getEditText() {
        return editText;
    }

    public TextView getLabel() {
        return label;
    }

    public void setLabelText(CharSequence text) {
        label.setText(text);
    }
}
