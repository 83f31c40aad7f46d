package duas.rabbana;

import android.content.Context;
import android.icu.text.ArabicShaping;
import android.icu.text.ArabicShapingException;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Arabic text helpers: joins the letters into their presentation forms and right-aligns
 * views that show Arabic.
 */
public class ArabicUtilities {

	private static final ArabicShaping SHAPING = new ArabicShaping(ArabicShaping.LETTERS_SHAPE);

	public static String reshapeSentence(String sentence) {
		try {
			return SHAPING.shape(sentence);
		} catch (ArabicShapingException e) {
			return sentence;
		}
	}

	public static TextView getArabicEnabledTextView(Context context, TextView textView) {
		if (textView.getText().toString().matches("(?s).*[\u0600-\u06FF\uFB50-\uFDFF\uFE70-\uFEFF].*"))
			textView.setGravity(Gravity.RIGHT);
		return textView;
	}
}
