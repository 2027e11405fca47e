// Stand-in for TokenAutoComplete's TokenCompleteTextView: a MultiAutoCompleteTextView that turns
// completed text into token objects, each drawn in the text as the view getViewForObject gives.
// A token is made when a suggestion is picked, when a split character is typed (from the first
// suggestion, else from defaultObject of the typed text), when the view loses focus with text
// typed, and by addObject. Deleting into a token removes it, leaving what the deletion style
// says. The TokenListener hears each token added and removed. Tokens are never collapsed here.
package com.tokenautocomplete;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

public abstract class TokenCompleteTextView<T> extends MultiAutoCompleteTextView {

    public enum TokenDeleteStyle {
        _Parent,
        Clear,
        PartialCompletion,
        ToString
    }

    public interface TokenListener<T> {
        void onTokenAdded(T token);

        void onTokenRemoved(T token);
    }

    private final List<T> objects = new ArrayList<>();
    private final Tokenizer tokenizer = new SplitTokenizer();
    private TokenListener<T> listener;
    private char[] splitChar = {',', ';'};
    private TokenDeleteStyle deletionStyle = TokenDeleteStyle._Parent;
    private boolean allowDuplicates = true;
    private boolean allowCollapse = true;
    private T selectedObject;
    private boolean internalEdit;

    public TokenCompleteTextView(Context context) {
        super(context);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setTokenizer(tokenizer);
        addTextChangedListener(new TokenTextWatcher());
    }

    protected abstract View getViewForObject(T object);

    protected abstract T defaultObject(String completionText);

    public void setTokenListener(TokenListener<T> listener) {
        this.listener = listener;
    }

    public void setSplitChar(char[] splitChar) {
        this.splitChar = splitChar.clone();
    }

    public void setDeletionStyle(TokenDeleteStyle deletionStyle) {
        this.deletionStyle = deletionStyle;
    }

    public void allowDuplicates(boolean allow) {
        allowDuplicates = allow;
    }

    /** Kept for the library's API; this stand-in shows every token at all times. */
    public void allowCollapse(boolean allow) {
        allowCollapse = allow;
    }

    /** Adds the object as a token at the end of the text. */
    public void addObject(T object) {
        int end = getText().length();
        insertToken(end, end, object, "");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected CharSequence convertSelectionToString(Object selectedItem) {
        selectedObject = (T) selectedItem;
        return super.convertSelectionToString(selectedItem);
    }

    @Override
    protected void replaceText(CharSequence text) {
        clearComposingText();
        Editable editable = getText();
        int end = getSelectionEnd() < 0 ? editable.length() : getSelectionEnd();
        int start = tokenizer.findTokenStart(editable, end);
        String typed = editable.subSequence(start, end).toString().trim();
        T object = selectedObject != null ? selectedObject : defaultObject(typed);
        selectedObject = null;
        insertToken(start, end, object, typed);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            completeAt(getText().length());
        }
    }

    /** Makes a token of the text typed before end: the first suggestion, else defaultObject. */
    @SuppressWarnings("unchecked")
    private void completeAt(int end) {
        Editable editable = getText();
        int start = tokenizer.findTokenStart(editable, end);
        String typed = editable.subSequence(start, end).toString().trim();
        if (typed.isEmpty()) {
            return;
        }
        ListAdapter adapter = getAdapter();
        T object = adapter != null && adapter.getCount() > 0 ? (T) adapter.getItem(0) : defaultObject(typed);
        insertToken(start, end, object, typed);
        dismissDropDown();
    }

    private void insertToken(int start, int end, T object, String typed) {
        internalEdit = true;
        try {
            Editable editable = getText();
            if (object == null || (!allowDuplicates && objects.contains(object))) {
                editable.replace(start, end, "");
                return;
            }
            String label = String.valueOf(object) + splitChar[0];
            editable.replace(start, end, label + " ");
            editable.setSpan(new TokenSpan(object, typed), start, start + label.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            setSelection(start + label.length() + 1);
        } finally {
            internalEdit = false;
        }
        objects.add(object);
        if (listener != null) {
            listener.onTokenAdded(object);
        }
    }

    private boolean isSplitChar(char c) {
        for (char split : splitChar) {
            if (split == c) {
                return true;
            }
        }
        return false;
    }

    private class SplitTokenizer implements Tokenizer {
        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;
            while (i > 0 && !isSplitChar(text.charAt(i - 1))
                    && !(text instanceof Spanned && ((Spanned) text).getSpans(i - 1, i, TokenSpan.class).length > 0)) {
                i--;
            }
            while (i < cursor && text.charAt(i) == ' ') {
                i++;
            }
            return i;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int i = cursor;
            while (i < text.length() && !isSplitChar(text.charAt(i))) {
                i++;
            }
            return i;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            return text;
        }
    }

    /** Draws the token's view in place of its text. */
    private class TokenSpan extends ReplacementSpan {
        final T token;
        final String typed;
        final View view;

        TokenSpan(T token, String typed) {
            this.token = token;
            this.typed = typed;
            view = getViewForObject(token);
        }

        private void measure() {
            int maxWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            if (maxWidth <= 0) {
                maxWidth = getResources().getDisplayMetrics().widthPixels;
            }
            view.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            measure();
            if (fm != null) {
                int extra = view.getMeasuredHeight() - (fm.descent - fm.ascent);
                if (extra > 0) {
                    fm.ascent -= extra / 2;
                    fm.descent += extra - extra / 2;
                    fm.top = fm.ascent;
                    fm.bottom = fm.descent;
                }
            }
            return view.getMeasuredWidth();
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                int bottom, Paint paint) {
            canvas.save();
            canvas.translate(x, bottom - view.getHeight());
            view.draw(canvas);
            canvas.restore();
        }
    }

    /** Notices deletions into tokens and typed split characters. */
    private class TokenTextWatcher implements TextWatcher {
        private final List<TokenSpan> removed = new ArrayList<>();
        private int splitAt = -1;

        @Override
        @SuppressWarnings("unchecked")
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (internalEdit || count == 0 || !(s instanceof Spanned)) {
                return;
            }
            Spanned text = (Spanned) s;
            for (TokenSpan span : text.getSpans(start, start + count, TokenSpan.class)) {
                if (text.getSpanStart(span) < start + count && text.getSpanEnd(span) > start) {
                    removed.add(span);
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!internalEdit && before == 0 && count == 1 && isSplitChar(s.charAt(start))) {
                splitAt = start;
            }
        }

        @Override
        public void afterTextChanged(Editable text) {
            if (internalEdit) {
                return;
            }
            List<TokenSpan> spans = new ArrayList<>(removed);
            removed.clear();
            for (TokenSpan span : spans) {
                int start = text.getSpanStart(span);
                internalEdit = true;
                try {
                    if (start >= 0) {
                        int end = text.getSpanEnd(span);
                        text.removeSpan(span);
                        text.replace(start, end, deletionStyle == TokenDeleteStyle.PartialCompletion ? span.typed
                                : deletionStyle == TokenDeleteStyle.ToString ? String.valueOf(span.token) : "");
                    }
                } finally {
                    internalEdit = false;
                }
                objects.remove(span.token);
                if (listener != null) {
                    listener.onTokenRemoved(span.token);
                }
            }
            int at = splitAt;
            splitAt = -1;
            if (at >= 0 && at < text.length() && isSplitChar(text.charAt(at))) {
                internalEdit = true;
                text.delete(at, at + 1);
                internalEdit = false;
                completeAt(at);
            }
        }
    }
}
