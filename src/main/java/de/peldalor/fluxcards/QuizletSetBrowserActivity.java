/*
 * Searches a remote card-set API by text and fills a list with the matching sets, loading further
 * result pages as the user scrolls toward the end. search() resets the paging state and calls
 * loadSetsForPage, which starts a SearchAsyncTask; that task parses the JSON off the main thread
 * and posts each result to QuizletHandler, which updates the adapter and views on the main thread.
 * Tapping a row starts RetrieveCardSet, which downloads the set, pre-caches its images and asks
 * whether to swap question and answer before writing the cards to the database. lastLoadedPage,
 * maxPage and maxRequestedPage are shared between the scroll listener and the background task and
 * decide which page may be requested next.
 */
package de.peldalor.fluxcards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.stream.JsonReader;

import de.peldalor.fluxcards.connectors.DbConnector;
import de.peldalor.fluxcards.connectors.QuizletConnector;
import de.peldalor.fluxcards.entity.Card;
import de.peldalor.fluxcards.entity.CardSide;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class QuizletSetBrowserActivity extends Activity implements IFileUser{

	/**
	 * Message codes sent by SearchAsyncTask and dispatched by QuizletHandler.handleMessage.
	 */
	private static final int MSG_TOTAL_RESULTS = 0;
	private static final int MSG_LOADING_RESULTS_STARTED = 1;
	private static final int MSG_ADD_SET = 2;
	private static final int MSG_LOADING_FAILED = 3;


	/**
	 * Filled from the "page" and "total_pages" fields of each response; both start at 0, so no
	 * further page is requested before the first response arrives.
	 */
	private int lastLoadedPage = 0;
	private int maxPage = 0;
	private EditText editText;
	private TextView infoTextView;
	private ArrayAdapter<QuizletSetBrowserActivity.QuizletSetMetaInfo> arrayAdapter;
	/**
	 * Highest page already requested; loadSetsForPage ignores any page at or below it, so repeated
	 * scroll callbacks do not start duplicate downloads.
	 */
	private int maxRequestedPage;
	/**
	 * Holds the URL-encoded term; it stays null until the first search, and loadSetsForPage does
	 * nothing while it is null.
	 */
	private String searchTerm;
	/**
	 * Created together with the activity on the main thread, so its messages are handled where the
	 * adapter and views may be changed.
	 */
	private final QuizletHandler handler = new QuizletHandler(this);
	private FileCacher fileCacher;
	private ListView listView;
	private View progressBar;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quizlet_card_set_finder);
		
		fileCacher = new FileCacher(this, getContentResolver());
		
		final Button button = (Button) findViewById(R.id.quizletSearchButton);
		editText = (EditText) findViewById(R.id.quizletSearchEditText);
		listView = (ListView) findViewById(R.id.quizletSearchListView);
		infoTextView = (TextView) findViewById(R.id.quizletInfoTextView);
		progressBar = findViewById(R.id.progressBar2);
		// Hidden until a search or a further page starts loading.
		progressBar.setVisibility(View.GONE);
		

		arrayAdapter = new ArrayAdapter<QuizletSetBrowserActivity.QuizletSetMetaInfo>(this, android.R.layout.simple_list_item_1);
		listView.setAdapter(arrayAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View arg1, int index,
					long arg3) {
				askDownloadQuestion(index);
			}

		});
		
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	// The keyboard's search key runs the same search as the button; returning true
            	// consumes the action.
            	if (actionId == EditorInfo.IME_ACTION_SEARCH){
        			search();
        			return true;
        		}
        		else
        			return false;
            }
        });
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}

			// load the next page once the list is scrolled close to its end
			@Override
			public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires when fewer than ten rows remain below the visible ones, e.g. 50 rows with
				// the first visible at 35 and 6 visible gives 41 > 40; with fewer than ten rows in
				// total it is always true.
				if (firstVisibleItem + visibleItemCount > totalItemCount - 10){
					// Only asks for a page the last response reported as existing, e.g.
					// lastLoadedPage 2 and maxPage 5 requests page 3.
					if (lastLoadedPage < maxPage) {
						progressBar.setVisibility(View.VISIBLE);
						loadSetsForPage(lastLoadedPage + 1);
					}
				}
			}
		});
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				search();
				
			}
		});
		
	}

	private void search() {
		searchTerm = editText.getText().toString();
		// Terms of three characters or fewer are silently ignored, e.g. "cat" does nothing while
		// "cats" searches.
		if (searchTerm.length() > 3){
			try {
				// Encoded so the term can be appended to the query string, e.g. "la casa" becomes
				// "la+casa".
				searchTerm = URLEncoder.encode(searchTerm, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return;
			}
			// Resetting maxRequestedPage lets page 1 pass the guard in loadSetsForPage; the old
			// rows are cleared only once page 1 of the new result arrives.
			maxRequestedPage = 0;
			lastLoadedPage = 0;
			maxPage = 0;
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			progressBar.setVisibility(View.VISIBLE);
			loadSetsForPage(1);

		}
	}

	/**
	 * The index comes straight from the list click, so it matches the adapter position; confirming
	 * starts the download in RetrieveCardSet.
	 */
	private void askDownloadQuestion(int index) {
		final QuizletSetMetaInfo quizletSetMetaInfo = arrayAdapter.getItem(index);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(QuizletSetBrowserActivity.this);
		builder.setTitle(R.string.download_question_title);
		String msg = getString(R.string.download_question, quizletSetMetaInfo.title, quizletSetMetaInfo.created_by, quizletSetMetaInfo.term_count);
		builder.setMessage(msg);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				new RetrieveCardSet().execute(quizletSetMetaInfo);
			}
		});
		builder.show();
	}
	
	
    /**
     * Shown after the cards were written; "finish" closes the activity, while the other button
     * only dismisses the dialog.
     */
    private void notifyUserWhenDone(final boolean swapped){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.import_successfull);
		if (swapped) builder.setMessage(R.string.swapped_and_imported);
		else builder.setMessage(R.string.imported);
		builder.setPositiveButton(R.string.finish, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.setNegativeButton(R.string.stay_on_page, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.show();
    }
	

	/**
	 * Downloads the chosen set, caches its images and prepares the swap dialog in the background;
	 * the builder field carries that dialog to onPostExecute, which shows it on the main thread,
	 * and the chosen button then writes the cards.
	 */
	class RetrieveCardSet extends AsyncTask<QuizletSetMetaInfo, Void, Void>{

		AlertDialog.Builder builder;
		@Override
		protected Void doInBackground(QuizletSetMetaInfo... params) {
			final QuizletSetMetaInfo quizletSetMetaInfo = params[0];
			// The same name is given to the connector and then used as the key to find the set's
			// cards in the map it returns.
			final String setName = quizletSetMetaInfo.created_by + ": " + quizletSetMetaInfo.title;
			final QuizletConnector quizletConnector = new QuizletConnector(quizletSetMetaInfo.id, setName);
			final DbConnector dbConnector = new DbConnector(QuizletSetBrowserActivity.this);
			
			
			final Map<String, List<Card>> cardSets = quizletConnector.read();
			 
			cacheImages(cardSets);
			builder = new AlertDialog.Builder(QuizletSetBrowserActivity.this);
			builder.setTitle(R.string.swap_question_and_answer);
			String message = getString(R.string.swap_question_and_answer_message);
			message += "\n";
			final List<Card> cardSet = cardSets.get(setName);
			// Previews at most the first three cards; a shorter set shows all of its cards.
			for(int i = 0; i<3 && i<cardSet.size(); i++){
				Card card = cardSet.get(i);
				message += getString(R.string.quizlet_list_question)+": "+card.getQuestion().getText()+"\n";
				message += getString(R.string.quizlet_list_answer)+": "+card.getAnswer().getText()+"\n\n";
			}
			builder.setMessage(message);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					// Swapping changes the Card objects held in cardSets, so the following write
					// stores the swapped sides.
					swapQuestionsAndAnswers(cardSet);
					dbConnector.write(cardSets);
					notifyUserWhenDone(true);
				}

			private void swapQuestionsAndAnswers(List<Card> cardSet) {
				for (Card card : cardSet){
					CardSide tmp = card.getAnswer();
					card.setAnswer(card.getQuestion());
					card.setQuestion(tmp);
				}
			}});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					dbConnector.write(cardSets);
					notifyUserWhenDone(false);
				}
			});
			return null;
		}

		private void cacheImages(final Map<String, List<Card>> cardSets) {
			// A set drops repeated URLs, so an image used by several cards is passed to the cacher
			// once.
			Set<String> urls = new HashSet<String>();
			for (List<Card> list : cardSets.values()){
				for (Card card : list){
					urls.add(card.getQuestion().getImageUrl());
					urls.add(card.getAnswer().getImageUrl());
				}
					
					
			}
			fileCacher.cacheFiles(urls.toArray(new String[0]));
		}
		
		@Override
		protected void onPostExecute(Void result) {
			builder.show();
		}
	}
	
	/**
	 * Filled by readSet from the JSON keys of the same names; toString gives the text the list row
	 * shows.
	 */
	private class QuizletSetMetaInfo {
		public long id;
		public String title;
		public String created_by;
		public int term_count;
		
		public String toString(){
			return title +" by "+created_by+" ("+term_count+" cards)";
		}
	}

	private class SearchAsyncTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... request) {

			// Arguments as passed by loadSetsForPage: the request URL, then the page number as a
			// string.
			final String url = request[0];
			final int page = Integer.parseInt(request[1]);
			HttpClient hc = new DefaultHttpClient();
			try{
			    HttpGet get = new HttpGet(url);
			    HttpResponse rp = hc.execute(get);

			if (rp.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				InputStream inputStream = rp.getEntity().getContent();
				final JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
				reader.beginObject();
				// Only page 1 clears the list, so later pages append; the clear is queued before
				// any set of this page is posted, so it runs first.
				if (page == 1) handler.sendEmptyMessage(MSG_LOADING_RESULTS_STARTED);
				while (reader.hasNext()){
				  final String name = reader.nextName();
				  if ("total_results".equals(name)){
					  Long totalResults = reader.nextLong();
					  Message msg = new Message();
					  msg.what = MSG_TOTAL_RESULTS;
					  msg.obj = totalResults;
					  handler.sendMessage(msg);
				  }else if ("total_pages".equals(name)){
					  // Written directly on the background thread; the scroll listener reads it on
					  // the main thread.
					  maxPage = reader.nextInt();
				  }else if ("page".equals(name)){
					  lastLoadedPage = reader.nextInt();
				  }else if ("image_set_count".equals(name)){
					  reader.skipValue();
				  }else if ("lastLoadedPage".equals(name)){
					  reader.skipValue();
				  }else if ("sets".equals(name)){
					  getSets(reader);
				  }else{
					  reader.skipValue();
				  }
				}
				reader.close();
				inputStream.close();

			 } else {
				// A status other than 200, like an IOException below, shows the failure text and
				// hides the progress bar.
				handler.sendEmptyMessage(MSG_LOADING_FAILED);
			 }
			}catch(IOException e){
				handler.sendEmptyMessage(MSG_LOADING_FAILED);
			}finally{
				// Runs whether parsing succeeded or failed, releasing the client's connections.
				hc.getConnectionManager().shutdown();
			}
		    return null;
		}
		
		private void getSets(JsonReader reader) throws IOException {
			reader.beginArray();
			while (reader.hasNext()){
				readSet(reader);
			}
			reader.endArray();
		}
		
		/**
		 * Keys other than the four known ones are logged and skipped; a missing key leaves its
		 * field at the default (null text, 0 number). Each set is posted on its own, so rows
		 * appear while the page is still being parsed.
		 */
		private void readSet(JsonReader reader) throws IOException {
			QuizletSetMetaInfo set = new QuizletSetMetaInfo();
			reader.beginObject();
			while (reader.hasNext()){
				String name = reader.nextName();
				if ("title".equals(name)){
					set.title = reader.nextString();
				}else if ("id".equals(name)){
					set.id = reader.nextLong();
				}else if ("created_by".equals(name)){
					set.created_by = reader.nextString();
				}else if ("term_count".equals(name)){
					set.term_count = reader.nextInt();
				}else{
					Log.w("FluxCards", "QuizletSetBrowserActivity.SearchAsyncTask.readSet: skipping "+name);
					reader.skipValue();
				}
			}
			Message msg = new Message();
            msg.what = MSG_ADD_SET;
            msg.obj = set;
            handler.sendMessage(msg);
			reader.endObject();
		}
		
		
	}

	private void loadSetsForPage(final int page) {
		if (searchTerm == null) return;


		// Example: page 2 was requested and lastLoadedPage is still 1, so further scroll calls
		// asking for page 2 return here.
		if (page <= maxRequestedPage) return;
		maxRequestedPage = page;

		String url = Constants.setApi();
		// The query carries the client id, whitespace=0, the encoded term and the page number.
		url += "search/sets?client_id="+Constants.QUIZLET_CLIENT_ID+"&whitespace=0&q="+searchTerm+"&page="+page;


		new SearchAsyncTask().execute(url, page+"");
		}

	/**
	 * Static and holding only a weak reference, so queued messages do not keep the activity alive;
	 * messages arriving after it was collected are dropped.
	 */
	private static class QuizletHandler extends Handler {

	    private final WeakReference<QuizletSetBrowserActivity> mActivity;

	    public QuizletHandler(QuizletSetBrowserActivity activity) {
	        mActivity = new WeakReference<QuizletSetBrowserActivity>(activity);
	    }

	    @Override
	    public void handleMessage(Message msg) {
	    	QuizletSetBrowserActivity activity = mActivity.get();
	        if (activity != null) {
	          switch (msg.what) {
	          case MSG_TOTAL_RESULTS:
	        	  Long totalCount = (Long) msg.obj;
	        	  String string = activity.getString(R.string.quizlet_found_sets, totalCount);
	        	  activity.infoTextView.setText(string);
	        	  // Every response carries the total, so a page without sets hides the bar too.
	        	  activity.progressBar.setVisibility(View.GONE);
	        	  break;
	          case MSG_LOADING_RESULTS_STARTED:
	        	  // Empties the previous results when page 1 of a search arrives.
	        	  activity.arrayAdapter.clear();
	        	  break;
	          case MSG_ADD_SET:
	        	  QuizletSetMetaInfo set = (QuizletSetMetaInfo)msg.obj;
	        	  activity.arrayAdapter.add(set);
	        	  // The bar is hidden as soon as the first set of a page is shown.
	        	  activity.progressBar.setVisibility(View.GONE);
	        	  break;
	          case MSG_LOADING_FAILED:
	        	  activity.progressBar.setVisibility(View.GONE);
	        	  activity.infoTextView.setText(R.string.quizlet_failed_loading);
	        	  break;
	          default:
	          }
	        }
	   }
	};


	/**
	 * Views may only be touched on the main thread, so the status text is set through
	 * runOnUiThread.
	 */
	@Override
	public void onFileReady(final String cache, final String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				infoTextView.setText(url+" downloaded \u2026");
			}
		});
	}

	/**
	 * Both toasts report that images cannot be cached; the download itself goes on.
	 */
	@Override
	public void onStorageNotReady() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(QuizletSetBrowserActivity.this, "External Storage not ready!", Toast.LENGTH_LONG).show();
				Toast.makeText(QuizletSetBrowserActivity.this, "Can't pre-cache images for offline use.", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Clears the download status once the cacher reports that every file is ready.
	 */
	@Override
	public void onAllFilesReady() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				QuizletSetBrowserActivity.this.infoTextView.setText("");
			}
		});
	}

	@Override
	public void onStartDownload() {
	}
}
