package com.jalnetia.resmd;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the cached report files (the app's private files, named after the report's SOP Instance
 * UID and ".pdf") read-only to an outside viewer: content://com.jalnetia.resmd.securefile/&lt;name&gt;.
 * The authority must agree with the provider's entry in the manifest.
 */
public class SecureFileContentProvider extends ContentProvider {

	private static final String AUTHORITY = "com.jalnetia.resmd.securefile";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	private static final String PDF_EXTENSION = ".pdf";

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * The cached file a content URI names, or null when there is none. Only plain file names in
	 * the private file directory are served.
	 */
	private File getFile(Uri uri) {
		String name = uri.getLastPathSegment();
		if (name == null || name.contains("/") || name.startsWith(".")) {
			return null;
		}
		File file = new File(getContext().getFilesDir(), name);
		return file.isFile() ? file : null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (mode != null && mode.contains("w")) {
			throw new FileNotFoundException("Read only: " + uri);
		}
		File file = getFile(uri);
		if (file == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		String name = uri.getLastPathSegment();
		return (name != null && name.toLowerCase().endsWith(PDF_EXTENSION)) ? "application/pdf" : null;
	}

	/**
	 * Name and size of a served file, as viewers ask for them.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file = getFile(uri);
		if (file == null) {
			return null;
		}
		String[] columns = (projection != null) ? projection : new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
		MatrixCursor cursor = new MatrixCursor(columns, 1);
		Object[] row = new Object[columns.length];
		for (int i = 0; i < columns.length; i++) {
			if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
				row[i] = uri.getLastPathSegment();
			} else if (OpenableColumns.SIZE.equals(columns[i])) {
				row[i] = file.length();
			}
		}
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Read only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Read only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Read only");
	}
}
