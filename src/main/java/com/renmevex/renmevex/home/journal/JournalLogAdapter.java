/*
 * Backs an expandable list of journal entries grouped by calendar day, with one group per day and
 * one child row per logged Form. Three parallel lists stay aligned by index: the day lists of
 * forms, each day's midnight in milliseconds, and each day's nullable calorie total.
 * refreshInternalDataStructures rebuilds the last two from the first, while add2List and
 * updateList insert or refresh single entries and then call notifyDataSetChanged. getGroupView
 * draws the date header with the day's calories, and getChildView fills a recycled JournalRowItem
 * from the form's type-specific readings, using buildJournalData for generic forms and a per-row
 * reading counter it shares with that method. A flag switches between the journal layout and a
 * provider-message layout, which changes row styling, attachments and what a click opens.
 */
package com.renmevex.renmevex.home.journal;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.forms.FormActivity;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.messaging.MessageWebActivity;
import com.renmevex.renmevex.messaging.ProviderMessage;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.entitiy.LogModes;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.media.Asset;
import com.renmevex.renmevex.vibrentservice.media.MediaManager;
import com.renmevex.renmevex.vibrentservice.provider.ProviderDTOList;
import com.renmevex.renmevex.vibrentservice.util.DateUtils;
import com.renmevex.renmevex.vibrentservice.util.FoodItem;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;
import com.renmevex.renmevex.vibrentservice.util.TextFormatter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.joda.time.DateTime;

public class JournalLogAdapter extends BaseExpandableListAdapter {

	/**
	 * Days of entries, each inner list holding that day's forms ordered latest first as add2List
	 * inserts them. The constructor stores the caller's list object itself, so the caller and this
	 * adapter work on the same list.
	 */
	private List<List<Form>> mJournalEntries;

	private SuperActionBarActivity mContext;

	private ExpandableListView mListView;

	private MediaManager mMedia;

	/**
	 * Midnight, in milliseconds, of the day at the same index in mJournalEntries; add2List assumes
	 * these run newest first, and getGroupCount uses its size.
	 */
	private List<Long> mDates;
	/**
	 * Rounded calorie total per day at the same index, or null when no food total is known, in
	 * which case the header shows no calories.
	 */
	private List<Long> mCalories;

	/**
	 * Provider message details keyed by message thread id, looked up for each row in the message
	 * view.
	 */
	private LinkedHashMap<Integer, ProviderMessage> mProviderMessageDetails;
	
	/**
	 * True for the provider-message view: it selects the message row layout and blue date headers,
	 * and it disables long-click editing.
	 */
	private boolean isMessageEntryVisible;

	private static final String TAG = "JournalAdapter";
	private static final int MAX_STRING_SIZE = 70;

	/**
	 * Counts the readings shown in the row being built; getChildView resets it to 0, the type
	 * branches and buildJournalData raise it, and setMoreDetails receives the final count.
	 */
	private int mMaxReadingCount;

	public JournalLogAdapter(SuperActionBarActivity context, List<List<Form>> entries,
			ExpandableListView listView, LinkedHashMap<Integer, ProviderMessage> provideeMessageDetails, boolean showMessageEntry) throws ParseException {
		mContext = context;
		mJournalEntries = entries;
		mListView = listView;
		mMedia = MediaManager.getInstance(context);
		mProviderMessageDetails = provideeMessageDetails;
		isMessageEntryVisible = showMessageEntry;

		// Builds mDates and mCalories before the list asks for any group, so the entries must
		// already be in place and every day list needs at least one form.
		refreshInternalDataStructures();
	}

	/**
	 * This rebuilds any additional drawable data structures that need to be
	 * populated from the mJournalEntries raw data.
	 */
	public void refreshInternalDataStructures() {

		// Both lists are rebuilt from scratch, so all three lists end with equal length and
		// matching order.
		mDates = new ArrayList<Long>(mJournalEntries.size());
		mCalories = new ArrayList<Long>(mJournalEntries.size());

		for (List<Form> entryDay : mJournalEntries) {
			String timeFieldName = entryDay.get(0).getType().getDateTimeFieldName();
			// The first form of the day decides its date: its date-time reading, a millisecond
			// value, is moved to midnight in the default time zone, so an entry at 14:30 maps to
			// 00:00 of that day. An empty day list throws here.
			mDates.add(new DateTime(entryDay.get(0).getReadings().get(timeFieldName).getValue()).withMillisOfDay(0).getMillis());

			// Totals start as null and are filled only by calculateCalories, which add2List and
			// updateList call for food entries.
			mCalories.add(null);
		}
	}

	/**
	 * Refreshes the row tied to a journal id: an entry already in the list is re-synced in place,
	 * otherwise it is loaded and inserted through add2List.
	 */
	public void updateList(long formId) {
		Form currentForm = null;

    /*
     * Check to see if any journal tiles are tied to the modified data.
     */
		int foundindex = 0;
		// The label lets the inner match leave both loops at the first form with that journal id;
		// foundindex is read only when a form was found.
		data_loop: for (int i = 0; i < mJournalEntries.size(); i++) {
			boolean found = false;
			for (Form form : mJournalEntries.get(i)) {
				if (form.getJournalId() == formId) {
					currentForm = form;
					found = true;
					foundindex = i;
					break;
				}
			}
			if (found)
				break data_loop;
		}

		if (currentForm != null) {
			try {
				currentForm.syncValues(mContext);
				// Clearing the cached assets makes the next getChildView reload the entry's
				// attachments from MediaManager.
				currentForm.setCachedAsset(null);

				// Only food entries change the day's calorie total, so only they trigger a recount
				// of that day.
				if (currentForm.getType().getDataSourceId() == FormType.DataSource.FOOD.getId()) {
					calculateCalories(foundindex, mJournalEntries.get(foundindex));
				}

			} catch (Exception e) {
				// A failure in syncing or counting is logged and the list is still notified, so
				// the row redraws with whatever values the form holds.
				Log.e(TAG, "Error parsing data", e);
				LogManager.getLogManager(mContext).log(LogType.ERROR, e);
			}

			/* notify change in data set */
			notifyDataSetChanged();
		} else {
			/*
			 * load journal entry as it was not in the mJournalEntries list
			 */
			currentForm = Form.getJournalEntry(mContext, formId, FormCategory.getCategoryFromName("LOG_ENTRY_FORM"));
			// Form.getJournalEntry may find nothing for the id, in which case nothing is added.
			if (currentForm != null) {
				add2List(currentForm);
			}
		}
	}

