/*
 * Copies a bundled SQLite phrase database out of the app's assets, then serves queries over
 * categories, sub-categories and phrases, and reads and writes a favorites table. checkDatabase is
 * static and reports its result as message 0 or -1 through a Handler. Every instance method goes
 * through the single handle mDB, so openDatabase must run before any query, and closeDatabase
 * releases the handle. Queries are built from the column constants with values bound as '?'
 * parameters, and each cursor row goes to a private mapper that fills a PhraseBook or
 * PhraseBookCategory. The three exist checks and setFavorite lock on the DB_NAME string, so they
 * run one at a time; the other queries take no lock.
 */
package com.velvonia.app.phrasebooklib.data;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.widget.Toast;

import com.google.api.client.util.Lists;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PhraseBookDbHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "phrasebook";
    public static final String DB_EXT = ".db";
    /**
     * The database asset is read under the name phrasebook.mp3, and checkDatabase writes it out as
     * phrasebook.db.
     */
    public static final String DB_ASSET_EXT = ".mp3";
    public static final int DB_VERSION = 1;

    public static final String TABLE_PHRASEBOOK = "cm_phrasebook";
    public static final String TABLE_CATEGORY = "cm_phrasebook_category_mst";
    public static final String TABLE_SUB_CATEGORY = "cm_phrasebook_category_sub";
    public static final String TABLE_PHRASEBOOK_FAVORITE = "cm_phrasebook_favorite";

    public static final String TABLE_LANGUAGE = "cm_phrasebook_lang";

    public static final String COL_PHRASEBOOK_CD = "N_PHRASEBOOKCD";
    public static final String COL_CATEGORY_CD = "V_CATEGORY_MSTCD";
    public static final String COL_CATEGORY_NAME = "V_CATEGORY_MSTNM";
    public static final String COL_SUB_CATEGORY_CD = "V_CATEGORY_SUBCD";
    public static final String COL_SUB_CATEGORY_NAME = "V_CATEGORY_SUBNM";
    public static final String COL_LANGUAGE_CD = "V_LANGUAGECD";
    public static final String COL_PHRASE = "V_PHRASE";
    public static final String COL_TRANSLITERATION = "V_TRANSLITERATION";
    public static final String COL_MATCH_CD = "V_MATCHCD";
    public static final String COL_SEQ = "N_SEQNO";
    public static final String COL_USE_YN = "V_USER_YN";
    public static final String COL_UPDATE_DTM = "D_UPDATE_DTM";
    public static final String COL_WRITE_DTM = "N_WRITE_DTM";
    public static final String COL_FAVORITE_DTM = "D_FAVORITE_DTM";
    public static final String COL_USER_PHRASE = "V_USER_PHRASE";

    /**
     * This is null before openDatabase and after closeDatabase, and any query run then throws
     * NullPointerException.
     */
    private SQLiteDatabase mDB;
    private Context mContext;

    public PhraseBookDbHelper(Context context) {
        // The helper's file name is DB_NAME plus DB_EXT, the same file name that checkDatabase
        // writes.
        super(context, DB_NAME + DB_EXT, null, DB_VERSION);
        this.mContext = context;
    }


    /**
     * DB コピー
     */
    public static void checkDatabase(Context context, String dbPath, Handler handler, boolean isForce) {

        // The method sends 0 when the file already exists and isForce is false, or when the copy
        // ends with the expected byte count. It sends -1 on a short copy or any exception, after
        // deleting the partial file. dbPath is joined to the file name with no separator, so it
        // must end with one: ".../databases/" gives ".../databases/phrasebook.db".
        File newFile = null;

        try {

            // mkdir creates only the last directory level. If a parent is missing, the later
            // FileOutputStream throws and the method reports -1.
            File folder = new File(dbPath);
            newFile = new File(dbPath + DB_NAME + DB_EXT);

            //  アセットファイルのサイズを取得
            long size = 0;
            {
                AssetManager assetManager = context.getAssets();
                String fileName = DB_NAME + DB_ASSET_EXT;
                // openFd gives the asset's stored length, which is used after the copy to detect a
                // short read. It throws for a compressed asset, which ends in the catch with -1.
                AssetFileDescriptor fd = assetManager.openFd(fileName);
                size = fd.getLength();
                fd.close();
            }


            // Without isForce, an existing file counts as success and its size is never checked.
            // With isForce, the file is deleted and copied fresh.
            if (newFile.exists()) {

                if (!isForce) {

                    //  すでにコピーされているので、終了
                    handler.sendEmptyMessage(0);
                    return;
                } else {

                    newFile.delete();
                }
            }

            //  ディレクトリを作成
            if (!folder.exists()) {
                folder.mkdir();
            }

            //  アセットファイルを読み込み
            final int READ_SIZE = 1024;
            int totalByte = 0;
            int percent = 0;
            AssetManager assetManager = context.getAssets();
            String fileName = DB_NAME + DB_ASSET_EXT;
            InputStream is = assetManager.open(fileName);
            BufferedInputStream bi = new BufferedInputStream(is);
            FileOutputStream fo = new FileOutputStream(newFile);
            BufferedOutputStream bo = new BufferedOutputStream(fo);

            // コピー
            byte[] buffer = new byte[READ_SIZE];
            int readSize = 0;
            // read returns -1 at end of stream, which ends the loop. Each chunk writes only the
            // readSize bytes actually filled.
            while ((readSize = bi.read(buffer, 0, READ_SIZE)) > 0) {
                bo.write(buffer, 0, readSize);

                totalByte += readSize;

                int tmpPer = (int) ((double) totalByte / size * 100);
                if (percent != tmpPer) {
                    percent = tmpPer;
                }
            }

            //  終了処理
            bo.flush();
            bo.close();
            fo.close();
            bi.close();
            is.close();

            // The int byte total is compared with the long asset length. For example, a 4096-byte
            // asset that stops after 3072 bytes gives a mismatch, so the file is removed and -1 is
            // sent.
            if (totalByte != size) {
                if (newFile.exists())
                    newFile.delete();

                handler.sendEmptyMessage(-1);
            } else {

                handler.sendEmptyMessage(0);
            }

        } catch (Exception e) {
            e.printStackTrace();

            // newFile is still null only if the exception came before it was assigned, for example
            // from a null dbPath.
            if (null != newFile && newFile.exists())
                newFile.delete();

            handler.sendEmptyMessage(-1);
        }
    }


    /**
     * Open DB
     */
    public void openDatabase() {
        // Any previous handle is closed first, so repeated calls leave only the fresh handle from
        // getWritableDatabase in mDB.
        if (mDB != null) {
            closeDatabase();
        }
        mDB = getWritableDatabase();
    }


    /**
     * Close DB
     */
    public void closeDatabase() {
        if (mDB != null) {
            // Setting mDB to null makes a second close a no-op and lets openDatabase tell whether
            // a handle is held.
            mDB.close();
            mDB = null;
        }
    }

    /**
     * No tables are created here, so the schema must already be present in the copied file, or
     * every query fails on missing tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }


    /**
     * 　DBアップデート
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Toast.makeText(mContext, "DB updated", Toast.LENGTH_LONG);

    }

    /**
     * Runs caller-supplied SQL on the open handle; the caller must close the returned cursor.
     */
    public Cursor rawQuery(String query, String[] args) {
        return mDB.rawQuery(query, args);
    }

    /**
     * カテゴリ存在チェック
     */
    public boolean existCategory(String categoryCd, String langCd) {
        // The result is true when at least one master-category row has this code in this language.
        boolean result = false;

        synchronized (DB_NAME) {

            Cursor cursor = mDB.query(TABLE_CATEGORY, new String[]{COL_CATEGORY_CD}, COL_CATEGORY_CD + "=? AND " + COL_LANGUAGE_CD + " =?", new String[]{categoryCd, langCd}, null, null, null);
            if (null != cursor) {

                if (0 != cursor.getCount()) {

                    result = true;
                }

                cursor.close();
            }
        }

        return result;
    }


    /**
     * サブカテゴリ存在チェック
     */
    public boolean existSubCategory(String categoryCd, String langCd) {
        // categoryCd is matched against the sub-category code column, not the master one, so
        // callers must pass a sub-category code here.
        boolean result = false;

        synchronized (DB_NAME) {

            Cursor cursor = mDB.query(TABLE_SUB_CATEGORY, new String[]{COL_SUB_CATEGORY_CD}, COL_SUB_CATEGORY_CD + "=? AND " + COL_LANGUAGE_CD + "=?", new String[]{categoryCd, langCd}, null, null, null);
            if (null != cursor) {

                if (0 != cursor.getCount()) {

                    result = true;
                }

                cursor.close();
            }
        }

        return result;
    }


    /**
     * フレーズ存在チェック
     */
    public boolean existPhrase(String phraseBookCd, String langCd) {
        // The result is true when a phrase with this code exists in the given language; both
        // values are bound as strings.
        boolean result = false;

        synchronized (DB_NAME) {

            Cursor cursor = mDB.query(TABLE_PHRASEBOOK, new String[]{COL_PHRASEBOOK_CD}, COL_PHRASEBOOK_CD + "=? AND " + COL_LANGUAGE_CD + " =?", new String[]{phraseBookCd, langCd}, null, null, null);
            if (null != cursor) {

                if (0 != cursor.getCount()) {

                    result = true;
                }

                cursor.close();
            }
        }

        return result;
    }


    /**
     * The cursor must carry the columns of getMasterCategoryList's query, including the alias
     * subCategoryCount. A missing column gives index -1, and the get call fails. categorySubCd,
     * categorySubNm and phraseNum stay null.
     */
    private PhraseBookCategory getMasterCategoryFromCursor(Cursor cursor) {

        PhraseBookCategory category = new PhraseBookCategory();

        category.categoryMstCd = cursor.getString(cursor.getColumnIndex(COL_CATEGORY_CD));
        category.categoryMstNm = cursor.getString(cursor.getColumnIndex(COL_CATEGORY_NAME));
        category.languageCd = cursor.getString(cursor.getColumnIndex(COL_LANGUAGE_CD));
        category.subCategoryNum = cursor.getInt(cursor.getColumnIndex("subCategoryCount"));
        category.seqNo = cursor.getInt(cursor.getColumnIndex(COL_SEQ));
        category.updateDtm = cursor.getString(cursor.getColumnIndex(COL_UPDATE_DTM));
        category.writeDtm = cursor.getString(cursor.getColumnIndex(COL_WRITE_DTM));
        return category;
    }

    /**
     * The alias phaseCount is spelled as in getSubCategoryList's subquery, and renaming one
     * without the other breaks this lookup. categoryMstNm and subCategoryNum stay null.
     */
    private PhraseBookCategory getSubCategoryFromCursor(Cursor cursor) {

        PhraseBookCategory category = new PhraseBookCategory();

        category.categoryMstCd = cursor.getString(cursor.getColumnIndex(COL_CATEGORY_CD));
        category.categorySubCd = cursor.getString(cursor.getColumnIndex(COL_SUB_CATEGORY_CD));
        category.categorySubNm = cursor.getString(cursor.getColumnIndex(COL_SUB_CATEGORY_NAME));
        category.languageCd = cursor.getString(cursor.getColumnIndex(COL_LANGUAGE_CD));
        category.seqNo = cursor.getInt(cursor.getColumnIndex(COL_SEQ));
        category.updateDtm = cursor.getString(cursor.getColumnIndex(COL_UPDATE_DTM));
        category.writeDtm = cursor.getString(cursor.getColumnIndex(COL_WRITE_DTM));
        category.phraseNum = cursor.getInt(cursor.getColumnIndex("phaseCount"));
        return category;
    }

    /**
     * The cursor is one row of a SELECT * on the phrase table, so that table must also carry the
     * category and sub-category name columns. userPhrase stays null and isFavorite stays false.
     */
    private PhraseBook getPhraseBookFromCursor(Cursor cursor) {

        PhraseBook phraseBook = new PhraseBook();

        phraseBook.categoryMstCd = cursor.getString(cursor.getColumnIndex(COL_CATEGORY_CD));
        phraseBook.categoryMstNm = cursor.getString(cursor.getColumnIndex(COL_CATEGORY_NAME));
        phraseBook.categorySubCd = cursor.getString(cursor.getColumnIndex(COL_SUB_CATEGORY_CD));
        phraseBook.categorySubNm = cursor.getString(cursor.getColumnIndex(COL_SUB_CATEGORY_NAME));
        phraseBook.languageCd = cursor.getString(cursor.getColumnIndex(COL_LANGUAGE_CD));
        phraseBook.phrase = cursor.getString(cursor.getColumnIndex(COL_PHRASE));
        phraseBook.phraseBookCd = cursor.getInt(cursor.getColumnIndex(COL_PHRASEBOOK_CD));
        phraseBook.transliteration = cursor.getString(cursor.getColumnIndex(COL_TRANSLITERATION));
        phraseBook.matchCd = cursor.getString(cursor.getColumnIndex(COL_MATCH_CD));

        return phraseBook;
    }

    /**
     * 　フレーズとユーザ追記文章を取得
     */
    private PhraseBook getFavoritePhraseBookFromCursor(Cursor cursor) {

        // This mapper reads the join rows of getFavoritePhraseList, where N_PHRASEBOOKCD appears
        // in both tables. getColumnIndex picks one of them, and the join's ON clause makes both
        // equal.
        PhraseBook phraseBook = new PhraseBook();

        phraseBook.categoryMstCd = cursor.getString(cursor.getColumnIndex(COL_CATEGORY_CD));
        phraseBook.categoryMstNm = cursor.getString(cursor.getColumnIndex(COL_CATEGORY_NAME));
        phraseBook.categorySubCd = cursor.getString(cursor.getColumnIndex(COL_SUB_CATEGORY_CD));
        phraseBook.categorySubNm = cursor.getString(cursor.getColumnIndex(COL_SUB_CATEGORY_NAME));
        phraseBook.languageCd = cursor.getString(cursor.getColumnIndex(COL_LANGUAGE_CD));
        phraseBook.phrase = cursor.getString(cursor.getColumnIndex(COL_PHRASE));
        phraseBook.phraseBookCd = cursor.getInt(cursor.getColumnIndex(COL_PHRASEBOOK_CD));
        phraseBook.transliteration = cursor.getString(cursor.getColumnIndex(COL_TRANSLITERATION));
        phraseBook.matchCd = cursor.getString(cursor.getColumnIndex(COL_MATCH_CD));
        phraseBook.userPhrase = cursor.getString(cursor.getColumnIndex(COL_USER_PHRASE));


        return phraseBook;
    }

    /**
     * 　Favorite テーブルの行を取得
     */
    private PhraseBook getFavoriteFromCursor(Cursor cursor) {

        // Only the favorite table's own columns are read, so the phrase text and category fields
        // stay null. isFavorite is set because the row exists.
        PhraseBook phraseBook = new PhraseBook();

        phraseBook.userPhrase = cursor.getString(cursor.getColumnIndex(COL_USER_PHRASE));
        phraseBook.phraseBookCd = cursor.getInt(cursor.getColumnIndex(COL_PHRASEBOOK_CD));
        phraseBook.isFavorite = true;

        return phraseBook;
    }


    /**
     * 言語に対応するフレーズブックマスタ情報を取得
     */
    public List<PhraseBookCategory> getMasterCategoryList(String languageCd) {

        // languageCd is bound twice in '?' order. The first goes to the subquery, which counts
        // sub-categories of the same master code in that language; the second goes to the outer
        // filter. For example, three sub rows for master code A in that language give
        // subCategoryCount 3. Rows come back sorted by N_SEQNO.
        Cursor cursor = mDB.rawQuery("SELECT " + COL_CATEGORY_CD + ", " + COL_CATEGORY_NAME + ", " + COL_LANGUAGE_CD + ", " + COL_SEQ + ", " + COL_UPDATE_DTM + ", " + COL_WRITE_DTM + ",  (SELECT count(*) FROM " + TABLE_SUB_CATEGORY + " WHERE " + COL_CATEGORY_CD + " = B." + COL_CATEGORY_CD + " AND " + COL_LANGUAGE_CD + " =?) as subCategoryCount " + "FROM " + TABLE_CATEGORY + " B " + "WHERE " + COL_LANGUAGE_CD + " = ? " + "ORDER BY " + COL_SEQ + " ASC", new String[]{languageCd, languageCd});
        // The list is returned empty, never null, when nothing matches or the cursor is null.
        ArrayList<PhraseBookCategory> categoryList = Lists.newArrayList();

        if (null != cursor) {

            while (cursor.moveToNext()) {

                categoryList.add(getMasterCategoryFromCursor(cursor));
            }

            cursor.close();
        }

        return categoryList;
    }


    public List<PhraseBookCategory> getSubCategoryList(String categoryCd, String langCd) {
        // The arguments follow '?' order: langCd for the phaseCount subquery, then categoryCd and
        // langCd for the outer filter. The subquery matches phrases by sub-category code and
        // language only, so five such phrases give phraseNum 5.
        Cursor cursor = mDB.rawQuery("SELECT " + COL_CATEGORY_CD + ", " + COL_CATEGORY_NAME + ", " + COL_SUB_CATEGORY_CD + ", " + COL_SUB_CATEGORY_NAME + ", " + COL_LANGUAGE_CD + ", " + COL_SEQ + ", " + COL_UPDATE_DTM + ", " + COL_WRITE_DTM + ", (SELECT count(*) " + "FROM " + TABLE_PHRASEBOOK + " " + "WHERE " + COL_SUB_CATEGORY_CD + " = B." + COL_SUB_CATEGORY_CD + " AND " + COL_LANGUAGE_CD + " =?) as phaseCount " + "FROM " + TABLE_SUB_CATEGORY + " B " + "WHERE " + COL_CATEGORY_CD + " =? " + "AND " + COL_LANGUAGE_CD + " = ? " + "ORDER BY " + COL_SEQ + " ASC", new String[]{langCd, categoryCd, langCd});
        ArrayList<PhraseBookCategory> categoryList = Lists.newArrayList();

        if (null != cursor) {

            while (cursor.moveToNext()) {

                categoryList.add(getSubCategoryFromCursor(cursor));
            }

            cursor.close();
        }
        return categoryList;
    }


    /**
     * count(*) always yields one row, so 0 is only the fallback for a null or empty cursor.
     */
    private Integer getPhraseCount(String subCategoryCd, String langCd) {

        Cursor cursor = mDB.rawQuery("SELECT count(*) " + "FROM " + TABLE_PHRASEBOOK + " " + "WHERE " + COL_SUB_CATEGORY_CD + " =? " + "AND " + COL_LANGUAGE_CD + " = ? ", new String[]{subCategoryCd, langCd});

        if (null != cursor) {

            if (cursor.moveToFirst()) {

                // The cursor is closed before the early return, so both exit paths release it.
                int count = cursor.getInt(0);
                cursor.close();
                return count;
            }

            cursor.close();
        }

        return 0;
    }


    public List<PhraseBook> getPhraseBookListByMasterCategory(String categoryCd, String langCd) {

        // Phrases are filtered by master-category code and language only, so they come from every
        // sub-category of that category, in N_SEQNO order.
        Cursor cursor = mDB.rawQuery("SELECT * FROM " + TABLE_PHRASEBOOK + " WHERE " + COL_CATEGORY_CD + " = ? AND " + COL_LANGUAGE_CD + " = ? " + "ORDER BY " + COL_SEQ + " ASC", new String[]{categoryCd, langCd});
        ArrayList<PhraseBook> phraseBookList = Lists.newArrayList();

        if (null != cursor) {

            while (cursor.moveToNext()) {

                phraseBookList.add(getPhraseBookFromCursor(cursor));
            }

            cursor.close();
        }

        return phraseBookList;
    }

    public List<PhraseBook> getPhraseBookList(String subCategoryCd, String langCd) {
        // This matches getPhraseBookListByMasterCategory, except that it filters on the
        // sub-category code.
        Cursor cursor = mDB.rawQuery("SELECT * FROM " + TABLE_PHRASEBOOK + " WHERE " + COL_SUB_CATEGORY_CD + " = ? " + "AND " + COL_LANGUAGE_CD + " = ? " + "ORDER BY " + COL_SEQ + " ASC", new String[]{subCategoryCd, langCd});
        ArrayList<PhraseBook> phraseBookList = Lists.newArrayList();

        if (null != cursor) {

            while (cursor.moveToNext()) {

                phraseBookList.add(getPhraseBookFromCursor(cursor));
            }

            cursor.close();
        }

        return phraseBookList;
    }


    public PhraseBook getPhraseBook(String matchCd, String langCd) {

        PhraseBook phraseBook = null;

        // The method finds the row with this match code in langCd and returns null when there is
        // none. If several rows match, only the first is mapped.
        Cursor cursor = mDB.rawQuery("SELECT * FROM " + TABLE_PHRASEBOOK + " WHERE " + COL_MATCH_CD + " =? " + "AND " + COL_LANGUAGE_CD + " =?", new String[]{matchCd, langCd});
        if (null != cursor) {

            if (cursor.moveToFirst()) {
                phraseBook = getPhraseBookFromCursor(cursor);
            }

            cursor.close();
        }

        return phraseBook;
    }


    public PhraseBook getPhraseBook(String phraseBookCd) {
        // There is no language filter and no ORDER BY, so a code present in several languages
        // returns whichever matching row SQLite yields first. The result is null when nothing
        // matches.
        Cursor cursor = mDB.rawQuery("SELECT * FROM " + TABLE_PHRASEBOOK + " WHERE " + COL_PHRASEBOOK_CD + " =? ", new String[]{phraseBookCd});

        PhraseBook phraseBook = null;

        if (null != cursor) {

            if (cursor.moveToFirst()) {

                phraseBook = getPhraseBookFromCursor(cursor);
            }

            cursor.close();
        }

        return phraseBook;
    }

    public List<PhraseBook> getSearchList(String langCd, String keyword) {
        // The keyword is wrapped as %keyword%, so it matches anywhere in the phrase, and any % or
        // _ inside it also acts as a wildcard. SQLite's LIKE ignores case only for ASCII letters.
        // Results come back unordered.
        Cursor cursor = mDB.rawQuery("SELECT * FROM " + TABLE_PHRASEBOOK + " WHERE " + COL_LANGUAGE_CD + "=? AND " + COL_PHRASE + " LIKE ?", new String[]{String.valueOf(langCd), "%" + keyword + "%"});
        ArrayList<PhraseBook> phraseBookList = Lists.newArrayList();

        if (null != cursor) {

            while (cursor.moveToNext()) {

                phraseBookList.add(getPhraseBookFromCursor(cursor));
            }

            cursor.close();

        }

        return phraseBookList;
    }


    /**
     * Check PhraseBook
     */
    public Integer checkPhraseBook(String langCd) {

        // The result is the number of phrases stored for one language, and 0 means that language
        // has none.
        Cursor cursor = mDB.rawQuery("SELECT count(*) " +
                "FROM " + TABLE_PHRASEBOOK + " " +
                "WHERE " + COL_LANGUAGE_CD + " = ? ", new String[]{langCd});

        if (null != cursor) {

            if (cursor.moveToFirst()) {

                int count = cursor.getInt(0);
                cursor.close();
                return count;
            }

            cursor.close();
        }

        return 0;
    }


    /**
     * Favorites are joined to phrases by phrase code, so only favorited phrases appear, each with
     * its userPhrase. Sort 2 orders by phrase text ascending and 3 descending; sort 1 or any other
     * value orders by favorite time, newest first.
     */
    public List<PhraseBook> getFavoritePhraseList(int sort) {

        StringBuffer sb = new StringBuffer();

        // The join has no language filter, so a code present in several languages in the phrase
        // table yields one row per language.
        sb.append("SELECT * ")
                .append("FROM ").append(TABLE_PHRASEBOOK).append(" A").append(" INNER JOIN ").append(TABLE_PHRASEBOOK_FAVORITE).append(" B ")
                .append("ON ").append(" A.").append(COL_PHRASEBOOK_CD).append(" = ").append(" B.").append(COL_PHRASEBOOK_CD);

        sb.append(" ORDER BY ");

        switch (sort) {

            case 1:
                sb.append(" B." + COL_FAVORITE_DTM + " DESC");
                break;

            case 2:
                sb.append(" A." + COL_PHRASE + " ASC");
                break;

            case 3:
                sb.append(" A." + COL_PHRASE + " DESC");
                break;

            default:
                sb.append(" B." + COL_FAVORITE_DTM + " DESC");
                break;
        }

        Cursor cursor = mDB.rawQuery(sb.toString(), null);
        ArrayList<PhraseBook> phraseBookList = Lists.newArrayList();

        if (null != cursor) {

            while (cursor.moveToNext()) {

                PhraseBook p = getFavoritePhraseBookFromCursor(cursor);
                // The mapper leaves isFavorite false, so it is set here for every joined row.
                p.isFavorite = true;
                phraseBookList.add(p);
            }

            cursor.close();
        }

        return phraseBookList;
    }


    /**
     * With isFavorite false, the favorite row for the code is deleted and userPhrase is ignored.
     * With true, the code, the current time in milliseconds and userPhrase are stored.
     */
    public void setFavorite(Integer phraseBookCd, String userPhrase, boolean isFavorite) {
        synchronized (DB_NAME) {

            try {
                if (!isFavorite) {

                    mDB.delete(TABLE_PHRASEBOOK_FAVORITE, COL_PHRASEBOOK_CD + " =? ", new String[]{String.valueOf(phraseBookCd)});

                } else {

                    // The positional VALUES need the favorite table's columns in the order code,
                    // favorite time, user phrase. INSERT OR REPLACE replaces an existing row only
                    // when a primary key or unique constraint conflicts. The stored milliseconds
                    // are what getFavoritePhraseList sorts on by default.
                    mDB.execSQL("INSERT OR REPLACE INTO " + TABLE_PHRASEBOOK_FAVORITE + " VALUES (?,?,?)",
                            new Object[]{phraseBookCd, System.currentTimeMillis(), userPhrase});
                }

            } catch (Exception e) {

                // Failures are only printed, and the caller gets neither a result nor an
                // exception, so it cannot tell whether the change was stored.
                e.printStackTrace();
            }
        }
    }


    public PhraseBook getFavorite(Integer phraseBookCd) {
        // The result is null when the code has no favorite row; otherwise only the code,
        // userPhrase and isFavorite are filled.
        Cursor cursor = mDB.rawQuery("SELECT * FROM " + TABLE_PHRASEBOOK_FAVORITE + " WHERE " + COL_PHRASEBOOK_CD + " = ? ", new String[]{String.valueOf(phraseBookCd)});

        PhraseBook favorite = null;

        if (null != cursor) {

            if (cursor.moveToFirst()) {

                favorite = getFavoriteFromCursor(cursor);
            }

            cursor.close();
        }

        return favorite;
    }

}
