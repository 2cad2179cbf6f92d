/*
 * Reads and writes conversations and their comments through the app's content resolver, under the
 * conversation URI from LocalDatabase. One shared instance keeps the most recently passed context,
 * so every call uses whichever context last reached getInstance. Finders turn cursor rows into
 * Conversation objects via buildConversation and optionally attach comments. Saves insert rows
 * whose id is -1 and update the others, writing a conversation before its comments so that they
 * get its id.
 */
package com.renmevex.renmevex.vibrentservice.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.renmevex.renmevex.vibrentservice.database.LocalDatabase;
import com.renmevex.renmevex.vibrentservice.entitiy.Comment;
import com.renmevex.renmevex.vibrentservice.entitiy.Conversation;

import java.util.ArrayList;
import java.util.List;

public class ConversationManager {
	private static ConversationManager sInstance;
	private static Context sContext;

	private ConversationManager() {
		// Private constructor to force getting an instance through getInstance
	}
	
	/**
	 * The instance is created once, but the stored context is replaced on every call.
	 */
	public static ConversationManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ConversationManager();
		}
		sContext = context;
		return sInstance;
	}
	
	public Conversation findConversation(long id, boolean includeComments) {
		// The id is appended as a path segment, and only the first row of the result is used.
		Cursor cursor = sContext.getContentResolver().query(Uri.withAppendedPath(LocalDatabase.getConversationUri(), String.valueOf(id)), null, null, null, null);
		Conversation newConversation = buildConversation(cursor);
		cursor.close();
		if (includeComments && newConversation != null) addComments(newConversation);
		return newConversation;
	}

	public Conversation findConversationForJournal(long journalId, boolean includeComments) {
		// Only the first matching row becomes a conversation, even if several rows share the
		// journal id.
		Cursor cursor = sContext.getContentResolver().query(LocalDatabase.getConversationUri(), null, "journal_id=?", new String[]{String.valueOf(journalId)}, null);
		Conversation newConversation = buildConversation(cursor);
		cursor.close();
		if (includeComments && newConversation != null) addComments(newConversation);
		return newConversation;
	}

	public List<Conversation> getAllConversations(boolean includeComments) {
		Cursor cursor = sContext.getContentResolver().query(LocalDatabase.getConversationUri(), null, null, null, null);
		List<Conversation> conversations = new ArrayList<Conversation>();
		if (cursor != null) {
			if (cursor.getCount() > 0) {
			  // On the first pass, buildConversation moves the fresh cursor to its first row.
			  // After that, each pass reads the current row and steps on until the cursor is past
			  // the last row.
			  while (!cursor.isAfterLast()) {
			  	Conversation newConversation = buildConversation(cursor);
			  	if (includeComments && newConversation != null) addComments(newConversation);
				  conversations.add(newConversation);
				  cursor.moveToNext();
			  }
			}
			cursor.close();
		}
		return conversations;
	}
	
	public void addComments(Conversation conversation) {
		// The path is the conversation id followed by "/comment", for example "12/comment", and
		// each returned row becomes one comment in cursor order.
		Cursor cursor = sContext.getContentResolver().query(Uri.withAppendedPath(LocalDatabase.getConversationUri(), String.valueOf(conversation.getId() + "/comment")), null, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
			  while (!cursor.isAfterLast()) {
				  conversation.addComment(buildComment(cursor));
				  cursor.moveToNext();
			  }
			}
			cursor.close();
		}
	}
	
	public void saveConversation(Conversation conversation) {
		ContentValues values = new ContentValues(5);
		values.put("server_id", conversation.getServerId());
		values.put("journal_id", conversation.getJournalId());
		values.put("modified", conversation.getModifiedDate());
		values.put("created", conversation.getCreatedDate());
		values.put("title", conversation.getTitle());
		// An id of -1 marks a conversation not yet stored. After an insert, the new row id is read
		// from the last segment of the returned URI and written back, so a second save updates
		// instead of inserting again.
		if (conversation.getId() != -1) {
			sContext.getContentResolver().update(Uri.withAppendedPath(LocalDatabase.getConversationUri(), String.valueOf(conversation.getId())), values, null, null);
		} else {
			Uri uri =sContext.getContentResolver().insert(LocalDatabase.getConversationUri(), values);
			conversation.setId(Long.parseLong(uri.getLastPathSegment()));
		}

		// Save comments
		for (Comment comment : conversation.getComments()) {
			saveComment(conversation.getId(), comment);
		}
	}
	
	public void saveComment(long conversationId, Comment comment) {
		ContentValues values = new ContentValues(5);
		values.put("server_id", comment.getServerId());
		values.put("conversation_id", conversationId);
		values.put("sender_id", comment.getSenderId());
		values.put("created", comment.getCreated());
		values.put("message", comment.getText());
		// Updates address "conversationId/comment/commentId"; inserts go to the shared comment
		// path and carry the conversation id in the values instead.
		if (comment.getId() != -1) {
			sContext.getContentResolver().update(Uri.withAppendedPath(LocalDatabase.getConversationUri(), String.valueOf(conversationId) + "/comment/" + String.valueOf(comment.getId())), values, null, null);
		} else {
			Uri uri =sContext.getContentResolver().insert(Uri.withAppendedPath(LocalDatabase.getConversationUri(), "/comment"), values);
			comment.setId(Long.parseLong(uri.getLastPathSegment()));
		}
	}
	
	/**
	 * Returns null for a null cursor or one with no row at its position. Columns are looked up by
	 * name, so the result must include id, server_id, journal_id, created, modified, title and
	 * provider_id.
	 */
	private Conversation buildConversation(Cursor cursor) {
		if (cursor != null) {
			if (cursor.isBeforeFirst() && cursor.getCount() > 0) {
				  cursor.moveToFirst();
			}
			if (!cursor.isAfterLast()) {
				long id = cursor.getLong(cursor.getColumnIndex("id"));
				long server_id = cursor.getLong(cursor.getColumnIndex("server_id"));
				long journal_id = cursor.getLong(cursor.getColumnIndex("journal_id"));
				long created = cursor.getLong(cursor.getColumnIndex("created"));
				long modified = cursor.getLong(cursor.getColumnIndex("modified"));
				String title = cursor.getString(cursor.getColumnIndex("title"));
				long provider_id = cursor.getLong(cursor.getColumnIndex("provider_id"));
				return new Conversation(id, server_id, journal_id, title, created, modified, provider_id);
			}
		}
		return null;
	}
	
	/**
	 * Follows the same positioning rule as buildConversation, reading id, server_id, sender_id,
	 * created and message.
	 */
	private Comment buildComment(Cursor cursor) {
		if (cursor != null) {
			if (cursor.isBeforeFirst() && cursor.getCount() > 0) {
				  cursor.moveToFirst();
			}
			if (!cursor.isAfterLast()) {
				long id = cursor.getLong(cursor.getColumnIndex("id"));
				long server_id = cursor.getLong(cursor.getColumnIndex("server_id"));
				long sender_id = cursor.getLong(cursor.getColumnIndex("sender_id"));
				long created = cursor.getLong(cursor.getColumnIndex("created"));
				String message = cursor.getString(cursor.getColumnIndex("message"));
				return new Comment(id, server_id, sender_id, message, created);
			}
		}
		return null;
	}
}
