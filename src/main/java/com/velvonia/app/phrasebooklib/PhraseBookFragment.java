/*
 * Shows the phrasebook's master and sub-category list in an ExpandableListView, and tapping a
 * sub-category opens PhraseDetailActivity for it. onCreateView sets up the adapter and starts
 * loadCategoryList, which queries PhraseBookDbHelper on a background thread and hands the results
 * to the adapter on the UI thread. It reads the language codes held in MainActivity's static
 * fields and may reset the native one to "en".
 */
package com.velvonia.app.phrasebooklib;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.velvonia.app.phrasebooklib.data.PhraseBookCategory;
import com.velvonia.app.phrasebooklib.data.PhraseBookDbHelper;
import com.google.api.client.util.Maps;

import java.util.HashMap;
import java.util.List;

public class PhraseBookFragment extends Fragment {

    /**
     * Request code sent with the detail screen launch.
     */
    private static final int REQ_CODE_PHRASE_DETAILS = 1011;

    private PhraseBookAdapter mListAdapter;
    private ExpandableListView mListView;

    public PhraseBookFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phrasebook, container, false);
        mListView = (ExpandableListView) view.findViewById(R.id.phrase_list);
        // Created before loadCategoryList runs, so the UI-thread callback finds it set.
        mListAdapter = new PhraseBookAdapter(getContext());
        mListView.setAdapter(mListAdapter);
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View vw, int groupPosition, int childPosition, long id) {
                // Children are sub-categories; their code and name become the detail screen's
                // category and title.
                PhraseBookCategory category = (PhraseBookCategory) mListAdapter.getChild(groupPosition, childPosition);

                Intent intent = new Intent(getActivity(), PhraseDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("isFavorite", false);
                bundle.putBoolean("isSearch", false);
                bundle.putString("categoryCd", category.categorySubCd);
                bundle.putString("languageCd", MainActivity.gNativeLang);
                bundle.putString("targetLanguageCd", MainActivity.gTargetLang);
                bundle.putString("title", category.categorySubNm);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQ_CODE_PHRASE_DETAILS);
                getActivity().overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                // Returning false leaves the click unconsumed by this listener.
                return false;
            }

        });

        // Starts after the adapter is attached so the loaded data has somewhere to go.
        loadCategoryList();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The title is set only when hosted by MainActivity.
        if (getActivity() instanceof MainActivity) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.phrasebook_title);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void loadCategoryList() {
        // Created on the UI thread but opened and queried only on the background thread below.
        final PhraseBookDbHelper db = new PhraseBookDbHelper(getActivity());

        new Thread(new Runnable() {
            public void run() {
                try {
                    db.openDatabase();
                    // If the database has no phrasebook for the device language (count 0), the
                    // shared code switches to "en", e.g. "fr" becomes "en"; later search and
                    // detail launches then send "en" as well.
                    if (db.checkPhraseBook(MainActivity.gNativeLang) == 0) MainActivity.gNativeLang = "en";

                    final List<PhraseBookCategory> categories = db.getMasterCategoryList(MainActivity.gNativeLang);
                    final HashMap<String, List<PhraseBookCategory>> childMap = Maps.newHashMap();
                    for (PhraseBookCategory item : categories) {
                        // One sub-category query per master category, stored under that category's
                        // code as setPhrase expects.
                        List<PhraseBookCategory> child = db.getSubCategoryList(item.categoryMstCd, MainActivity.gNativeLang);
                        childMap.put(item.categoryMstCd, child);
                    }

                    // Adapter changes and notifyDataSetChanged must run on the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if (mListAdapter != null) {
                                mListAdapter.setPhrase(categories, childMap);
                                mListAdapter.notifyDataSetChanged();
                            }
                        }
                    });

                } catch (Exception e) {
                }

                // Reached after success or after a caught exception, so the database is closed
                // either way.
                if (db != null) {
                    db.closeDatabase();
                }
            }
        }).start();
    }

}