	/**
	 * This method adds to mJournalEntries: it creates new day if ness.
	 *
	 * @param currentForm
	 */
	public void add2List(Form currentForm) {

		// The date-time reading must hold a Long of milliseconds; formDate, that day's midnight,
		// matches a day, while date orders forms within the day.
		Long date = (Long) currentForm.getReadings().get(currentForm.getType().getDateTimeFieldName()).getValue();
		Boolean found = false;
		Long formDate = new DateTime(date).withMillisOfDay(0).getMillis();
		// Defaults to the end, so a date that no branch places is appended as a new last day.
		int addIndex = mDates.size();

		// A matching day receives the form. Otherwise the first branch that fits sets where the
		// new day goes: before the first day if newer, between i and i+1 when strictly between
		// them, or at index i when on the last day and newer than it.
		date_loop: for (int i = 0; i < mDates.size(); i++) {
			if (mDates.get(i).equals(formDate)) {
				form_loop: for (int j = 0; j < mJournalEntries.get(i).size(); j++) {
					LinkedHashMap<String, Field> map = mJournalEntries.get(i).get(j).getReadings();
					Field dateField = map.get(mJournalEntries.get(i).get(j).getType().getDateTimeFieldName());
					// Forms within a day are kept latest first: the new form goes before the first
					// one with an earlier time. Example: times 18:00, 12:00, 08:00 and a new 10:00
					// form is inserted at index 2, before 08:00.
					if (date > (Long) dateField.getValue()) {
						mJournalEntries.get(i).add(j, currentForm);
						if (currentForm.getType().getDataSourceId() == FormType.DataSource.FOOD.getId()) {
							calculateCalories(i, mJournalEntries.get(i));
						}

						found = true;
						break form_loop;
					}
				}

				// No form in that day is earlier, so the new form is the oldest and goes last.
				if (!found) {
					mJournalEntries.get(i).add(currentForm);

					found = true;

					if (currentForm.getType().getDataSourceId() == FormType.DataSource.FOOD.getId()) {
						calculateCalories(i, mJournalEntries.get(i));
					}
				}
				break date_loop;
			} else if (i == 0 && formDate > mDates.get(i)) {
				addIndex = 0;
				break date_loop;
			} else if (i < (mDates.size() - 2) && formDate < mDates.get(i) && formDate > mDates.get(i + 1)) {
				addIndex = i + 1;
				break date_loop;
			} else if (i == mDates.size() - 1 && formDate > mDates.get(i)) {
				addIndex = i;
				break date_loop;
			}
		}

		// A new day is inserted at the same index in all three lists to keep them aligned, with a
		// null calorie total until calculateCalories fills it for food.
		if (!found) {
			// a date is added
			mDates.add(addIndex, formDate);
			mCalories.add(addIndex, null);

			List<Form> newDay = new ArrayList<Form>();
			newDay.add(currentForm);
			mJournalEntries.add(addIndex, newDay);

			if (currentForm.getType().getDataSourceId() == FormType.DataSource.FOOD.getId()) {
				calculateCalories(addIndex, newDay);
			}
		}

		notifyDataSetChanged();
	}

	// Recomputes the calorie total of the food entries of the day at the given index.
	// Manual calories take precedence over the food items of an entry.
	public void calculateCalories(int index, List<Form> forms) {
		// cal stays null until a food entry contributes, so days with no food, or with food whose
		// items cannot be read, keep a null total and show no calories.
		Double cal = (Double) null;

		for (Form form : forms) {
			if (form.getType().getDataSourceId() == FormType.DataSource.FOOD.getId()) {
				String labelName = mContext.getString(R.string.food_item_object_label);
				// A manual value is used when it is non-null and does not print as "null"; a
				// non-numeric value makes parseDouble throw NumberFormatException to the caller.
				// Example: manual 250 plus another entry with items of 100.4 and 50.3 gives 400.7,
				// stored as 401.
				if (form.getMeta().get("manualCalories").getValue() != null
						&& !"null".equals(form.getMeta().get("manualCalories").getValue().toString())) {
					if (cal == null) {
						cal = 0.0;
					}
					String manualCalories = form.getMeta().get("manualCalories").getValue().toString();
					cal += Double.parseDouble(manualCalories);
				} else {
					for (Form child : form.getChildren()) {
						if (child.getMeta().get(labelName) != null && child.getMeta().get(labelName).getValue() != null) {
							try {
								FoodItem foodItem = null;
								// A child's food item may hold a FoodItem object or its JSON text,
								// which Gson reads; a child whose item fails to parse is logged
								// and skipped, and the rest of the total stands.
								if (child.getMeta().get(labelName).getValue() instanceof FoodItem) {
									foodItem = (FoodItem) child.getMeta().get(labelName).getValue();
								} else {
									String s = child.getMeta().get(labelName).getValue().toString();
									Gson gson = new Gson();
									foodItem = gson.fromJson(s, FoodItem.class);
								}
								if (foodItem != null) {
									if (cal == null) {
										cal = 0.0;
									}
									cal += foodItem.getCalories();
								}
							} catch (Exception exp) {
								LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
							}
						}
					}
				}
			}
		}

		// The old value at index is replaced by removing it and inserting the new one at the same
		// index, so the list length stays unchanged; when index equals the size nothing is removed
		// and the value is appended.
		if (index < mCalories.size()) {
			mCalories.remove(index);
		}

		if (cal != null) {
			mCalories.add(index, Long.valueOf(Math.round(cal)));
		} else {
			mCalories.add(index, null);
		}
	}

