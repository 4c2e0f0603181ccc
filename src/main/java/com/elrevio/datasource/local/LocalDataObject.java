package com.elrevio.datasource.local;

import com.elrevio.datasource.DataObject;

import java.util.HashMap;

/**
 * A row read from SQLite (or a saved favorite): column name -> value as text.
 */
public class LocalDataObject extends DataObject {

	public LocalDataObject(HashMap<String, String> map) {
		super(map);
	}
}
