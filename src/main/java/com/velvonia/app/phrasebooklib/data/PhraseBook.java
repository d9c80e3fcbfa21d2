/*
 * Holds one phrase row read from the phrase table, with its category and sub-category codes and
 * names; the database helper fills userPhrase and sets isFavorite only for rows read through the
 * favorites table.
 */
package com.velvonia.app.phrasebooklib.data;

public class PhraseBook {

    public boolean isFavorite = false;

    public String matchCd;                  //  マッチコード(言語を考慮した汎用フレーズコード)
    public String categoryMstCd;            //  カテゴリーコード
    public String categoryMstNm;
    public String categorySubCd;            //  サブカテゴリーコード
    public String categorySubNm;

    public String languageCd;               //  言語コード
    public String phrase;                   //  フレーズテキスト
    public Integer phraseBookCd;            //  フレーズコード
    public String transliteration;          //  読み方
    public String userPhrase;               //  ユーザ追記文章


}
