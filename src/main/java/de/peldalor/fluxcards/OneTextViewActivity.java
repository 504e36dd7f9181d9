/*
 * Displays HTML text passed in the intent under EXTRA_TEXT, with tappable links. The intent must
 * carry extras, since they are read without a null check, and the text must be non-null.
 */
package de.peldalor.fluxcards;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class OneTextViewActivity extends Activity {

	public static final String EXTRA_TEXT = "text";

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.one_text_view);

        Bundle extras = getIntent().getExtras();
        TextView textView = (TextView) findViewById(R.id.the_text_view);
        
        String text = extras.getString(EXTRA_TEXT);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(Html.fromHtml(text));
	}
}
