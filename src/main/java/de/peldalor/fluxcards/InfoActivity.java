/*
 * Shows the FAQ. The question and answer string arrays are paired by index and joined into one
 * HTML string with bold questions and line breaks, which is rendered with tappable links.
 */
package de.peldalor.fluxcards;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

/**
 * Shows the FAQ as formatted text
 */
public class InfoActivity extends Activity {
	
	 @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.one_text_view);
		TextView textView = (TextView) findViewById(R.id.the_text_view);
		
		String text = getFAQText();
		
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setText(Html.fromHtml(text));
	}

	private String getFAQText() {
		String text = "";
		String[] questions = getResources().getStringArray(R.array.faq_questions);
		String[] answers = getResources().getStringArray(R.array.faq_answers);
		// Answers must have at least as many entries as questions, or answers[i] throws; any extra
		// answers are ignored.
		for (int i=0; i<questions.length; i++) {
			text += getQuestionAnswer(questions[i], answers[i]);
		}
		return text;
	}

	private String getQuestionAnswer(String question, String answer) {
		// Newlines become <br> because Html.fromHtml ignores plain line breaks; for example,
		// "Why?" and "Because" give <b>Why?</b><br>Because<br><br>.
		return "<b>" + question.replace("\n", "<br>") + "</b><br>" + answer.replace("\n", "<br>") + "<br><br>";
	}
}
