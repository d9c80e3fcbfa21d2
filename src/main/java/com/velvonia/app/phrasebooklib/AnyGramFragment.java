/*
 * Shows a page with one button that opens the other app's listing in the device's store through an
 * ACTION_VIEW intent, and titles the action bar when MainActivity hosts it.
 */
package com.velvonia.app.phrasebooklib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Introduces the AnyGram app and opens its store page.
 */
public class AnyGramFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_anygram, container, false);
        view.findViewById(R.id.btn_anygram).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.velvonia.app.anygram")));
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Under any other host the title is left as that activity set it.
        if (getActivity() instanceof MainActivity) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.anygram_title);
        }
        super.onActivityCreated(savedInstanceState);
    }
}
