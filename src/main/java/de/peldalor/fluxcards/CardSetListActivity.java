/*
 * Shows every card set with its card count and lets the user pick one set or several, returning
 * the chosen names as a String array in CARD_SET_NAMES_EXTRA. onCreate decides the choice mode and
 * which names start checked. init fills the list from fetchAllCardSets and wires the buttons.
 * returnResult strips the count from each checked label and passes the names to finish(List).
 */
package de.peldalor.fluxcards;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import de.peldalor.fluxcards.database.CardsDbAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CardSetListActivity extends Activity {
	public static final String MULTIPLE_CHOICE = "multipleChoice";
	public static final String CARD_SET_NAMES_EXTRA = "cardSetNameExtra";
	private CardsDbAdapter dbAdapter;
	private ListView list;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_set_list);

		this.dbAdapter = CardsDbAdapter.getInstance(this);
		Set<String> cardSetNames = new HashSet<String>();
		Bundle extras = getIntent().getExtras();
		// With no extras, or with no MULTIPLE_CHOICE key, the list is multiple choice.
		boolean multipleChoice = extras == null || extras.getBoolean(MULTIPLE_CHOICE, true);
		// When creating a shortcut, only a single card set can be chosen;
		// ignore whatever extras are here
		if(this instanceof AddWordShortcutActivity) {
			multipleChoice = false;
		} else if(extras != null && multipleChoice && extras.containsKey(CARD_SET_NAMES_EXTRA)) {
			String[] namesArray = extras.getStringArray(CARD_SET_NAMES_EXTRA);
			if (namesArray != null) {
				for (String cardSetName : namesArray) {
					cardSetNames.add(cardSetName);
				}
			}
		}

		init(multipleChoice, cardSetNames);
	}

	/**
	 * 
	 * @param multipleChoice
	 *            - Single choice or multiple?
	 * @param cardSetNames
	 *            names that are to be checked, if it's a multiple choice
	 *            (ignored otherwise)
	 */
	private void init(boolean multipleChoice, Set<String> cardSetNames) {
		// Adapt some inits according to whether we're single or multiple choice
		int choiceMode;
		int listLayout;
		if (multipleChoice) {
			choiceMode = ListView.CHOICE_MODE_MULTIPLE;
			listLayout = android.R.layout.simple_list_item_multiple_choice;
		} else {
			choiceMode = ListView.CHOICE_MODE_SINGLE;
			listLayout = android.R.layout.simple_list_item_1;
			// In single choice, tapping an item returns the result at once, so the OK button is
			// hidden.
			findViewById(R.id.ok).setVisibility(View.INVISIBLE);
		}

		Cursor c = this.dbAdapter.fetchAllCardSets();
		int colCardSet = c.getColumnIndexOrThrow("cardSet");
		int colCount = c.getColumnIndexOrThrow("count");
		List<String> arrayAdapterList = new ArrayList<String>();
		while (c.moveToNext()) {
			String cardSet = c.getString(colCardSet);
			String count = c.getString(colCount);
			// For example, a set "Verbs" with 12 cards is listed as "Verbs (12)".
			String listItem = cardSet + " (" + count + ")";
			arrayAdapterList.add(listItem);
		}

		String[] array = arrayAdapterList.toArray(new String[] {});

		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, listLayout, array);
		this.list = (ListView) findViewById(R.id.listView);
		this.list.setChoiceMode(choiceMode);

		this.list.setAdapter(aa);

		if (!multipleChoice) {
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// In CHOICE_MODE_SINGLE the ListView checks the tapped item before calling
					// this listener, so returnResult finds it among the checked positions.
					returnResult();
				}
			});
		} else {
			// Checks each set whose name was passed in CARD_SET_NAMES_EXTRA.
			int count = this.list.getAdapter().getCount();
			for (int i = 0; i < count; ++i) {
				// select only queried card sets
				c.moveToPosition(i);
				String name = c.getString(0);
				boolean selected = cardSetNames.contains(name);

				this.list.setItemChecked(i, selected);
			}
		}
		c.close();

		Button ok = (Button) findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				returnResult();
			}
		});

		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Cancel returns RESULT_CANCELED with no data.
				setResult(RESULT_CANCELED);
				finish();
			}

		});
	}

	private void returnResult() {
		List<String> cardSetNames = new ArrayList<String>();
		SparseBooleanArray positions = this.list.getCheckedItemPositions();
		for (int i = 0; i < this.list.getAdapter().getCount(); ++i) {
			if (positions.get(i, false)) {
				String cardSet = (String) this.list.getAdapter().getItem(i);
				// remove the number of cards from the item
				cardSet = cardSet.substring(0, cardSet.lastIndexOf(" "));
				cardSetNames.add(cardSet);
			}
		}
		finish(cardSetNames);
	}

	/**
	 * 
	 * @param cardSetsToReturn
	 *            names of the card sets from the result of this activity
	 */
	protected void finish(List<String> cardSetsToReturn) {
		Intent data = new Intent();
		// If nothing is checked, the array is empty but still present.
		data.putExtra(CARD_SET_NAMES_EXTRA, cardSetsToReturn.toArray(new String[0]));
		setResult(RESULT_OK, data);
		finish();
	}
}
