/*
 * Opens the local SQLite database "servers.db" at schema version 1 through ORMLite and gives the
 * data access object for stored Server rows. onCreate makes the Server table the first time the
 * database is opened. onUpgrade creates the table only if it is absent, so existing rows survive.
 * getServerDao builds the DAO on its first call and reuses it afterwards.
 */
package com.jalnetia.resmd.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The local database of the user's servers. Obtained through OpenHelperManager.getHelper.
 */
public class SqlDataHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "servers.db";
	/**
	 * Raising this number makes Android call onUpgrade on databases already on the device.
	 */
	private static final int DATABASE_VERSION = 1;

	private Dao<Server, Integer> serverDao;

	public SqlDataHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Server.class);
		} catch (SQLException e) {
			// Rethrown unchecked because onCreate cannot declare SQLException.
			throw new IllegalStateException("Unable to create the server table", e);
		}
	}

	/**
	 * Version 1 is the only schema so far; the stored servers are kept.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			TableUtils.createTableIfNotExists(connectionSource, Server.class);
		} catch (SQLException e) {
			throw new IllegalStateException("Unable to upgrade the server table", e);
		}
	}

	public Dao<Server, Integer> getServerDao() throws SQLException {
		if (serverDao == null) {
			serverDao = getDao(Server.class);
		}
		return serverDao;
	}
}
