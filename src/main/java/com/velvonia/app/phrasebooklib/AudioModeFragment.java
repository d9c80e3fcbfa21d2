/*
 * Lets the user pick phrase categories and favorites, then reads the chosen phrases aloud one
 * after another with TextToSpeech inside a dialog. onCreateView builds the category list, starts
 * the speech engine and loads categories on a worker thread into mCategories and mPhraseMap, which
 * the adapter turns into rows. Play loads mPhraseList on a worker thread, then on the UI thread
 * sets the engine language and shows the dialog. While mPlayFlag is set, each finished utterance
 * posts a delayed message to mHandler, which advances mCurrentPlayIndex and calls play() again
 * until the list runs out, when stop(true) rewinds to the first phrase.
 */
package com.velvonia.app.phrasebooklib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.velvonia.app.phrasebooklib.data.PhraseBook;
import com.velvonia.app.phrasebooklib.data.PhraseBookCategory;
import com.velvonia.app.phrasebooklib.data.PhraseBookDbHelper;
import com.velvonia.app.phrasebooklib.util.Common;
import com.google.api.client.util.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AudioModeFragment extends Fragment implements View.OnClickListener {

    private TextToSpeech mTextToSpeech;
    /**
     * Maps each master category code to its sub-category list. The worker thread in
     * loadCategoryList fills it, and the adapter reads it to build each row's subtitle.
     */
    private HashMap<String, List<PhraseBookCategory>> mPhraseMap = Maps.newHashMap();
    private List<PhraseBookCategory> mCategories;
    private CheckBox mListenAllCheckBox;
    private CheckBox mFavoriteCheckBox;

    private ListView mListView;
    private AudioModeListAdapter mListAdapter;
    private Dialog mTTSDialog;

    /**
     * Phrases to speak, in order: favorites first (their userPhrase), then the phrase of each
     * checked master category in list order.
     */
    private List<String> mPhraseList = new ArrayList<>();
    /**
     * True while playback is running. stop() clears it, and the utterance callback and mHandler
     * check it before moving on to the next phrase.
     */
    private boolean mPlayFlag = false;
    /**
     * Index in mPhraseList of the phrase being shown or spoken. It survives reopening the dialog
     * and is only reset when out of range or by stop(true).
     */
    private int mCurrentPlayIndex = 0;

    /**
     * Set while loadPhraseList runs and cleared in its callback, so extra Play taps do not start
     * overlapping loads.
     */
    private boolean mLoading = false;

    @Override @Nullable public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_mode, container, false);
        // The header is inflated without a parent so it can be handed to addHeaderView. It holds
        // the favorites checkbox.
        View header = inflater.inflate(R.layout.row_audio_mode_header, null, false);

        mListenAllCheckBox = (CheckBox) view.findViewById(R.id.checkbox_listen_all);
        mFavoriteCheckBox = (CheckBox) header.findViewById(R.id.checkbox_favorite);
        // Both boxes start checked, so by default favorites and every category are included.
        mListenAllCheckBox.setChecked(true);
        mFavoriteCheckBox.setChecked(true);
        mListenAllCheckBox.setOnClickListener(this);
        mFavoriteCheckBox.setOnClickListener(this);
        view.findViewById(R.id.btn_play).setOnClickListener(this);

        mListView = (ListView) view.findViewById(R.id.phrase_list);
        // The adapter gets the listen-all box so getView can force rows checked while it is on,
        // and row clicks can clear it.
        mListAdapter = new AudioModeListAdapter(getActivity(), mListenAllCheckBox);
        mListView.setAdapter(mListAdapter);
        // The header takes the first ListView position, but the row listeners read the adapter
        // index stored in the checkbox tag, so that offset does not matter.
        mListView.addHeaderView(header);

        // Engine setup is asynchronous and finishes in onInit, while the category load runs in
        // parallel.
        initTextToSpeech();
        loadCategoryList();

        return view;
    }

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The action bar title is set only when the fragment is hosted by MainActivity.
        if( getActivity() instanceof MainActivity ) {
            ((AppCompatActivity) getActivity())
                    .getSupportActionBar().setTitle(R.string.audio_mode_title);
        }
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * DB 에서 카테고리 리스트를 얻어와 UI 에 채운다.
     */
    public void loadCategoryList(){
        // The old list is dropped so a fresh query replaces it. The map is the same object the
        // adapter was given, so it is cleared in place.
        if( mCategories != null ){
            mCategories.clear();
            mCategories = null;
        }

        if( mPhraseMap != null ){
            mPhraseMap.clear();
        }

        final PhraseBookDbHelper db = new PhraseBookDbHelper(getActivity());

        // Database work runs off the UI thread. Results are stored in the fields, then handed to
        // the adapter through mHandler, which unlike getActivity() is still there after a detach.
        new Thread(new Runnable() {
            @Override public void run() {
                db.openDatabase();

                // Master categories come in the native language, then each one gets its own
                // sub-category query, one per master.
                mCategories = db.getMasterCategoryList(MainActivity.gNativeLang);

                for( PhraseBookCategory item : mCategories ){
                    List<PhraseBookCategory> categories = db.getSubCategoryList(item.categoryMstCd, MainActivity.gNativeLang);
                    mPhraseMap.put(item.categoryMstCd, categories);
                }

                db.closeDatabase();

                mHandler.post(new Runnable() {
                    @Override public void run() {
                        // The adapter receives the same list object as mCategories, so row
                        // checkbox changes later show up in loadPhraseList. Listen-all is applied
                        // to every category here, not only to those that get bound to a row.
                        if( mListAdapter != null ){
                            mListAdapter.setPhrase(mCategories, mPhraseMap);
                            mListAdapter.setCheck(mListenAllCheckBox.isChecked());
                            mListAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Rebuilds mPhraseList from the database on a worker thread, then runs callBack on the UI
     * thread if the fragment is still attached. The callback must clear mLoading, because nothing
     * else here does.
     */
    private void loadPhraseList(final Runnable callBack){
        mPhraseList.clear();
        mLoading = true;

        final PhraseBookDbHelper db = new PhraseBookDbHelper(getActivity());

        new Thread(new Runnable() {
            @Override public void run() {
                db.openDatabase();

                if( mFavoriteCheckBox != null && mFavoriteCheckBox.isChecked() ){
                    // Favorites are added only when the header box is checked, using the user's
                    // own phrase text.
                    List<PhraseBook> phraseList = db.getFavoritePhraseList(1);

                    for( PhraseBook item : phraseList ){
                        mPhraseList.add(item.userPhrase);
                    }
                }

                if( mCategories != null ){
                    for( PhraseBookCategory item : mCategories ){
                        if( item.isChecked ){
                            // Phrases for a checked category come in the target language. For
                            // example, favorites [A, B], a checked category holding [C] and an
                            // unchecked one holding [D] give [A, B, C].
                            List<PhraseBook> phraseList = db.getPhraseBookListByMasterCategory(item.categoryMstCd, MainActivity.gTargetLang);

                            for( PhraseBook phraseItem : phraseList ){
                                mPhraseList.add(phraseItem.phrase);
                            }
                        }
                    }
                }

                db.closeDatabase();

                mHandler.post(new Runnable() {
                    @Override public void run() {
                        if( callBack != null && getActivity() != null ){
                            callBack.run();
                        }
                    }
                });
            }
        }).start();
    }

    @Override public void onClick(View view) {
        int id = view.getId();
        if( id == R.id.btn_play ){
            // Taps are ignored until the previous load's callback has run.
            if( !mLoading ){
                loadPhraseList(new Runnable() {
                    @Override public void run() {
                        mLoading = false;
                        // An empty list opens no dialog. mLoading is already cleared, so Play
                        // works again.
                        if( mPhraseList.size() == 0 ) return;

                        // The engine language is built from the same target language code the
                        // phrases were loaded in.
                        Locale locale = new Locale(MainActivity.gTargetLang);
                        mTextToSpeech.setLanguage(locale);
                        textToSpeechDialog();
                    }
                });
            }
        }else if( id == R.id.checkbox_listen_all ){
            // Listen-all pushes its state onto the favorites box and onto every category's
            // isChecked flag.
            mFavoriteCheckBox.setChecked(mListenAllCheckBox.isChecked());
            mListAdapter.setCheck(mListenAllCheckBox.isChecked());
        }else if( id == R.id.checkbox_favorite ){
            // Any direct change to favorites means the selection is no longer "all", so listen-all
            // is cleared.
            mListenAllCheckBox.setChecked(false);
        }
    }

    @Override public void onDestroyView() {
        super.onDestroyView();

        // Dismissed, not cancelled: the cancel listener's stop(false) would run from a later
        // message, after the engine below is gone.
        if( mTTSDialog != null && mTTSDialog.isShowing() )
            mTTSDialog.dismiss();

        if( mTextToSpeech != null ){
            if( mTextToSpeech.isSpeaking() ){
                stop(false);
            }
            // The engine is shut down and dropped, so later stop() calls need a new engine from
            // onCreateView.
            mTextToSpeech.shutdown();
            mTextToSpeech = null;
        }
    }

    /**
     * Audio Mode List Adapter
     */
    public class AudioModeListAdapter extends BaseAdapter {

        private List<PhraseBookCategory> mCategoryList;
        private Context mContext;
        private CheckBox mListenAllCheckBox;
        /**
         * Master category code to comma-joined sub-category names, rebuilt by setPhrase.
         */
        private HashMap<String, String> mTitleMap = new HashMap<>();

        public AudioModeListAdapter(Context context, CheckBox listenAllCheckBox){
            mContext = context;
            mListenAllCheckBox = listenAllCheckBox;
        }

        /**
         * Sets every master's isChecked flag, then invalidates the list so all rows rebind with
         * the new state.
         */
        public void setCheck(boolean check){
            if( mCategoryList != null ){
                for( PhraseBookCategory master : mCategoryList ){
                    master.isChecked = check;
                }
            }

            notifyDataSetInvalidated();
        }

        @Override public int getCount() {
            return mCategoryList != null ? mCategoryList.size():0;
        }

        @Override public Object getItem(int i) {
            return mCategoryList != null ? mCategoryList.get(i):null;
        }

        @Override public long getItemId(int i) {
            return i;
        }

        /**
         * Keeps dataList by reference and builds the subtitles. Every master code must have an
         * entry in phraseMap, because the loop reads its list without a null check.
         */
        public void setPhrase(List<PhraseBookCategory> dataList, HashMap<String, List<PhraseBookCategory>> phraseMap){
            mTitleMap.clear();
            mCategoryList = dataList;

            for( PhraseBookCategory master : mCategoryList ){
                List<PhraseBookCategory> list = phraseMap.get(master.categoryMstCd);

                StringBuilder builder = new StringBuilder();

                // index counts appended names, so commas go only between them. For example, three
                // subs "Greeting", "Thanks", "Sorry" give "Greeting,Thanks,Sorry", and an empty
                // list gives "".
                int index = 0;
                for( PhraseBookCategory subItem : list ){
                    builder.append(subItem.categorySubNm);
                    index++;

                    if( index < list.size() ){
                        builder.append(",");
                    }
                }

                mTitleMap.put(master.categoryMstCd, builder.toString());
            }
        }

        /**
         * 첨에만 뷰를 생성하며, 그다음부터는 기존에 가지고 있던 뷰를 재사용한다.
         * @param i - 행번
         * @param convertView - 기존 뷰
         * @param parent - 부모뷰
         * @return - 생성된 뷰지정
         */
        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.row_audio_mode, null);

                holder = new ViewHolder();

                holder.contentLayout = (ViewGroup) convertView.findViewById(R.id.content_layout);
                holder.master = (TextView) convertView.findViewById(R.id.master_category);
                holder.sub = (TextView) convertView.findViewById(R.id.sub_category);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);

                // The content area is tagged with its own checkbox, so its click listener can
                // reach it without the holder.
                holder.contentLayout.setTag(holder.checkBox);

                // A tap on the row text toggles the checkbox by hand, then copies its state into
                // the category at the stored position.
                holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        CheckBox checkBox = (CheckBox) view.getTag();
                        checkBox.setChecked(!checkBox.isChecked());
                        int position = (int) checkBox.getTag(R.id.position);
                        PhraseBookCategory category = (PhraseBookCategory) getItem(position);
                        category.isChecked = checkBox.isChecked();

                        // Any per-row change clears listen-all; otherwise getView would re-check
                        // every row on the next bind.
                        mListenAllCheckBox.setChecked(false);
                    }
                });

                // A tap on the checkbox has already toggled it by the time onClick runs, so the
                // state is only read here.
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        CheckBox checkBox = (CheckBox) view;
                        int position = (int) checkBox.getTag(R.id.position);
                        PhraseBookCategory category = (PhraseBookCategory) getItem(position);
                        category.isChecked = checkBox.isChecked();
                        mListenAllCheckBox.setChecked(false);
                    }
                });

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PhraseBookCategory item = (PhraseBookCategory) getItem(i);
            String sub = mTitleMap.get(item.categoryMstCd);
            holder.master.setText(item.categoryMstNm);
            holder.sub.setText(sub);
            // Recycled views show different items, so the position is stored on each bind and the
            // listeners read it at click time.
            holder.checkBox.setTag(R.id.position, i);

            // While listen-all is on, each bound item is forced checked. Turning it off does not
            // uncheck anything here.
            if( mListenAllCheckBox != null && mListenAllCheckBox.isChecked() ){
                item.isChecked = true;
            }

            holder.checkBox.setChecked(item.isChecked);

            return convertView;
        }
    }

    /**
     * Caches the row's child views, found once per inflated row and reused when the row is
     * recycled.
     */
    public class ViewHolder {
        public TextView master;
        public TextView sub;
        public CheckBox checkBox;
        public ViewGroup contentLayout;
    }

    /**
     * Creates the engine bound to the named engine package. On successful init, if that package is
     * not installed, the engine is passed to Common.confirmTextSpeechDialog; otherwise ttsListener
     * is registered. That listener is what drives auto-advance, since its onDone posts the
     * next-phrase message. An init that comes after the fragment was detached sets nothing up.
     */
    private void initTextToSpeech(){
        mTextToSpeech = new TextToSpeech(getActivity().getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override public void onInit(int status) {
                if( status != TextToSpeech.ERROR && getActivity() != null ){
                    boolean installed = Common.isPackageInstalled(getActivity().getPackageManager(), "com.google.android.tts");

                    if( !installed ){
                        Common.confirmTextSpeechDialog(getActivity(), mTextToSpeech);
                    }else{
                        if( mTextToSpeech.setOnUtteranceProgressListener(ttsListener) != TextToSpeech.SUCCESS ){
                            
                        }
                    }
                }
            }
        }, "com.google.android.tts");
    }

    /**
     * Message code that asks mHandler to advance to the next phrase.
     */
    private static final int NEXT_AUTO_PLAY = 1;

    /**
     * Runs on the main looper, so play() touches views on the UI thread even though utterance
     * callbacks come from the engine. Messages do nothing while the dialog is hidden. mPlayFlag is
     * checked again because playback may have stopped during the delay.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override public boolean handleMessage(Message message) {
            if( mTTSDialog.isShowing() ){
                switch( message.what ){
                    case NEXT_AUTO_PLAY :
                        if( mPlayFlag ){
                            mCurrentPlayIndex++;
                            play();
                        }
                        break;
                    default :
                        return false;
                }
            }
            return true;
        }
    });

    private UtteranceProgressListener ttsListener = new UtteranceProgressListener() {
        @Override public void onStart(String s) {
            if( mTTSDialog != null ){
            }
        }

        @Override public void onDone(String s) {
            if( mTTSDialog != null ){
                if( mPlayFlag ){
                    // Leaves a 500 ms pause between phrases. For example, with 3 phrases and index
                    // 2 finished, the handler moves to index 3, and play() then sees 3 <= 3 and
                    // calls stop(true), which shows the first phrase again.
                    mHandler.sendEmptyMessageDelayed(NEXT_AUTO_PLAY, 500);
                }
            }
        }

        @Override public void onError(String s) {

        }

        @Override public void onError(String utteranceId, int errorCode) {
            super.onError(utteranceId, errorCode);
        }
    };

    /**
     * Dialog views, looked up once when the dialog is built and reused on every show.
     */
    private TextView mDialogText;
    private ImageButton mDialogPlayStop;

    /**
     * Builds the dialog only on the first call and reuses it afterwards. Each new show opens it
     * paused at the current index, clamped to 0 when the reloaded list is shorter.
     */
    private void textToSpeechDialog(){
        if( mTTSDialog == null ){
            mTTSDialog = new Dialog(getActivity());
            mTTSDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mTTSDialog.setContentView(R.layout.dialog_audio_mode);
            // Back or an outside tap stops speech but keeps the position.
            mTTSDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialogInterface) {
                    stop(false);
                }
            });

            mDialogText = (TextView) mTTSDialog.findViewById(R.id.text_content);
            mDialogPlayStop = (ImageButton) mTTSDialog.findViewById(R.id.btn_play);

            mDialogPlayStop.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Toggles between playing and stopped. Stopping from here rewinds to the first
                    // phrase.
                    if( !mPlayFlag ) play();
                    else stop(true);
                }
            });

            mTTSDialog.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Next does nothing at the last phrase.
                    if( !(mCurrentPlayIndex + 1 < mPhraseList.size()) ) return;

                    mCurrentPlayIndex++;

                    // While playing, the flag is cleared and the engine stopped, then play()
                    // restarts at the new index and sets the flag again. When paused, only the
                    // shown text changes.
                    if( mPlayFlag ){
                        mPlayFlag = false;
                        mTextToSpeech.stop();
                        play();
                    }else{
                        String phrase = mPhraseList.get(mCurrentPlayIndex);
                        mDialogText.setText(phrase);
                    }
                }
            });

            mTTSDialog.findViewById(R.id.btn_prev).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Previous does nothing at the first phrase. Otherwise it mirrors Next.
                    if( mCurrentPlayIndex == 0 ) return;

                    mCurrentPlayIndex--;

                    if( mPlayFlag ){
                        mPlayFlag = false;
                        mTextToSpeech.stop();
                        play();
                    }else{
                        String phrase = mPhraseList.get(mCurrentPlayIndex);
                        mDialogText.setText(phrase);
                    }
                }
            });

            mTTSDialog.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // dismiss() does not fire the cancel listener, so speech is stopped here
                    // explicitly, keeping the position.
                    stop(false);
                    if( mTTSDialog != null ) mTTSDialog.dismiss();
                }
            });
        }

        if( !mTTSDialog.isShowing() ){
            // 새로 불러온 리스트가 이전 위치보다 짧으면 처음부터 시작
            if( mCurrentPlayIndex >= mPhraseList.size() ){
                mCurrentPlayIndex = 0;
            }
            // The dialog always opens paused; speech starts only when its play button is pressed.
            mPlayFlag = false;
            mDialogPlayStop.setImageResource(R.drawable.audio_play);
            String phrase = mPhraseList.get(mCurrentPlayIndex);
            mDialogText.setText(phrase);
            mTTSDialog.show();
        }
    }

    private void play(){
        // Running past the end is how auto-play ends: stop(true) rewinds to the first phrase.
        if( mPhraseList.size() <= mCurrentPlayIndex ){
            stop(true);
            return;
        }

        mPlayFlag = true;
        mDialogPlayStop.setImageResource(R.drawable.audio_stop);
        String phrase = mPhraseList.get(mCurrentPlayIndex);
        mDialogText.setText(phrase);

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
            Bundle params = new Bundle();
            // Each utterance gets a fresh id from the current time. An id is what makes the engine
            // report progress to ttsListener. QUEUE_FLUSH drops anything still queued.
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ID"+System.currentTimeMillis());
            mTextToSpeech.speak(phrase, TextToSpeech.QUEUE_FLUSH, params, params.getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
        }else{
            // Older platforms take the id through the HashMap overload of speak instead of a
            // Bundle.
            HashMap<String, String> params = Maps.newHashMap();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ID"+System.currentTimeMillis());
            mTextToSpeech.speak(phrase, TextToSpeech.QUEUE_FLUSH, params);
        }
    }

    /**
     * Halts speech and shows the play icon. reset true rewinds to the first phrase and displays
     * it; false keeps the index so playback can resume there. mTextToSpeech must be non-null when
     * this is called.
     */
    private void stop(boolean reset){
        mPlayFlag = false;
        mTextToSpeech.stop();

        if( mTTSDialog != null && mTTSDialog.isShowing() ){
            mDialogPlayStop.setImageResource(R.drawable.audio_play);
            if( reset ) {
                mCurrentPlayIndex = 0;
                String phrase = mPhraseList.get(mCurrentPlayIndex);
                mDialogText.setText(phrase);
            }
        }
    }
}
