/*
 * Looks up exercise types in the "ExerciseType" StoredHashMap, where each key is a server id in
 * decimal text and each value is its label, and wraps a match in an immutable label/id pair. Both
 * lookups return null when nothing non-empty matches.
 */
package com.renmevex.renmevex.vibrentservice.entitiy;

import android.content.Context;

import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

import java.util.Set;

public class ExerciseType
{
	private String mLabel;
	// id on the server side
	private int mId;

	private ExerciseType(String label, int id)
	{
		mLabel = label;
		mId = id;
	}

	public static ExerciseType getExerciseTypeByName(Context context, String name)
	{
		ExerciseType curType = null;
		Set<String> keys = StoredHashMap.getKeySet(context, "ExerciseType");
		// Scans every entry and matches labels ignoring case; a key that fails to parse as an int
		// is logged and skipped, so a later entry can still match.
		for(String key : keys)
		{
			String curTypeName = StoredHashMap.getMapValue(context, "ExerciseType", key);
			if(curTypeName != null && curTypeName.length() > 0)
				if (curTypeName.compareToIgnoreCase(name) == 0) {
					try {
						curType = new ExerciseType(curTypeName, Integer.parseInt(key));
					} catch (Exception exp) {
						LogManager.getLogManager(context).log(LogType.ERROR, exp);
						continue;
					}

					return curType;
				}
		}
		return null;
	}

	public String getLabel()
	{
		return mLabel;
	}

	public int getId()
	{
		return mId;
	}

	public static ExerciseType getExerciseTypeById(Context context, int id)
	{
		// Direct key lookup, so id 7 reads the key "7".
		String curTypeName = StoredHashMap.getMapValue(context, "ExerciseType", String.valueOf(id));

		if(curTypeName != null && curTypeName.length() > 0)
		{
			return new ExerciseType(curTypeName, id);
		}
		else
			return null;
	}
}
