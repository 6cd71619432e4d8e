/*
 * Maps ComputerDetails to and from one SQLite table, storing each address as "host:port" text, the
 * certificate as its encoded bytes and the pair state by enum name. Reads rely on the column order
 * that onCreate declares. Writes go through one insert-or-replace, so storing a computer again
 * updates it instead of adding a second row.
 */
package com.limelight.computers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.limelight.nvstream.http.ComputerDetails;
import com.limelight.nvstream.http.PairingManager;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

/**
 * The known computers, kept in SQLite across starts (each call opens and closes the database). A
 * computer is keyed by its uuid or its manual address: storing it again replaces the row that has either.
 */
public class ComputerDatabaseManager extends SQLiteOpenHelper {
    private static final String TABLE = "computers";

    public ComputerDatabaseManager(Context c) {
        // Schema version 1; onUpgrade does nothing, so the table is created once and never
        // migrated.
        super(c, "computers.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The two UNIQUE columns drive the replace in updateComputer; SQLite lets several rows
        // hold NULL in a UNIQUE column, so computers without a uuid do not collide on it.
        db.execSQL("CREATE TABLE " + TABLE + " (uuid TEXT UNIQUE, name TEXT, manual_address TEXT UNIQUE, "
                + "local_address TEXT, remote_address TEXT, active_address TEXT, https_port INTEGER, "
                + "server_cert BLOB, pair_state TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<ComputerDetails> getAllComputers() {
        List<ComputerDetails> computers = new ArrayList<>();
        // All-null query arguments return every row with all columns in table order, so indices 0
        // to 8 follow the CREATE TABLE list.
        try (SQLiteDatabase db = getReadableDatabase(); Cursor c = db.query(TABLE, null, null, null, null, null, null)) {
            while (c.moveToNext()) {
                ComputerDetails details = new ComputerDetails();
                details.uuid = c.getString(0);
                details.name = c.getString(1);
                details.manualAddress = toAddress(c.getString(2));
                details.localAddress = toAddress(c.getString(3));
                details.remoteAddress = toAddress(c.getString(4));
                details.activeAddress = toAddress(c.getString(5));
                details.httpsPort = c.getInt(6);
                details.serverCert = c.isNull(7) ? null : PairingManager.certificate(c.getBlob(7));
                // valueOf needs the stored text to be a PairState name, which is what
                // updateComputer writes.
                details.pairState = c.isNull(8) ? null : PairingManager.PairState.valueOf(c.getString(8));
                computers.add(details);
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return computers;
    }

    public void deleteComputer(ComputerDetails details) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            // Rows are matched by manual address alone; the uuid plays no part here.
            db.delete(TABLE, "manual_address = ?", new String[]{toText(details.manualAddress)});
        }
    }

    /** Inserts the computer or replaces the stored one with its uuid or manual address. */
    public boolean updateComputer(ComputerDetails details) {
        ContentValues values = new ContentValues();
        values.put("uuid", details.uuid);
        values.put("name", details.name);
        values.put("manual_address", toText(details.manualAddress));
        values.put("local_address", toText(details.localAddress));
        values.put("remote_address", toText(details.remoteAddress));
        values.put("active_address", toText(details.activeAddress));
        values.put("https_port", details.httpsPort);
        values.put("pair_state", details.pairState == null ? null : details.pairState.name());
        try {
            // An encoding failure returns false before the database is opened, so nothing is
            // written.
            values.put("server_cert", details.serverCert == null ? null : details.serverCert.getEncoded());
        } catch (CertificateException e) {
            return false;
        }
        try (SQLiteDatabase db = getWritableDatabase()) {
            // A row colliding on uuid or manual address is deleted before the insert, and one
            // matching one row by uuid and another by address removes both; -1 means the insert
            // failed.
            return db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
        }
    }

    private static String toText(ComputerDetails.AddressTuple a) {
        return a == null ? null : a.address + ":" + a.port;
    }

    private static ComputerDetails.AddressTuple toAddress(String s) {
        if (s == null) return null;
        // Splitting at the last colon keeps earlier colons in the host, so "fe80::1:47989" gives
        // host "fe80::1" and port 47989.
        int colon = s.lastIndexOf(':');
        return new ComputerDetails.AddressTuple(s.substring(0, colon), Integer.parseInt(s.substring(colon + 1)));
    }
}
