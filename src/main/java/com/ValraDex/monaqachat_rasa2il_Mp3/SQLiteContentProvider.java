/*
 * Abstract ContentProvider base holding one ThreadLocal Boolean, so each thread sees its own
 * value.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
