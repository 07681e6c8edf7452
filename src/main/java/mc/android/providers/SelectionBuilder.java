/*
 * Collects a table name, AND-joined where clauses with their positional arguments, and
 * column-to-table mappings, then hands them to SQLiteDatabase in one query, update or delete call.
 * Callers chain table and where, may add mapToTable, and finish with one of the three operations.
 * Each operation reads the same accumulated state and nothing resets it, so a builder used twice
 * repeats its clauses.
 */
package mc.android.providers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the table, selection and arguments of one query, update or delete. Each where clause is
 * put in parentheses and joined with AND; its arguments follow those already given.
 */
public class SelectionBuilder {
    private String table;
    private final StringBuilder selection = new StringBuilder();
    private final List<String> selectionArgs = new ArrayList<String>();
    private final Map<String, String> projectionMap = new HashMap<String, String>();

    public SelectionBuilder table(String table) {
        this.table = table;
        return this;
    }

    /**
     * An empty or null clause is skipped, but only when it brings no arguments. Arguments without
     * a clause would shift the positional ? bindings of every later clause.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (selection == null || selection.length() == 0) {
            if (selectionArgs != null && selectionArgs.length > 0) {
                throw new IllegalArgumentException("Valid selection required when including arguments");
            }
            return this;
        }
        // Example: where("a = ?", "1") then where("b = ?", "2") gives (a = ?) AND (b = ?) with
        // arguments [1, 2], so argument order follows call order.
        if (this.selection.length() > 0) {
            this.selection.append(" AND ");
        }
        this.selection.append('(').append(selection).append(')');
        if (selectionArgs != null) {
            this.selectionArgs.addAll(Arrays.asList(selectionArgs));
        }
        return this;
    }

    /** Reads the column from the given table, where a join holds it in more than one. */
    public SelectionBuilder mapToTable(String column, String table) {
        projectionMap.put(column, table + "." + column);
        return this;
    }

    /**
     * Rewrites the caller's projection array in place. A column mapped by mapToTable, say id
     * mapped to notes, becomes notes.id; unmapped names and a null projection pass through.
     */
    public Cursor query(SQLiteDatabase db, String[] projection, String orderBy) {
        if (projection != null) {
            for (int i = 0; i < projection.length; i++) {
                String mapped = projectionMap.get(projection[i]);
                if (mapped != null) {
                    projection[i] = mapped;
                }
            }
        }
        return db.query(table, projection, getSelection(), getSelectionArgs(), null, null, orderBy);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(table, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(table, getSelection(), getSelectionArgs());
    }

    /**
     * When no where was given this is the empty string. Android's query, update and delete treat
     * that as no WHERE clause, so every row of the table is affected.
     */
    private String getSelection() {
        return selection.toString();
    }

    /**
     * A fresh array on each call, in the order the where calls added the arguments.
     */
    private String[] getSelectionArgs() {
        return selectionArgs.toArray(new String[selectionArgs.size()]);
    }
}