	@Override
	public int getGroupCount() {
		return mDates.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mJournalEntries.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		// Returns the day as formatted text from DateUtils; getGroupView casts it to String.
		return DateUtils.prettifyDate(mContext, mDates.get(groupPosition));
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mJournalEntries.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, which an insert shifts, matching hasStableIds returning false.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A given header view is reused; otherwise date_header_row is inflated without a parent.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.date_header_row, null);
		}
		// In the message view the header is restyled on every bind; the journal view only sets the
		// text and keeps the layout's own styling.
		if (isMessageEntryVisible) {
			convertView.setBackgroundColor(Color.WHITE);
			((TextView) convertView.findViewById(R.id.date)).setText((String) this.getGroup(groupPosition));
			//Blue color for provider messages
			((TextView) convertView.findViewById(R.id.date)).setTextColor(Color.BLUE);
			((TextView) convertView.findViewById(R.id.date)).setTextSize(20);
		}  else {
			((TextView) convertView.findViewById(R.id.date)).setText((String) this.getGroup(groupPosition));
		}
		

		if (convertView != null) {
			// Expanding the group each time its header is drawn keeps the days open, so their
			// entries show without a tap.
			mListView.expandGroup(groupPosition);
		}

		TextView calories = (TextView) convertView.findViewById(R.id.calories);
		// A day with a known total shows text such as "401 cal"; a null total clears the text so a
		// recycled header drops an old value.
		if (mCalories.get(groupPosition) != null) {
			calories.setText(String.valueOf(mCalories.get(groupPosition)) + " cal");
		} else {
			calories.setText("");
		}

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {

		final Form journalEntry = (Form) this.getChild(groupPosition, childPosition);
		// The counter is reset before any branch adds to it, then passed to setMoreDetails once
		// the row is filled.
		mMaxReadingCount = 0;
		JournalRowItem journalRowItem;
		// A row view is inflated only when none is given; its JournalRowItem holder rides in the
		// view's tag and is reused with it, so each field below must be reset or overwritten for
		// the new entry.
		if (convertView == null) {
			if (isMessageEntryVisible) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				convertView = inflater.inflate(R.layout.provider_messages_row, null);
				journalRowItem = new JournalRowItem(convertView, mContext, true);

				convertView.setTag(journalRowItem);
			} else {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				convertView = inflater.inflate(R.layout.journal_log_row, null);
				journalRowItem = new JournalRowItem(convertView, mContext, false);

				convertView.setTag(journalRowItem);
			}
		} else {
			journalRowItem = (JournalRowItem) convertView.getTag();
		}

		//// FITBIT: Reading meta data for workout source and if it's from fitbit then do customise the title
		if (journalEntry.getMeta().containsKey("DataSource")
				&& journalEntry.getMeta().get("DataSource").getValue() != null) {
			// When the entry has a DataSource meta value, the title stored on the form is
			// replaced: entries whose WORKOUT_SOURCE equals the fixed device string get an
			// activity title, and automatic SLEEP entries without WORKOUT_SOURCE get a sleep
			// title. The change is made on the Form itself, so it persists beyond this row.
			if (journalEntry.getMeta().containsKey("WORKOUT_SOURCE")) {
				if (journalEntry.getMeta().get("WORKOUT_SOURCE").getValue() != null
						&& journalEntry.getMeta().get("WORKOUT_SOURCE").getValue().toString()
								.equals("FitBit")) {
					journalEntry.setTitle("FitBit Activity");
				}
			} else if (journalEntry.getType().getTypeId() == FormType.SLEEP
					&& journalEntry.getMode() == LogModes.AUTOMATIC) {
				journalEntry.setTitle("FitBit Sleep");
			}
		}
		
		//***Setting the entry time****//
		journalRowItem.setDate(DateUtils
				.prettifyTime((Long) journalEntry.getReadings().get(journalEntry.getType().getDateTimeFieldName())
						.getValue()));

		// The form name selects a stored icon from MediaManager; without one, the generic form
		// drawable scaled to 50 by 50 is used.
		Bitmap journalBitmap = MediaManager.getInstance(mContext).getIcon(journalEntry.getName());
		Bitmap journalBitmap1;
		if (journalBitmap != null) {
			journalRowItem.setJournalIcon(journalBitmap);
		} else {
			journalBitmap1 = ImageUtils.getImage(R.drawable.ic_form, 50, 50, mContext.getResources());
			journalRowItem.setJournalIcon(journalBitmap1);
		}
		journalRowItem.setRowID(journalEntry.getJournalId());
		journalRowItem.setServerId(journalEntry.getServerId());
		journalRowItem.setFormId(journalEntry.getFormId());
		journalRowItem.setFormType(journalEntry.getType());
        // Data text and background are reset because a recycled holder may still carry the
        // previous entry's values.
        journalRowItem.setData("");
        convertView.setBackgroundColor(Color.WHITE);

		// Negative server ids select the upload status named by the appended string: -1 uploading,
		// -2 pending with a retry hint, -3 failed with a report hint. Message entries get no
		// suffix.
		if (journalEntry.getServerId() == -1 && journalEntry.getType().getTypeId() != FormType.MESSAGE) {
			journalRowItem.setTitle(journalEntry.getTitle()+" "+mContext.getString(R.string.uploading_message));
		}else if(journalEntry.getServerId() == -2 && journalEntry.getType().getTypeId() != FormType.MESSAGE){
			journalRowItem.setTitle(journalEntry.getTitle()+" "+mContext.getString(R.string.upload_pending));
            String data = mContext.getString(R.string.tap_to_retry);
            journalRowItem.setData(data);
        }else if(journalEntry.getServerId() == -3 && journalEntry.getType().getTypeId() != FormType.MESSAGE){
			journalRowItem.setTitle(journalEntry.getTitle() + " " + mContext.getString(R.string.upload_entry_failed));
			String data = mContext.getString(R.string.report_this_issue);
			journalRowItem.setData(data);
		} else {
			journalRowItem.setTitle(journalEntry.getTitle());
		}

		// Journal rows clear notes, images and voice assets so a recycled row shows none of the
		// previous entry's attachments before this entry's are added below.
		if (!isMessageEntryVisible) {
			journalRowItem.setSyncStatus(0);
			journalRowItem.clearNotes();
			journalRowItem.clearImages();
			journalRowItem.clearVoiceAsset();
			journalRowItem.setNumberOfLikes(journalEntry.getNumberOfLikes());
		}

		if (journalEntry.getType().getName().equals("CDSS")
                ||journalEntry.getType().getName().equals("SURVEY")) {
			/*
			 * CDSS forms and surveys show no push note image button.
			 */
			journalRowItem.setPushNoteImageVisibility(View.GONE);
			// Message and push note counts are still passed although the button is hidden.
			journalRowItem.setTotalMessageCount(journalEntry.getTotalMessageCount());
			journalRowItem.setPushNoteCount(journalEntry.getPushNotificationReadCount());
		} else if (ProviderDTOList.getInstance().hasProviders()) {
			// This condition comes down to: no provider selected, and the entry has no messages
			// and no read push notes.
			if (!ProviderDTOList.getInstance().hasSelectedProviders()
					&& (ProviderDTOList.getInstance().hasSelectedProviders()
					|| (journalEntry.getTotalMessageCount() <= 0 && journalEntry.getPushNotificationReadCount() <= 0))) {
				/*
				 * Without selected providers and without messages,
				 * we don't show any push note image button.
				 */
				journalRowItem.setPushNoteImageVisibility(View.GONE);
			} else {
                /*
                 * Show the push note button when a provider is selected or the
                 * journal form has messages.
                 */
				journalRowItem.setPushNoteImageVisibility(View.VISIBLE);
			}


            // Counts, thread id and receiver id are set whether or not the button shows; the same
            // thread and receiver ids are what a message row's click passes on.
            journalRowItem.setTotalMessageCount(journalEntry.getTotalMessageCount());
            journalRowItem.setPushNoteCount(journalEntry.getPushNotificationReadCount());
            journalRowItem.setMsgThreadId(journalEntry.getMessageThreadId());
            journalRowItem.setReceiverId(journalEntry.getReceiverId());
			if(isMessageEntryVisible){
				journalRowItem.showOptionalMessageInfo();
			}
		}

		journalRowItem.updateLikeStatus(journalEntry.getNumberOfLikes());

		/* entries pending or failed to upload only show the retry or report text */
		if (journalEntry.getServerId() != -2 && journalEntry.getServerId() != -3) {
			try {
				// The first matching type branch fills the title and data text; forms no branch
				// claims fall through to buildJournalData.
				if (journalEntry.getType().getTypeId() == FormType.SMOKE
						&& journalEntry.getMeta().containsKey("smokingType")) {
					journalRowItem.setData(journalEntry.getMeta().get("smokingType").getValue().toString());
				} else if (journalEntry.getType().getName().compareToIgnoreCase("MEAL") == 0) {
					// Meal rows are titled by the MEAL_TYPE reading and list food names from child
					// forms, each cut at its first comma: "Apple, raw" and "Milk, 2%" give "Apple,
					// Milk".
					StringBuilder mealBuilder = new StringBuilder();
					if (journalEntry.getReadings().get("MEAL_TYPE").getValue() != null) {
						journalRowItem.setTitle(journalEntry.getReadings().get("MEAL_TYPE").getValue().toString());
				}
				// Each item's calories are rounded before summing: 52.4 and 95.6 give 52 + 96 =
				// 148.
				int totalCalorie = 0;
				if (journalEntry.getChildren().size() > 0) {
					for (Form childForm : journalEntry.getChildren()) {
						int foodItemIndex = -1;
						// Only meta fields whose label equals the food item label string are read,
						// and each name listed raises the reading counter.
						for (Field field : childForm.getMeta().values()) {
							if (field.getLabel().equals(mContext.getString(R.string.food_item_object_label))) {
								try {
									Object value = field.getValue();
									foodItemIndex++;
									Gson gson = new Gson();
									FoodItem foodItem = (value instanceof FoodItem) ? (FoodItem) value
											: gson.fromJson(value.toString(), FoodItem.class);
									String foodItemName = foodItem.getFoodItemName();
									String foodItemShortName = null;
									if(foodItemName != null){
										int index = foodItemName.indexOf(",");
										if(index > -1){
											foodItemShortName = foodItemName.substring(0, index);
										}else{
											foodItemShortName = foodItemName;
										}
									}

									if (foodItemShortName != null) {
                                        if(mealBuilder.toString().trim().isEmpty()){
										    mealBuilder.append(foodItemShortName);
                                        }else{
                                            mealBuilder.append(", "+foodItemShortName);
                                        }
										mMaxReadingCount++;
									}

									Double aDouble = foodItem.getCalories();
									totalCalorie += Math.round(aDouble);

									Log.v(TAG, "Total Calories of Added Food Item : " + totalCalorie);
								} catch (Exception exp) {
									LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
								}

							}
						}
					}
				}

				// A manual calorie value replaces the item total in the title when it parses to a
				// non-zero integer, so "300.0" gives "Breakfast, 300 cal"; the value is compared
				// with the strings "0.0" and "null" and parsed from its text.
				if(journalEntry.getMeta().get("manualCalories").getValue() != null &&
						!journalEntry.getMeta().get("manualCalories").getValue().equals("0.0") &&
						!journalEntry.getMeta().get("manualCalories").getValue().equals("null")) {
					try {
						Double aDouble = Double.parseDouble(journalEntry.getMeta().get("manualCalories").getValue().toString());
						if (aDouble.intValue() != 0 &&
								!journalEntry.getMeta().get("manualCalories").getValue().equals("null")) {
							journalRowItem.setTitle(journalEntry.getReadings().get("MEAL_TYPE").getValue()
									.toString() + ", " + aDouble.intValue() + " cal");
						} else if (totalCalorie == 0) {
							if (journalEntry.getReadings().get("MEAL_TYPE").getValue() != null) {
								journalRowItem.setTitle(journalEntry.getReadings().get("MEAL_TYPE").getValue().toString());
							}
						} else {
							if (journalEntry.getReadings().get("MEAL_TYPE").getValue() != null) {
								journalRowItem.setTitle(journalEntry.getReadings().get("MEAL_TYPE").getValue()
										.toString() + ", " + totalCalorie + " cal");
							}
						}
						} catch (Exception e) {
							LogManager.getLogManager(mContext).log(LogType.ERROR, e);
							Log.e(TAG, "Failed to display manual calories!");
						}

					} else {
						// Without a manual value, the item total is added to the title only when
						// it is non-zero.
						if (totalCalorie != 0) {
							if (journalEntry.getReadings().get("MEAL_TYPE").getValue() != null) {
								journalRowItem.setTitle(journalEntry.getReadings().get("MEAL_TYPE").getValue()
										+ ", " + totalCalorie + " cal");
							}
						}
					}
					// The food name list becomes the data text, empty when no child had a named
					// item.
					journalRowItem.setData(mealBuilder.toString());

				}else if (journalEntry.getType().getName().compareToIgnoreCase("SLEEP") == 0
						&& journalEntry.getReadings().get("SLEEP_DURATION").getValue() != null
						&& journalEntry.getReadings().get("dateTime").getValue() != null
						&& journalEntry.getMode() != LogModes.AUTOMATIC) {
					// logic for sleep duration -
					StringBuilder sleepBuilder = new StringBuilder();
					journalRowItem
							.setDate(DateUtils.prettifyTime((Long) journalEntry.getReadings()
									.get(journalEntry.getType().getDateTimeFieldName()).getValue()));
					// SLEEP_DURATION is used as the start time, and the duration is dateTime minus
					// it: a start at 22:00 and a dateTime of 06:00 the next day give 8 hours.
					Long start = (Long) journalEntry.getReadings().get("SLEEP_DURATION").getValue();
					sleepBuilder.append(DateUtils.prettifyDuration((Long) journalEntry.getReadings().get("dateTime")
							.getValue() - start));
					sleepBuilder.append("\n");
					sleepBuilder.append("Sleep started: " + DateUtils.prettifyTime(start));
					// The Quality meta key must exist; a missing key throws, is caught below, and
					// leaves the data text empty.
					if (journalEntry.getMeta().get("Quality").getValue() != null) {
						sleepBuilder.append("\n");
						sleepBuilder.append("Quality: " + journalEntry.getMeta().get("Quality").getValue());
					}
					journalRowItem.setData(sleepBuilder.toString());

				} else if (journalEntry.getType().getDataSourceId() == FormType.DataSource.MEDICATION.getId()) {

					LinkedHashMap<String, Field> fields = journalEntry.getMeta();
					LinkedHashMap<String, Field> readingFields = journalEntry.getReadings();
					StringBuilder titleString = new StringBuilder();
					// The bold title is the MedLogEntry meta value plus the prettified strength;
					// the second line is the dose text, with the medication and its type in
					// parentheses when both are present.
					titleString.append(fields.get("MedLogEntry").getValue().toString());
					titleString.append(" ");
					titleString.append(TextFormatter.prettifyNumber(
								Float.parseFloat(readingFields.get("strengthValue").getValue().toString()), true));

					StringBuilder dataString = new StringBuilder();
					dataString.append(mContext.getString(R.string.dose_completed));
					if (readingFields.get("MEDICATION").getValue() != null && fields.get("MedType").getValue() != null) {
						dataString.append("(");
						dataString.append(readingFields.get("MEDICATION").getValue().toString());
						dataString.append(" ");
						dataString.append(fields.get("MedType").getValue().toString());
						dataString.append(")");
					}

					// Html.fromHtml renders the markup and toString keeps only its text, so the
					// line break survives but no bold remains in the string.
					journalRowItem.setData(
							Html.fromHtml("<b>" + titleString.toString() + "</b><br />" + dataString.toString())
									.toString().toString());
				} else if (journalEntry.getType().getDataSourceId() == FormType.DataSource.EXERCISE.getId()) {
					// Builds text such as "push ups(10, 3), squats(20)": each SECTION_CONTAINER
					// label opens a group, with underscores turned to spaces and lowercased, and
					// each following field value is added until the next container or header
					// closes the group.
					StringBuffer buffer = new StringBuffer();
					Boolean setFieldName = false;
					String exerciseType = "";
					boolean isParsed = false;
					for (Field field : journalEntry.getMeta().values()) {
						if (field.getExerciseType() != null || field.getType() == FieldType.SECTION_CONTAINER
								|| field.getType() == FieldType.SECTION_HEADER) {
							// A new container closes the previous group by cutting the trailing ",
							// " and adding ")\n"; once the counter reaches three closed groups the
							// loop stops.
							if (field.getType() == FieldType.SECTION_CONTAINER) {
								setFieldName = true;
								if (exerciseType.length() > 0) {
									buffer.deleteCharAt(buffer.length() - 1);
									buffer.deleteCharAt(buffer.length() - 1);
									buffer.append(")\n");
									mMaxReadingCount++;
									if (mMaxReadingCount >= 3) {
										mMaxReadingCount++;
										break;
									}
								}
								exerciseType = field.getLabel();
								isParsed = false;
								continue;

							} else if (field.getType() == FieldType.SECTION_HEADER) {
								if (exerciseType.length() > 0) {
									exerciseType = "";
									buffer.append("), ");
									isParsed = false;
									mMaxReadingCount++;
									if (mMaxReadingCount >= 3) {
										mMaxReadingCount++;
										break;
									}
								}
							}
							// The group name is written only when the first field after a
							// container has a value; if that field is empty the group is dropped
							// by clearing exerciseType, and later values are skipped until the
							// next container.
							if (setFieldName) {
								setFieldName = false;
								if (field.getValue() != null) {
									if (exerciseType != null && exerciseType.contains("_")) {
										exerciseType = exerciseType.replaceAll("_", " ");
									}
									buffer.append(exerciseType.toLowerCase() + "(");
								} else {
									exerciseType = "";
									continue;
								}
							}
							if (field.getValue() != null && exerciseType.length() > 0) {
								buffer.append(field.getValue().toString() + ", ");
								isParsed = true;
							}
						}
					}
					// The end trims the last ", " and closes the open group, and a final check
					// adds ")" when the text does not already end with one: "push ups(10, "
					// becomes "push ups(10)".
					if (buffer.length() > 0) {
						buffer.deleteCharAt(buffer.length() - 1);
						buffer.deleteCharAt(buffer.length() - 1);
						if (isParsed) {
							buffer.append(")");
						}
						if (buffer.charAt(buffer.length() - 1) != ')') {
							buffer.append(")");
						}
					}
					journalRowItem.setTitle(journalEntry.getTitle() + " Exercises");
					journalRowItem.setData(buffer.toString());
				} else if (journalEntry.getType().getDataSourceId() == FormType.DataSource.MEASUREMENTS.getId()){

					Field workoutSource = journalEntry.getMeta().get("WORKOUT_SOURCE");
					String workoutSourceValue = "";
					if (workoutSource != null && workoutSource.getValue() != null) {
						workoutSourceValue = workoutSource.getValue().toString();
					}

					// A workout whose WORKOUT_SOURCE equals the fixed device string shows the
					// exercise icon and up to five lines: steps, active minutes, calories burned,
					// distance with its unit, and floors, each present reading raising the
					// counter.
					if (journalEntry.getName().equals("WORKOUT")
							&& !workoutSourceValue.isEmpty()
							&& workoutSourceValue.equals("FitBit")) {

						journalBitmap1 = ImageUtils.getImage(R.drawable.ic_exercise, 50, 50,
								mContext.getResources());
						journalRowItem.setJournalIcon(journalBitmap1);

						StringBuffer activityBuffer = new StringBuffer();

						if (journalEntry.getReadings().get("STEPS") != null
								&& journalEntry.getReadings().get("STEPS").getValue() != null) {
							activityBuffer.append("Steps: " + journalEntry.getReadings().get("STEPS").getValue() + "\n");
								mMaxReadingCount++;
						}
						if (journalEntry.getReadings().get("DURATION") != null
								&& journalEntry.getReadings().get("DURATION").getValue() != null) {
							activityBuffer.append("Active min: " + journalEntry.getReadings().get("DURATION").getValue() + "\n");
								mMaxReadingCount++;
						}
						if (journalEntry.getReadings().get("CALORIES") != null
								&& journalEntry.getReadings().get("CALORIES").getValue() != null) {
							activityBuffer.append("Calories burned: " + journalEntry.getReadings().get("CALORIES").getValue() + "\n");
								mMaxReadingCount++;
						}
						if (journalEntry.getReadings().get("DISTANCE") != null
								&& journalEntry.getReadings().get("DISTANCE").getValue() != null) {
							activityBuffer.append("Distance: " + journalEntry.getReadings().get("DISTANCE").getValue()
									+ " " + journalEntry.getReadings().get("DISTANCE").getUnit().getServerString() + "\n");
								mMaxReadingCount++;
						}
						if (journalEntry.getReadings().get("FLOORS") != null
								&& journalEntry.getReadings().get("FLOORS").getValue() != null) {
							activityBuffer.append("Floors: " + journalEntry.getReadings().get("FLOORS").getValue() );
								mMaxReadingCount++;
						}
						if (activityBuffer.length() > 0) {
							journalRowItem.setData(activityBuffer.toString());
						}

					}else if (journalEntry.getType() != null
							&& journalEntry.getType().getName().equalsIgnoreCase("CDSS")) {

                        // CDSS rows take title and data from the CDSS_TITLE and CDSS_SUB_TITLE
                        // meta fields, each only when present and non-null.
                        Field titleField = journalEntry.getMeta().get("CDSS_TITLE");
						if(titleField!=null&&titleField.getValue()!=null) {
							journalRowItem.setTitle(titleField.getValue().toString());
						}
                        StringBuilder cdssJournalData = new StringBuilder();
                        Field subTitleField = journalEntry.getMeta().get("CDSS_SUB_TITLE");
                        if(subTitleField!=null&&subTitleField.getValue()!=null) {
                            cdssJournalData.append(subTitleField.getValue());
                            journalRowItem.setData(cdssJournalData.toString());
                        }

				}else {
						journalRowItem.setData(buildJournalData(journalEntry));
					}
				}else if (journalEntry.getType() != null
						&& journalEntry.getType().getName().equalsIgnoreCase("SURVEY")) {
                    // A survey row shows a question label followed by the first answer found.
                    // Labels starting with "1" lose all digits and then their first remaining
                    // character, so "1. Pain level" becomes " Pain level"; the first non-null
                    // field that is not such a label appends " : value" and ends the loop.
                    StringBuffer surveyData = new StringBuffer();
					journalRowItem.setTitle(journalEntry.getTitle());
                    for (Field field : journalEntry.getMeta().values()) {
						// Each meta field visited raises the counter, and an answer adds one more
						// when the form has over three meta fields.
						mMaxReadingCount++;
						if((field.getType() != FieldType.SECTION_HEADER)
								&& field.getLabel().startsWith("1")) {
						    String label = field.getLabel();
							label = label.replaceAll("[0-9]","");
							label = label.substring(1,label.length());
                            surveyData.append(label);
                            continue;
                        } else if (field.getValue() != null ) {
							if (journalEntry.getMeta().size() > 3){mMaxReadingCount++;}
							surveyData.append(" : " + field.getValue());
                            break;
                        }

                    }
                    journalRowItem.setData(surveyData.toString());
				}else {
					journalRowItem.setData(buildJournalData(journalEntry));
				}
			} catch (Exception e) {
				LogManager.getLogManager(mContext).log(LogType.ERROR, e);
				Log.e(TAG, "Error building journal entry", e);
			}

			// The uploading suffix is applied again because several branches above overwrite the
			// title.
			if (journalEntry.getServerId() == -1
					&& journalEntry.getType().getTypeId() != FormType.MESSAGE) {
				journalRowItem.setTitle(journalEntry.getTitle()+" "+mContext.getString(R.string.uploading_message));
			}

			// Attachments are loaded once per form and cached on it; updateList clears the cache
			// so an edited entry reloads them.
			if (journalEntry.getCachedAssetForJournalDisplay() == null) {
				journalEntry.setCachedAsset(mMedia.getJournalAssets(journalEntry.getJournalId()));
			}

			// Text notes are shown only while the row's message area is not visible.
			if (journalEntry.getMeta() != null && journalEntry.getMeta().containsKey("TextNoteItem")
					&& journalEntry.getMeta().get("TextNoteItem").getValue() != null && !journalRowItem.isMessagesVisible()) {
				journalRowItem.setNotes(journalEntry.getMeta().get("TextNoteItem").getValue().toString());
			}
			List<Asset> parentAssets = journalEntry.getCachedAssetForJournalDisplay();
			if (parentAssets != null) {
				boolean isFormIconAvailable = true;
				for (Asset asset : parentAssets) {
					switch (asset.getAssetType()) {
						case IMAGE:

						/**
						 * In the message view, the first decodable image of the entry is
						 * checked for its orientation: a landscape image is scaled to
						 * 40 * 40 and set as the form icon. Otherwise nothing is changed.
						 * Outside the message view, images are added as image assets.
						 */
						if (isMessageEntryVisible) {
							if(isFormIconAvailable){
						    Bitmap bitmap = BitmapFactory.decodeFile(asset.getFilename());
							if (bitmap != null) {
	                            isFormIconAvailable = false;
								int width = bitmap.getWidth();
	                            int height = bitmap.getHeight();
	                            if(((float)width)/height > 1){
									Bitmap resized = Bitmap.createScaledBitmap(bitmap, 40, 40, true);
									journalRowItem.setJournalIcon(resized);
	                            }
	                        }
	                    }
						}else {
							journalRowItem.addImageAsset(asset);
	                    }
	                    break;
					}
				}
			}
		}
		//Adding parsed reading count for journal data and this is available both for the image and without images.
		journalRowItem.setMoreDetails(mMaxReadingCount);

		// Provider details are attached only in the message view and only when the map has an
		// entry for this entry's thread id; a ParseException from the row is logged.
		if (isMessageEntryVisible && mProviderMessageDetails != null && mProviderMessageDetails.size() > 0
				&& mProviderMessageDetails.containsKey(journalEntry.getMessageThreadId())) {
			try {
				journalRowItem
						.setProviderMessageDetails(mProviderMessageDetails.get(journalEntry.getMessageThreadId()), journalEntry);
			} catch (ParseException e) {
				LogManager.getLogManager(mContext).log(LogType.ERROR, e);
			}
		}

		journalRowItem.setScrollPagerProps();		

		// A new listener is set on every bind so it captures the entry now shown by this recycled
		// view.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

                // Message entries open the web message screen with the thread id, server id and
                // receiver id; other entries open the form screen with the row id read back from
                // the tag, started for a result with request code 0.
                if(journalEntry.getType().getTypeId() == FormType.MESSAGE){
                        Intent intent = new Intent(mContext, MessageWebActivity.class);
                        intent.putExtra("LOG_ENTRY_PROVIDER_MESSAGES", "logentry_provider_messages");
                        intent.putExtra("messageThreadId", journalEntry.getMessageThreadId());
                        intent.putExtra("serverId", journalEntry.getServerId());
                        intent.putExtra("receiverId", journalEntry.getReceiverId());
                        
                        mContext.startActivity(intent);
				}else{
					Intent intent = new Intent(mContext, FormActivity.class);
					intent.putExtra("ENTRY_ID", ((JournalRowItem) v.getTag()).getRowId());
					mContext.startActivityForResult(intent, 0);
				}
			}
		});
        /*
         * Having below check to make form not editable to the user, For the non-editable forms
         * Hence Adding here
         */

        if (!isMessageEntryVisible && journalEntry.getMode() != LogModes.SYSTEM) {
			// Long-click is enabled only in the journal view for entries not in SYSTEM mode; the
			// context must then be a HomeActivity, which handles the long click, or the cast
			// throws ClassCastException. Other rows clear any listener left on a recycled view.
			convertView.setOnLongClickListener((HomeActivity) mContext);
		} else {
			convertView.setOnLongClickListener(null);
		}
		return convertView;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every row is selectable so its click listener can open the entry.
		return true;
	}

	/**
	 * Builds "Title: value" lines from readings, then from meta fields, sharing mMaxReadingCount
	 * with getChildView so both passes stop once the counter passes 3.
	 */
	private String buildJournalData(Form journalEntry) {
		StringBuilder journalData = new StringBuilder();
		Iterator<Field> iterator = journalEntry.getReadings().values().iterator();
		while (iterator.hasNext()) {
			Field field = iterator.next();
			// A reading is shown when it has a non-null value that is not a date-time and is
			// either required or, on CUSTOM_FORM types, flagged to show as subtitle.
			if ((journalEntry.getType() != null 
					&& "CUSTOM_FORM".compareToIgnoreCase(journalEntry.getType().getName()) == 0 && field.isShowSubtitle()
							&& field.getValue() != null && field.getType() != FieldType.DATE_TIME)
					|| (field.isRequired() && field.getValue() != null
							&& field.getType() != FieldType.DATE_TIME)) {
				
				// With the counter at 0, the first three qualifying readings raise it to 1, 2 and
				// 3 and are written; a fourth raises it to 4 and breaks, and the title test at 3
				// keeps its title out.
				if (mMaxReadingCount < 3 && field.getTitle() != null && field.getTitle().length() > 0) {
					journalData.append(field.getTitle());
				}

				mMaxReadingCount++;
				if (mMaxReadingCount > 3) {
					break;
				}

				// Types not listed add only the title, with no value or separator.
				switch (field.getType()) {
				case TEXT:
					journalData.append(": " + field.getValue().toString() + ",\n");
					break;
				case NUMBER:
				case DECIMAL:
				case SLIDER:
				case DROP_DOWN:
				case HORIZONTAL_SCROLL_WHEEL:
				case MULTI_DROPDOWN:
					if (field.getUnit() == null) {
						journalData.append(": " + field.getValue().toString() + ",\n");
					} else {
						journalData.append(
								": " + field.getValue().toString() + " " + field.getUnit().getServerString() + ",\n");
					}
					break;
				case BOOLEAN:
				case BOOLEAN_YES_NO:
					// Boolean readings must hold a Boolean; any other value throws
					// ClassCastException, which getChildView's handler catches.
					journalData.append(": " + ((boolean) field.getValue() ? "Yes" : "No") + ",\n");
					break;
				default:
					break;
				}
			}
		}

		// The meta pass continues from the same counter, so after three readings the first
		// qualifying meta field raises it past 3 and stops the loop.
		iterator = journalEntry.getMeta().values().iterator();
		while (iterator.hasNext()) {
			Field field = iterator.next();
			// Meta fields qualify when required, when the entry is automatic, or on CUSTOM_FORM
			// types when flagged as subtitle; automatic entries with a serialNumber meta field
			// show none of their values.
			if ((field.isRequired() || (journalEntry.getMode() == LogModes.AUTOMATIC))
                    || ( ( journalEntry.getType() != null
                    && "CUSTOM_FORM".compareToIgnoreCase(journalEntry.getType().getName()) == 0
                    &&  field.isShowSubtitle()))) {
				if (field.getValue() != null && !(journalEntry.getMode() == LogModes.AUTOMATIC && journalEntry.getMeta().get("serialNumber") != null)) {
					mMaxReadingCount++;
					if (mMaxReadingCount > 3) {
						break;
					}
					if (field.getTitle() != null && field.getTitle().length() > 0) {
						journalData.append(field.getTitle());
					}

					switch (field.getType()) {

					case TEXT:
					case NUMBER:
					case DECIMAL:
					case SLIDER:
					case DROP_DOWN:
					case HORIZONTAL_SCROLL_WHEEL:
					case OPTION:
						if (field.getAdditionalText() != null && field.getAdditionalText().length() > 0) {
							journalData.append(": " + field.getValue().toString() + " " + field.getAdditionalText() + ",\n");
						} else {
							journalData.append(": " + field.getValue().toString() + ",\n");
						}
						break;

					case BOOLEAN:
					case BOOLEAN_YES_NO:
						journalData.append(": " + ((boolean) field.getValue() ? "Yes" : "No") + ",\n");
						break;

					case TIME:
						if (field.getValue() != null) {
							// Time values that are empty strings are skipped, leaving only the
							// title.
							if (!field.getValue().equals("")) {
								journalData.append(": " + field.getValue() + ",\n");
							}
						}
						break;
					default:
						break;
					}
				}
			}
		}

		// below changes is done to show the manufacturer and model
		// if the log mode is automatic and the device is other than
		// FitBit
		if (journalEntry.getMode() == LogModes.AUTOMATIC && journalEntry.getManufacturer() != null
				&& !journalEntry.getManufacturer().equalsIgnoreCase("FitBit")) {
			mMaxReadingCount++;
			journalData.append("Manufacturer: " + journalEntry.getManufacturer() + ",\n");
			if (journalEntry.getModel() != null) {
				mMaxReadingCount++;
				journalData.append("Model: " + journalEntry.getModel() + ",\n");
			}
		}

		String journalDataString = journalData.toString();
		// Each line ends with ",\n", so cutting two characters removes the last separator:
		// "Weight: 70 kg,\n" becomes "Weight: 70 kg".
		if (journalDataString.length() > 0) {
			journalDataString = journalDataString.substring(0, journalDataString.length() - 2);
		}
		
		return journalDataString;
	}
}
