/*
 * Shows a list of phrases in one of three modes picked from the fragment arguments: saved
 * favorites, search results for a word, or the phrases of one category. onCreateView reads the
 * arguments, opens the database helper, starts the speech engine, routes the adapter's row
 * callbacks back to this fragment and then fills the list through updateListView. The database
 * helper, the speech engine and the single speech dialog are shared by all callbacks; they are
 * created in onCreateView and released in onDestroyView, so the callbacks expect the view to be
 * alive. The speech dialog's play/stop button label holds the playback state and is changed both
 * by taps and by utterance progress events.
 */
package com.velvonia.app.phrasebooklib;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvonia.app.phrasebooklib.data.PhraseBook;
import com.velvonia.app.phrasebooklib.data.PhraseBookDbHelper;
import com.velvonia.app.phrasebooklib.dialog.EditDialog;
import com.velvonia.app.phrasebooklib.util.Common;
import com.velvonia.app.phrasebooklib.util.qab.ActionItem;
import com.velvonia.app.phrasebooklib.util.qab.QuickAction;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Row actions from the adapter (speak, edit, expand, favorite) all come back here, and the plain
 * click listener serves only the favorite sort menu.
 */
public class PhraseDetailFragment extends Fragment implements View.OnClickListener, PhraseDetailAdapter.OnPhraseEditClickListener, PhraseDetailAdapter.OnPhraseExpandClickListener, PhraseDetailAdapter.OnPhraseFavoriteClickListener, PhraseDetailAdapter.OnPhraseSpeechClickListener {

    private ListView mListView;
    private PhraseDetailAdapter mListAdapter;
    private ProgressBar mLoadingProgress;
    private TextView mFavorMenu;
    private RelativeLayout mTopFavor;

    private String mCategoryCd;
    private String mLanguageCd;
    private String mTargetLanguageCd;
    private String mTitle;
    private String mWord;
    /**
     * The mode flags are read once from the arguments; favorite mode is checked first, so it wins
     * if both flags are set.
     */
    private boolean mIsSearch = false;
    private boolean mIsFavorite = false;
    /**
     * Action id of the chosen favorite order: 1 recently saved, 2 ascending, 3 descending,
     * matching the popup items; it is passed as-is to getFavoritePhraseList.
     */
    private int mFavorOrderType = 1;

    /**
     * One dialog is reused for every speech request, and its listeners are rebound on each
     * request.
     */
    private Dialog mTTSDialog;
    private TextToSpeech mTextToSpeech;
    /**
     * Opened in onCreateView and closed and cleared in onDestroyView; every query here runs
     * synchronously on the calling thread.
     */
    private PhraseBookDbHelper mDB;

