/*
 * Binds a list of PhraseBook rows. Tapping a row's text looks up its counterpart in the target
 * language through PhraseBookDbHelper and expands that one row. The listen, edit, favorite and
 * expand buttons pass the row's data out through four optional listeners. In normal mode the
 * detail shows the looked-up phrase and favorite state comes from the database; after
 * setFavoriteList each item's userPhrase is shown and items count as favorites. mSelectedPosition
 * and mSelectedTargetPhraseBook hold the expanded row and its looked-up phrase; getView and the
 * button handlers both read them, and setFavorite persists favorite changes and rebinds the list.
 */
package com.velvonia.app.phrasebooklib;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvonia.app.phrasebooklib.data.PhraseBook;
import com.velvonia.app.phrasebooklib.data.PhraseBookDbHelper;

import java.util.List;

public class PhraseDetailAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById; each
     * clickable child also carries this holder under TAG_KEY_VIEW_HOLDER.
     */
    public class ViewHolder {
        public RelativeLayout   mDetailBox;
        public TextView         phrase;
        public ProgressBar      mProgress;
        public TextView         detail;
        public ImageButton      mBtnPhraseListen;
        public ImageButton      mBtnPhraseEdit;
        public ImageButton      mBtnPhraseFavorite;
        public ImageButton      mBtnPhraseExpand;
    }

    private List<PhraseBook> mPhraseBookList;

    private PhraseBookDbHelper mDB;

    /**
     * Set only by setFavoriteList and never cleared, so the mode holds for the adapter's lifetime.
     */
    private boolean mIsFavoriteList = false;

    private String mTargetLang;
    /**
     * Index of the single expanded row, or -1 for none; setItems and removing a favorite reset it.
     */
    private int mSelectedPosition = -1;
    private Context mContext;
    /**
     * Phrase loaded by the last row tap. In normal mode it is null until the first tap, and the
     * edit, favorite and expand buttons read its text.
     */
    private PhraseBook mSelectedTargetPhraseBook;
    /**
     * Search text whose first case-insensitive match in each phrase is coloured; null turns
     * highlighting off.
     */
    private String word;

    /**
     * View.setTag(int, Object) requires resource ids as keys, hence ids from R rather than plain
     * ints.
     */
    private static final int TAG_KEY_VIEW_HOLDER = R.id.view_holder;
    private static final int TAG_KEY_POSITION = R.id.position;

    public PhraseDetailAdapter(Context context, PhraseBookDbHelper helper, String targetLang) {
        mContext = context;
        mDB = helper;
        mTargetLang = targetLang;
    }

    public void setFavoriteList() {
        mIsFavoriteList = true;
    }

    public void setWord(String word) {
        this.word = word;
    }

    /**
     * Each listener is optional; when one is unset, the matching button does nothing outside the
     * adapter.
     */
    public interface OnPhraseSpeechClickListener {
        void onPhraseSpeechClick(String phrase, String targetLang);
    }
    private OnPhraseSpeechClickListener mSpeechClickListener;
    public void setOnPhraseSpeechClickListener(OnPhraseSpeechClickListener listener) {
        mSpeechClickListener = listener;
    }

    public interface OnPhraseEditClickListener {
        void onPhraseEditClick(int index, Integer phraseBookCd, String phrase, boolean isFavorite);
    }
    private OnPhraseEditClickListener mEditClickListener;
    public void setOnPhraseEditClickListener(OnPhraseEditClickListener listener) {
        mEditClickListener = listener;
    }

    public interface OnPhraseExpandClickListener {
        void onPhraseExpandClick(String phrase);
    }
    private OnPhraseExpandClickListener mExpandClickListener;
    public void setOnPhraseExpandClickListener(OnPhraseExpandClickListener listener) {
        mExpandClickListener = listener;
    }

    public interface OnPhraseFavoriteClickListener {
        void onPhraseFavoriteClick(int index, Integer phraseBookCd, String phrase, boolean isFavorite);
    }
    private OnPhraseFavoriteClickListener mFavoriteListener;
    public void setOnPhraseFavoriteListener(OnPhraseFavoriteClickListener listener) {
        mFavoriteListener = listener;
    }

    /**
     * Clears the expanded row because the old index may point at a different item in the new list.
     * No refresh happens here, so notifyDataSetChanged is needed afterwards.
     */
    public void setItems(List<PhraseBook> phraseBookList) {
        mSelectedPosition = -1;
        mPhraseBookList = phraseBookList;
    }

    /**
     * A null list, before the first setItems, counts as empty, so getItem and getView are not
     * asked for rows until then.
     */
    public int getCount() {
        return mPhraseBookList == null ? 0 : mPhraseBookList.size();
    }

    public Object getItem(int position) {
        return mPhraseBookList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View view, ViewGroup viewGroup) {
        final ViewHolder viewHolder;
        // A fresh row has its views found and this adapter set as their click listener once; a
        // recycled row reuses the holder from its tag.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.row_phrase_detail, null);
            viewHolder = new ViewHolder();
            viewHolder.mDetailBox = (RelativeLayout) view.findViewById(R.id.phrase_book_detail_box);
            viewHolder.mProgress = (ProgressBar) view.findViewById(R.id.progress_bar);

            viewHolder.mBtnPhraseListen = (ImageButton) view.findViewById(R.id.phrase_listen);
            viewHolder.mBtnPhraseEdit   = (ImageButton) view.findViewById(R.id.phrase_edit);
            viewHolder.mBtnPhraseFavorite = (ImageButton) view.findViewById(R.id.btn_phrase_favorite);
            viewHolder.mBtnPhraseExpand = (ImageButton) view.findViewById(R.id.phrase_expand);

            viewHolder.mBtnPhraseListen.setOnClickListener(this);
            viewHolder.mBtnPhraseEdit.setOnClickListener(this);
            viewHolder.mBtnPhraseFavorite.setOnClickListener(this);
            viewHolder.mBtnPhraseExpand.setOnClickListener(this);

            viewHolder.phrase = (TextView) view.findViewById(R.id.content);
            viewHolder.phrase.setOnClickListener(this);

            viewHolder.detail = (TextView) view.findViewById(R.id.phrase_book_detail_phrase);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        PhraseBook phraseBook = (PhraseBook) getItem(position);

        // Matching ignores case but only the first occurrence is coloured: for phrase "Where is
        // the station?" and word "Station" the match starts at index 13, so characters 13 to 20
        // turn green while the phrase keeps its own casing.
        if (word != null && phraseBook.phrase != null && phraseBook.phrase.toLowerCase().contains(word.toLowerCase())) {
            SpannableStringBuilder phraseBuilder = new SpannableStringBuilder(phraseBook.phrase);
           phraseBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, android.R.color.holo_green_dark)), phraseBook.phrase.toLowerCase().indexOf(word.toLowerCase()), phraseBook.phrase.toLowerCase().indexOf(word.toLowerCase()) + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.phrase.setText(phraseBuilder);
        } else {
            viewHolder.phrase.setText(phraseBook.phrase);
        }

        // Views are recycled, so the detail box must be shown or hidden, and the open row's text
        // set, for every row. Otherwise an expanded state would leak onto another item.
        if (mSelectedPosition == position) {
            viewHolder.mDetailBox.setVisibility(View.VISIBLE);
            // isFavorite was written onto the item by loadPhraseBook or setFavorite, so the button
            // state survives rebinding.
            viewHolder.mBtnPhraseFavorite.setSelected(phraseBook.isFavorite);

            if (mIsFavoriteList) {
                viewHolder.detail.setText(phraseBook.userPhrase);
            } else {
                viewHolder.detail.setText(mSelectedTargetPhraseBook.phrase);
            }
        } else {
            viewHolder.mDetailBox.setVisibility(View.GONE);
        }

        // Every clickable child is retagged on each bind with item, holder and position, so after
        // recycling onClick reads the row now shown rather than the one the view was created for.
        // The plain setTag on a child does not clash with the row's own tag holding the
        // ViewHolder.
        viewHolder.phrase.setTag(phraseBook);
        viewHolder.phrase.setTag(TAG_KEY_VIEW_HOLDER, viewHolder);
        viewHolder.phrase.setTag(TAG_KEY_POSITION, position);

        viewHolder.mBtnPhraseListen.setTag(phraseBook);
        viewHolder.mBtnPhraseListen.setTag(TAG_KEY_VIEW_HOLDER, viewHolder);
        viewHolder.mBtnPhraseListen.setTag(TAG_KEY_POSITION, position);

        viewHolder.mBtnPhraseEdit.setTag(phraseBook);
        viewHolder.mBtnPhraseEdit.setTag(TAG_KEY_VIEW_HOLDER, viewHolder);
        viewHolder.mBtnPhraseEdit.setTag(TAG_KEY_POSITION, position);

        viewHolder.mBtnPhraseFavorite.setTag(phraseBook);
        viewHolder.mBtnPhraseFavorite.setTag(TAG_KEY_VIEW_HOLDER, viewHolder);
        viewHolder.mBtnPhraseFavorite.setTag(TAG_KEY_POSITION, position);

        viewHolder.mBtnPhraseExpand.setTag(phraseBook);
        viewHolder.mBtnPhraseExpand.setTag(TAG_KEY_VIEW_HOLDER, viewHolder);
        viewHolder.mBtnPhraseExpand.setTag(TAG_KEY_POSITION, position);

        return view;
    }

    /**
     * Runs its database lookups on the calling thread and calls callback before returning. It
     * stores the target-language phrase found by the item's matchCd in mSelectedTargetPhraseBook,
     * writes the favorite state onto the item so later binds show it, and fills the holder's
     * detail text and favorite button directly.
     */
    private void loadPhraseBook(final ViewHolder viewHolder, PhraseBook phraseBook, final Runnable callback) {
        mSelectedTargetPhraseBook = mDB.getPhraseBook(phraseBook.matchCd, mTargetLang);

        if (mIsFavoriteList) {
            phraseBook.isFavorite = true;
            viewHolder.detail.setText(phraseBook.userPhrase);
            viewHolder.mBtnPhraseFavorite.setSelected(true);
        } else {
            // A non-null record from getFavorite for the item's code marks it favorite; otherwise
            // the flag is cleared, so a stale true from an earlier load is overwritten.
            if (mDB.getFavorite(phraseBook.phraseBookCd) != null) {
                phraseBook.isFavorite = true;
            } else {
                phraseBook.isFavorite = false;
            }
            viewHolder.mBtnPhraseFavorite.setSelected(phraseBook.isFavorite);
            viewHolder.detail.setText(mSelectedTargetPhraseBook.phrase);
        }

        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Updates the list, persists the change with mDB.setFavorite, then rebinds every row. In
     * favorite mode a true value keeps the row and stores the phrase as its userPhrase. In normal
     * mode the phrase replaces the loaded target phrase's text so the expanded row shows it.
     */
    public void setFavorite(int position, Integer phraseBookCd, String phrase, boolean isFavorite) {
        if (mIsFavoriteList) {
            if (isFavorite == false) {
                mSelectedPosition = -1;
                // With five rows, removing position 2 moves rows 3 and 4 to 2 and 3; the selection
                // was cleared above so no row stays expanded at a shifted index. The list given to
                // setItems must support remove for this.
                mPhraseBookList.remove(position);
            } else {
                PhraseBook phraseBook = mPhraseBookList.get(position);
                phraseBook.isFavorite = isFavorite;
                phraseBook.userPhrase = phrase;
            }
        } else {
            mPhraseBookList.get(position).isFavorite = isFavorite;
            if (mSelectedTargetPhraseBook != null) {
                mSelectedTargetPhraseBook.phrase = phrase;
            }
        }

        mDB.setFavorite(phraseBookCd, phrase, isFavorite);

        notifyDataSetChanged();
    }

    public void onClick(View view) {

        // The item, holder and position come back from the tags set in getView, then the branch
        // depends on which child was tapped.
        final ViewHolder viewHolder = (ViewHolder) view.getTag(TAG_KEY_VIEW_HOLDER);
        final int position = (int) view.getTag(TAG_KEY_POSITION);
        final PhraseBook phraseBook = (PhraseBook) view.getTag();

        int id = view.getId();
        if (id == R.id.content) {
            // loadPhraseBook finishes before it returns, so the hidden box and visible spinner set
            // here are undone within this same call. The callback records the row as expanded and
            // notifyDataSetChanged rebinds the rest, collapsing whichever row was open; tapping
            // the already open row reloads it and leaves it open.
            viewHolder.mDetailBox.setVisibility(View.GONE);
            viewHolder.mProgress.setVisibility(View.VISIBLE);

            loadPhraseBook(viewHolder, phraseBook, new Runnable() {
                @Override
                public void run() {
                    mSelectedPosition = position;
                    viewHolder.mDetailBox.setVisibility(View.VISIBLE);
                    viewHolder.mProgress.setVisibility(View.GONE);

                    notifyDataSetChanged();
                }
            });
        } else if (id == R.id.phrase_listen) {
            // Favorite-list items speak their saved userPhrase and are skipped when it is null; in
            // normal mode nothing is spoken until a row has been tapped and its target phrase
            // loaded.
            if (mIsFavoriteList) {
                if (phraseBook.userPhrase != null) {
                    if (mSpeechClickListener != null) {
                        mSpeechClickListener.onPhraseSpeechClick(phraseBook.userPhrase, mTargetLang);
                    }
                }
            } else {
                if (mTargetLang != null && mSelectedTargetPhraseBook != null) {
                    if (mSpeechClickListener != null) {
                        mSpeechClickListener.onPhraseSpeechClick(mSelectedTargetPhraseBook.phrase, mTargetLang);
                    }
                }
            }
        } else if (id == R.id.phrase_edit) {
            // Favorite-list edits need a saved userPhrase; normal mode passes the loaded target
            // phrase, the text that setFavorite overwrites in that mode.
            if (mIsFavoriteList) {
                if (phraseBook.userPhrase != null) {
                    if (mEditClickListener != null) {
                        mEditClickListener.onPhraseEditClick(position, phraseBook.phraseBookCd, phraseBook.userPhrase, phraseBook.isFavorite);
                    }
                }
            } else {
                if (mEditClickListener != null) {
                    mEditClickListener.onPhraseEditClick(position, phraseBook.phraseBookCd, mSelectedTargetPhraseBook.phrase, phraseBook.isFavorite);
                }
            }
        } else if (id == R.id.btn_phrase_favorite) {
            // Favorite-list mode reports the toggled value and leaves persisting and row removal to
            // the listener, which asks first and only on yes calls back into setFavorite.
            if (mIsFavoriteList) {
                if (mFavoriteListener != null) {
                    mFavoriteListener.onPhraseFavoriteClick(position, phraseBook.phraseBookCd, phraseBook.userPhrase, !phraseBook.isFavorite);
                }
            } else {
                // Normal mode toggles and persists at once: the flipped value goes to setFavorite
                // with the loaded phrase text, and the button is updated directly from this row's
                // holder.
                phraseBook.isFavorite = !phraseBook.isFavorite;
                setFavorite(position, phraseBook.phraseBookCd, mSelectedTargetPhraseBook.phrase, phraseBook.isFavorite);
                viewHolder.mBtnPhraseFavorite.setSelected(phraseBook.isFavorite);
            }
        } else if (id == R.id.phrase_expand) {
            // Passes the text the detail box shows in the current mode: userPhrase in the favorite
            // list, the loaded target phrase otherwise.
            if (mIsFavoriteList) {
                if (mExpandClickListener != null) {
                    mExpandClickListener.onPhraseExpandClick(phraseBook.userPhrase);
                }
            } else {
                if (mExpandClickListener != null) {
                    mExpandClickListener.onPhraseExpandClick(mSelectedTargetPhraseBook.phrase);
                }
            }
        }
    }
}
