/*
 * Lists the cards that match a search text and rebuilds the list's cursor and adapter each time
 * the search field changes. Clicking a bound row view opens card management for that card.
 * onCreate builds the first list with an empty filter. refreshList binds five columns to row views
 * and releases the previous adapter's cursor.
 */
package de.peldalor.fluxcards;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import de.peldalor.fluxcards.database.CardsDbAdapter;

public class CardListActivity extends Activity {
	private CardsDbAdapter dbAdapter;
	private ListView list;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// creating views, etc
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_list);
		dbAdapter = CardsDbAdapter.getInstance(this);

		EditText searchText = (EditText) findViewById(R.id.wordListSearchEditText);
		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each text change rebuilds the list, and the CharSequence is turned into a String
				// by concatenation.
				refreshList(s + "");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		refreshList("");
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// keep the soft keyboard hidden
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	private void refreshList(String filterString) {
		int listLayout = R.layout.question_answer_meta;

		// The text is wrapped in percent signs before it reaches the query, so "cat" becomes
		// "%cat%" and an empty search gives "%%".
		String filter = "%" + filterString + "%";
		Cursor cursor = dbAdapter.fetchAllCardsForOverview(filter);

		startManagingCursor(cursor);


		String[] from = new String[] { "question", "answer", "cardSet",
				"streak", "dueTime" };
		int[] to = new int[] { R.id.question, R.id.answer, R.id.card_set_label,
				R.id.streak_label, R.id.due_label };


		SimpleCursorAdapter listAdapter =  new SimpleCursorAdapter(this,
						listLayout, cursor, from, to);
		listAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// Returning false below keeps the default text binding, so this binder only
				// attaches a click listener that carries the row's _id, read at bind time.
				final long id = cursor.getLong(cursor.getColumnIndex("_id"));
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Toast.makeText(CardListActivity.this, "id is "
								+ id, Toast.LENGTH_SHORT).show();
						Intent myIntent = new Intent(CardListActivity.this,
								CardManagementActivity.class);
						myIntent.putExtra("_id", id);

						startActivityForResult(myIntent, 1);
					}
				});
				
				return false;
			}
		});
		if (list != null) {
			// The cursor of the last filter is closed, not kept open until destroy.
			Cursor oldCursor = ((SimpleCursorAdapter) list.getAdapter()).getCursor();
			stopManagingCursor(oldCursor);
			oldCursor.close();
		}
		// The list field stays null until the first refresh, which is why the old-cursor release
		// above is skipped on that first call.
		list = (ListView) findViewById(R.id.listView);
		list.setAdapter(listAdapter);
	}
}
