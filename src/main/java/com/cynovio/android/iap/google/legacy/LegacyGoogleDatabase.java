/*
 * Reads and deletes rows of a purchase log kept in an existing SQLite database file, through
 * SQLiteOpenHelper. The helper never creates or migrates a schema: onCreate and onUpgrade only
 * log, so the purchaseLog table must already exist in the file. loadPurchases turns each complete
 * row into a PurchaseLogEntry that pairs its paymentseq key with a billing-library Purchase built
 * from the stored receipt and signature. A caller can then pass that key to deletePurchase to
 * remove the row once it has been handled.
 */
package com.cynovio.android.iap.google.legacy;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 구글 레거시 데이터베이스 관련 액세서.
 */
public class LegacyGoogleDatabase extends SQLiteOpenHelper {
    /**
     * Used only to find the database file before opening it.
     */
    private final Context context;

    // Database info.
    private static final String DATABASE_NAME = "mobill.db";
    // Database version.
    private static final int DATABASE_VERSION = 3;

    // Table.
    private static final String PURCHASE_LOG = "purchaseLog";

    // Column.
    private static final String RECEIPT = "receipt";
    private static final String PAYMENT_SEQ = "paymentseq";
    private static final String SIGNATURE = "signature";

    public LegacyGoogleDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    private void logInfo(String message) {
        Log.i("LegacyGoogleDatabase", message);
    }

    private void logDebug(String message) {
        Log.d("LegacyGoogleDatabase", message);
    }

    /**
     * Removes every row whose paymentseq equals the given key, which is bound as a parameter.
     * Returns true even when no row matched, and false only when the database is null or a
     * SQLException is thrown.
     */
    public boolean deletePurchase(String paymentSeq) {
        final StringBuilder queryBuffer = new StringBuilder();
        queryBuffer.append("DELETE FROM");
        queryBuffer.append(" ");
        queryBuffer.append(PURCHASE_LOG);
        queryBuffer.append(" ");
        queryBuffer.append("WHERE ");
        queryBuffer.append(PAYMENT_SEQ);
        queryBuffer.append("=");
        queryBuffer.append("?");

        final String query = queryBuffer.toString();
        logDebug(String.format("QUERY=%s", query));
        SQLiteDatabase database = null;

        try {
            database = getWritableDatabase();
            if (database == null) {
                return false;
            }

            // endTransaction in the finally block commits only because setTransactionSuccessful
            // ran; if execSQL throws, the same call rolls the delete back.
            database.beginTransaction();
            database.execSQL(query, new Object[]{paymentSeq});
            database.setTransactionSuccessful();
            return true;
        } catch (SQLException exception) {
            exception.printStackTrace();
            return false;
        } finally {
            if (database != null) {
                database.endTransaction();
            }
        }
    }

    /**
     * Returns null when the database file does not exist or when no database or cursor is
     * obtained; otherwise it returns a list that may be empty. A row is skipped if it lacks any of
     * the three columns or values, or if its receipt is rejected by the Purchase constructor.
     */
    public List<PurchaseLogEntry> loadPurchases() {
        // 데이터베이스 파일 존재 여부 검사.
        final File databaseFile = context.getDatabasePath(DATABASE_NAME);
        // Checking the file first keeps getReadableDatabase from creating an empty database, which
        // would have no purchaseLog table.
        if (databaseFile == null || !databaseFile.exists()) {
            Log.d("LegacyGoogleDatabase", "Database file not exists.");
            return null;
        }

        // 테이블 쿼리 시작.
        final String query = "SELECT * FROM " + PURCHASE_LOG;
        logDebug(String.format("QUERY=%s", query));

        final List<PurchaseLogEntry> purchases = new ArrayList<>();
        Cursor cursor = null;
        try {
            // 데이터베이스에 접근하기 위해서 getReadableDatabase 함수를 호출하여 SQLiteDatabase 객체를 가져온다.
            final SQLiteDatabase database = getReadableDatabase();
            if (database == null) {
                return null;
            }

            cursor = database.rawQuery(query, null);
            if (cursor == null) {
                return null;
            }

            // Table 을 iterate 를 완료할 때까지 조회동작을 처리한다.
            while (cursor.moveToNext()) {
                try {
                    // 각 colum 마다 Index 를 구하고 값을 담아 둔다.
                    final int receiptIndex = cursor.getColumnIndex(RECEIPT);
                    final int paymentSeqIndex = cursor.getColumnIndex(PAYMENT_SEQ);
                    final int signatureIndex = cursor.getColumnIndex(SIGNATURE);

                    // getColumnIndex returns -1 for a missing column, so a table without all three
                    // columns yields no entries at all.
                    if (receiptIndex != -1 && paymentSeqIndex != -1 && signatureIndex != -1) {
                        final String paymentSeq = cursor.getString(paymentSeqIndex);
                        final String receipt = cursor.getString(receiptIndex);
                        final String signature = cursor.getString(signatureIndex);

                        // 모든 필드가 있는지 확인
                        if (!TextUtils.isEmpty(paymentSeq) && !TextUtils.isEmpty(receipt) && !TextUtils.isEmpty(signature)) {
                            final Purchase purchase = new Purchase(receipt, signature);
                            purchases.add(new PurchaseLogEntry(paymentSeq, purchase));
                        }
                    }
                } catch (JSONException e) {
                    // Only this row is dropped; the loop goes on with the next one.
                    e.printStackTrace();
                }
            }
        } catch (SQLiteException e) {
            // A query failure, such as a missing table, ends the scan but still returns the rows
            // collected so far instead of null.
            e.printStackTrace();
            return purchases;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return purchases;
    }


    /**
     * Creates no table, so a database file made fresh by this helper stays empty, and
     * loadPurchases later finds no purchaseLog table in it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        logInfo("[LegacyGoogleDatabase] onCreate");
    }

    /**
     * Leaves the schema as it is on a version change; only the stored version number moves, set by
     * SQLiteOpenHelper itself.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        logInfo("[LegacyGoogleDatabase] onUpgrade(" + oldVersion + ", " + newVersion + ")");
    }

    /**
     * Immutable pair of one log row's paymentseq key and the Purchase parsed from that row.
     */
    public static class PurchaseLogEntry {
        private final String paymentSeq;
        private final Purchase purchase;

        PurchaseLogEntry(String paymentSeq, Purchase purchase) {
            this.paymentSeq = paymentSeq;
            this.purchase = purchase;
        }

        /**
         * 저장된 거래 별 고유키.
         *
         * @return 거래 별 고유키.
         */
        public String getPaymentSeq() {
            return paymentSeq;
        }

        /**
         * 구매 정보.
         *
         * @return 구매 정보.
         */
        public Purchase getPurchase() {
            return purchase;
        }
    }

}
