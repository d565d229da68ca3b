/*
 * Every constructor appends one shared, stateless InputFilter after any filters already set, so
 * those filters still apply. The filter sees each inserted or replaced piece of text and returns
 * it without the characters it drops.
 */
package android.goscam.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that drops special characters: it keeps letters, digits, spaces, '_' and '-'.
 */
public class NonSpecCharEditText extends EditText {

	private static final InputFilter NON_SPEC_CHAR = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			StringBuilder kept = null;
			for (int i = start; i < end; i++) {
				char c = source.charAt(i);
				// isLetterOrDigit accepts letters and digits of any script, not only ASCII.
				boolean keep = Character.isLetterOrDigit(c) || c == ' ' || c == '_' || c == '-';
				// The copy starts at the first dropped character: for "ab#c" it takes "ab", skips
				// '#', appends 'c' and returns "abc".
				if (!keep && kept == null)
					kept = new StringBuilder(source.subSequence(start, i));
				else if (keep && kept != null)
					kept.append(c);
			}
			return kept; // null keeps the source as it is
		}
	};

	public NonSpecCharEditText(Context context) {
		super(context);
		init();
	}

	public NonSpecCharEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NonSpecCharEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		InputFilter[] old = getFilters();
		InputFilter[] filters = new InputFilter[old.length + 1];
		System.arraycopy(old, 0, filters, 0, old.length);
		filters[old.length] = NON_SPEC_CHAR;
		setFilters(filters);
	}
}
