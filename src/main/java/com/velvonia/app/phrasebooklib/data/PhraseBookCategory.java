/*
 * Holds one master or sub-category row; the database helper gives a master row subCategoryNum,
 * gives a sub row categorySubCd, categorySubNm and phraseNum, and never sets isChecked.
 */
package com.velvonia.app.phrasebooklib.data;

public class PhraseBookCategory {

    public String categoryMstCd;            //  カテゴリーコード
    public String categoryMstNm;            //  カテゴリー名
    public String categorySubCd;            //  サブカテゴリーコード
    public String categorySubNm;            //  サブカテゴリー名
    public String languageCd;               //  言語コード
    public Integer subCategoryNum;          //  サブカテゴリ数(MasterCategoryのみ)
    public Integer seqNo;                   //  表示順
    public Integer phraseNum;               //  カテゴリ配下の対応言語のフレーズ数(SubCategoryのみ)
    public String updateDtm;
    public String writeDtm;

    public boolean isChecked = false;

}