    public PhraseDetailFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail, container, false);

        // Arguments must be set before the fragment is shown; a null bundle would throw on the
        // next line.
        Bundle bundle = getArguments();
        mIsFavorite = bundle.getBoolean("isFavorite", false);
        mIsSearch = bundle.getBoolean("isSearch", false);
        mLanguageCd = bundle.getString("languageCd");
        mTargetLanguageCd = bundle.getString("targetLanguageCd");

        // Favorite mode takes its title from a string resource, while search mode leaves the
        // action bar title unchanged.
        if (mIsFavorite) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.favorite_title);
        } else {
            if (mIsSearch) {
                mWord = bundle.getString("word");
            } else {
                mTitle = bundle.getString("title");
                mCategoryCd = bundle.getString("categoryCd");
                // Category mode needs both a category code and a language code; if either is
                // missing, the host activity is finished and the inflated view is returned with no
                // list, dialog, database or engine set up.
                if (!mIsSearch && (mCategoryCd == null || mLanguageCd == null)) {
                    getActivity().finish();
                    return view;
                }

                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mTitle);
            }
        }

        // The favorite sort bar is shown or hidden by setLoading according to the mode.
        mTopFavor = (RelativeLayout) view.findViewById(R.id.favorite_top);
        mFavorMenu = (TextView) view.findViewById(R.id.favor_order);
        mFavorMenu.setOnClickListener(this);

        mListView = (ListView) view.findViewById(R.id.phrase_list);
        mLoadingProgress = (ProgressBar) view.findViewById(R.id.loading_progress);

        mTTSDialog = new Dialog(getActivity());
        mTTSDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTTSDialog.setContentView(R.layout.dialog_tts);

        // The database must be open before the adapter is built, because the adapter receives the
        // helper.
        mDB = new PhraseBookDbHelper(getActivity());
        mDB.openDatabase();

        // Engine start-up is asynchronous, and its readiness arrives later in onInit.
        initTextToSpeech();

        // All four listeners are attached before the first load, so every row the adapter builds
        // can report back here.
        mListAdapter = new PhraseDetailAdapter(getActivity(), mDB, mTargetLanguageCd);
        mListAdapter.setOnPhraseSpeechClickListener(this);
        mListAdapter.setOnPhraseEditClickListener(this);
        mListAdapter.setOnPhraseExpandClickListener(this);
        mListAdapter.setOnPhraseFavoriteListener(this);

        // The list is filled before the adapter is attached to the ListView.
        updateListView();

        mListView.setAdapter(mListAdapter);

        return view;
    }

    @Override
    public void onDestroyView() {
        // The dialog is dismissed, not cancelled: its cancel listener would run later from a
        // message, after the engine below is shut down and cleared.
        super.onDestroyView();

        if (mTTSDialog != null && mTTSDialog.isShowing()) {
            mTTSDialog.dismiss();
        }

        // stop() comes before shutdown() so that any speech still playing ends before the engine
        // is released.
        if (mTextToSpeech != null) {
            mTextToSpeech.stop();
            mTextToSpeech.shutdown();

            mTextToSpeech = null;
        }

        if (mDB != null) {
            mDB.closeDatabase();
            mDB = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the sort label registers this fragment as its click listener.
        if (v.getId() == R.id.favor_order) {
            showFavoriteOrderPopup(v);
        }
    }

    /**
     * The item ids 1 to 3 become mFavorOrderType when an item is picked; each item is added with
     * the popup's second flag set to true.
     */
    private void showFavoriteOrderPopup(View anchorView) {
        ActionItem actionRecently = new ActionItem(1, getString(R.string.recently_saved), null);
        ActionItem actionAscending = new ActionItem(2, getString(R.string.favor_ascending), null);
        ActionItem actionDescending = new ActionItem(3, getString(R.string.favor_descending), null);

        QuickAction popup = new QuickAction(getActivity(), LinearLayout.VERTICAL);
        popup.addActionItem(actionRecently, true);
        popup.addActionItem(actionAscending, true);
        popup.addActionItem(actionDescending, true);

        popup.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                // The order is kept in the field so that a later updateListView reloads the
                // favorites in the same order.
                mFavorOrderType = actionId;
                mFavorMenu.setText(source.getActionItem(pos).getTitle());

                setLoading(true);
                // The reload runs synchronously between the two setLoading calls and uses the
                // order just picked.
                List<PhraseBook> list = mDB.getFavoritePhraseList(mFavorOrderType);
                mListAdapter.setItems(list);
                mListView.setAdapter(mListAdapter);
                setLoading(false);
            }
        });

        popup.show(anchorView);
    }

    /**
     * Picks the data source by mode: favorites in the current order, search results by source
     * language code and word, or the phrases of a category. The final setLoading(false) makes the
     * list visible in every mode, so the final visibility comes from that call.
     */
    private void updateListView() {
        setLoading(true);

        if (mIsFavorite) {
            List<PhraseBook> list = mDB.getFavoritePhraseList(mFavorOrderType);
            // The adapter is switched to its favorite-list form before it gets the items.
            mListAdapter.setFavoriteList();
            mListAdapter.setItems(list);
        } else if (mIsSearch) {
            // Search matches against mLanguageCd, the source language, not the target language
            // given to the adapter.
            List<PhraseBook> list = mDB.getSearchList(mLanguageCd, mWord);

            if (list.size() < 1) {
                mLoadingProgress.setVisibility(View.GONE);
                mListView.setVisibility(View.GONE);
            } else {
                mLoadingProgress.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
            }

            // The search word goes to the adapter along with the results.
            mListAdapter.setWord(mWord);
            mListAdapter.setItems(list);
            mListAdapter.notifyDataSetChanged();
        } else {
            List<PhraseBook> list = mDB.getPhraseBookList(mCategoryCd, mLanguageCd);

            if (list.size() < 1) {
                mLoadingProgress.setVisibility(View.GONE);
                mListView.setVisibility(View.GONE);
            }

            mListAdapter.setItems(list);
        }

        setLoading(false);
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Only search mode reacts; in favorite or category mode the word is ignored and nothing
     * reloads.
     */
    public void search(String word) {
        if (mIsSearch) {
            mWord = word;

            updateListView();
        }
    }

    @Override
    public void onPhraseSpeechClick(String phrase, String languageCd) {
        // The Locale is built from the language code alone, with no country part, and the engine
        // is switched to it before the dialog speaks.
        Locale lang = new Locale(languageCd);

        mTextToSpeech.setLanguage(lang);
        textToSpeechDialog(phrase);
    }

    @Override
    public void onPhraseEditClick(final int position, final Integer phraseBookCd, String phrase, boolean isFavorite) {
        EditDialog editDialog = new EditDialog(getActivity(), phrase, isFavorite, new EditDialog.OnEditDialogClickListener() {
            @Override
            public void onEditDialogClickListener(int clickedType, String msg) {
                switch (clickedType) {
                    case 1:
                        // Always passes true, whatever the row's current isFavorite value was.
                        mListAdapter.setFavorite(position, phraseBookCd, msg, true);
                        break;
                    case 2:
                        onPhraseExpandClick(msg);
                        break;
                    default:
                        break;
                }
            }
        });

        editDialog.show();
    }

    @Override
    public void onPhraseExpandClick(String text) {
        Intent intent = new Intent(getActivity(), ExpandPhraseActivity.class);
        // The expanded-view activity receives the phrase under the "text" extra.
        intent.putExtra("text", text);

        getActivity().startActivity(intent);
    }

    @Override
    public void onPhraseFavoriteClick(final int position, final Integer phraseBookCd, final String phrase, final boolean isFavorite) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_ask);

        dialog.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        dialog.findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();

                    mListAdapter.setFavorite(position, phraseBookCd, phrase, isFavorite);
                }
            }
        });

        dialog.show();
    }

    /**
     * The progress bar and the list always have opposite visibility, and the sort bar shows in
     * favorite mode whether or not loading is on.
     */
    private void setLoading(boolean isLoading) {
        if (mIsFavorite) {
            mLoadingProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            mListView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
            mTopFavor.setVisibility(View.VISIBLE);
        } else {
            mLoadingProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            mListView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
            mTopFavor.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the message and rebinds all three listeners so they capture this message. If the dialog
     * is hidden, it is shown and speaking starts at once; if it is already showing, only the text
     * and listeners change.
     */
    private void textToSpeechDialog(final String message) {
        TextView textMessage = (TextView) mTTSDialog.findViewById(R.id.text_content);
        textMessage.setText(message);

        // Back press or an outside touch cancels the dialog, and cancelling stops speech.
        mTTSDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mTextToSpeech.stop();
            }
        });

        mTTSDialog.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTextToSpeech.stop();

                if (mTTSDialog != null && mTTSDialog.isShowing()) {
                    mTTSDialog.dismiss();
                }
            }
        });

        mTTSDialog.findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView btnRead = (TextView) v;

                // The button's own label is the state: a label equal to the stop string means
                // speech is playing.
                if (btnRead.getText().equals(getString(R.string.stop))) {
                    mTextToSpeech.stop();
                    btnRead.setText(getString(R.string.play));
                } else {
                    // From API 21 speak takes a Bundle plus an utterance id; older versions take a
                    // HashMap. Both paths set an id, which lets the progress listener receive
                    // events: at 12345 ms the id is "ID12345".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Bundle params = new Bundle();
                        params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ID" + System.currentTimeMillis());

                        // QUEUE_FLUSH drops any utterance still queued, so replay restarts from
                        // the beginning.
                        mTextToSpeech.speak(message, TextToSpeech.QUEUE_FLUSH, params, params.getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
                    } else {
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ID" + System.currentTimeMillis());

                        mTextToSpeech.speak(message, TextToSpeech.QUEUE_FLUSH, params);
                    }

                    // The label changes to stop at once rather than waiting for onStart, which
                    // sets the same label again.
                    btnRead.setText(getString(R.string.stop));
                }
            }
        });

        if (mTTSDialog != null && !mTTSDialog.isShowing()) {
            mTTSDialog.show();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Bundle params = new Bundle();
                params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ID" + System.currentTimeMillis());

                // The first playback starts automatically when the dialog opens; the button then
                // toggles stop and replay.
                mTextToSpeech.speak(message, TextToSpeech.QUEUE_FLUSH, params, params.getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
            } else {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ID" + System.currentTimeMillis());

                mTextToSpeech.speak(message, TextToSpeech.QUEUE_FLUSH, params);
            }
        }
    }

    private void initTextToSpeech() {
        // Building the engine on the application context keeps it from holding the activity, and
        // the last argument asks for that engine package by name.
        mTextToSpeech = new TextToSpeech(getActivity().getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Any status other than ERROR counts as ready; the progress listener is attached
                // only when the named engine package is installed, so otherwise the play button
                // label is not updated by speech events. A detached fragment sets nothing up.
                if (status != TextToSpeech.ERROR && getActivity() != null) {
                    // Without the Google TTS engine, ask the user to install it
                    if (!Common.isPackageInstalled(getActivity().getPackageManager(), "com.google.android.tts")) {
                        Common.confirmTextSpeechDialog(getActivity(), mTextToSpeech);
                    } else {
                        mTextToSpeech.setOnUtteranceProgressListener(ttsListener);
                    }
                }
            }
        }, "com.google.android.tts");
    }

    /**
     * Assigned when the fragment is constructed, so it already exists when onInit attaches it.
     */
    private UtteranceProgressListener ttsListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            final Activity activity = getActivity();
            if (mTTSDialog != null && activity != null) {
                // Utterance callbacks may arrive off the main thread, so the label change is
                // posted to the UI thread; getActivity() returns null once the fragment is
                // detached, so it is read once above and a late callback changes nothing.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView btnRead = (TextView) mTTSDialog.findViewById(R.id.positiveButton);
                        btnRead.setText(activity.getString(R.string.stop));
                    }
                });
            }
        }

        @Override
        public void onDone(String utteranceId) {
            final Activity activity = getActivity();
            if (mTTSDialog != null && activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView btnRead = (TextView) mTTSDialog.findViewById(R.id.positiveButton);
                        btnRead.setText(activity.getString(R.string.play));
                    }
                });
            }
        }

        // This single-argument form is abstract in UtteranceProgressListener and must be
        // overridden; here it does nothing.
        @Override
        public void onError(String utteranceId) {
        }

        @Override
        public void onError(String utteranceId, int errorCode) {
            // The base implementation of this two-argument form forwards to the single-argument
            // onError above.
            super.onError(utteranceId, errorCode);
        }
    };
}
