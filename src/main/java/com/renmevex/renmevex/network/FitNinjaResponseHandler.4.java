package com.renmevex.renmevex.network;

import com.renmevex.renmevex.trackers.TrackerManager;
import com.renmevex.renmevex.vibrentservice.BaseResponseHandler;
import com.renmevex.renmevex.vibrentservice.entitiy.ExerciseType;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.entitiy.GoalUnit;
import com.renmevex.renmevex.vibrentservice.entitiy.ReadingType;
import com.renmevex.renmevex.vibrentservice.entitiy.TrackerType;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

public class FitNinjaResponseHandler extends BaseResponseHandler {
   
   /**
    * Builds and saves an exercise log form. Each reading becomes a section field followed by one
    * numbered field per set, and meta items come after all sets. Returns null for an unknown form
    * type, a missing readingTypes array or any exception.
    */
   private Form createExerciseForms (JSONObject jsonObject){
		
		    Form form = null;
		
		   try {

			   form = new Form();
			   
			    int formId = jsonObject.optInt("logId");
				
				form.setTitle(jsonObject.optString("categoryDisplayName"));
				FormCategory formCategory = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
				form.setCategory(formCategory);
				FormType formType = FormType.getTypeById(formId, formCategory, mContext);
				
				
				if (formType == null){
					// Nothing has been saved yet, so the unknown type leaves no trace.
					return null;
				}
				form.setType(formType);		
				
				
				Field dateField = new Field(true, "dateTime", FieldType.DATE_TIME);
				form.addField(dateField.getLabel(), dateField, true);
				
				
				JSONArray readingTypeArray = jsonObject.optJSONArray("readingTypes");
				
				if (readingTypeArray == null ){
					return null;
				}
 
				HashMap<Integer, Field> fieldList = new HashMap<Integer, Field>();
				List<Integer> displayList = new ArrayList<Integer>();
				int maxSequenceNumber = 0;
				for (int currentReadingIndex = 0; currentReadingIndex < readingTypeArray.length(); 
						currentReadingIndex++){
					JSONObject currentReadingObject = readingTypeArray.optJSONObject(currentReadingIndex);
					if (currentReadingObject == null){
						continue;
					}
					
					int maxValue = currentReadingObject.optInt("maxRepPerSet");
					String title = currentReadingObject.optString("readingTypeDisplayName");
					String hint = currentReadingObject.optString("hintText");
					String name = currentReadingObject.optString("readingTypeName");
					int readingID = currentReadingObject.optInt("readingTypeId");
					boolean isMandatory = currentReadingObject.optBoolean("isMandatory");
					JSONObject  logGraph = currentReadingObject.optJSONObject("logGraphDetails");
					String exerciseLink = null;
					if (name != null && name.length() > 0){
						exerciseLink = name;
					}
					// -1 marks an absent default, so 0 remains a valid default further down.
					int currentValue = currentReadingObject.optInt("defaultSetValue", -1);
	                int fieldTypeId = currentReadingObject.optInt("fieldTypeId");
					String additionalText = currentReadingObject.optString("additionalText");
					int displayOrderItem = currentReadingObject.optInt("sequenceNumber");
					int maxSets = currentReadingObject.optInt("maxSets");
				
					//The section field shows underscores as spaces
					String sectionName = name;
		 			if (name.contains("_")){
						sectionName = name.replaceAll("_", " ");
					}
										
		 			// A null default lets an absent render type reach getFieldTypeFromServer as
		 			// null.
		 			String renderType = currentReadingObject.optString("renderingTypeEnum", null);
		 			
		 			//Leave room after each reading item for its set items
		 			displayOrderItem = displayOrderItem + displayOrderItem *maxSets + 1;	 			
					
					Field field = new Field(false, sectionName , 
							             FieldType.getFieldTypeFromServer(FieldType.SECTION_CONTAINER.getId(),
							            		                          renderType));
					// For sequenceNumber 2 and maxSets 3 the section gets 2 + 2 * 3 + 1 = 9, and
					// its sets get 10, 11 and 12. Sequence 1 with 3 sets gives 5 and 6 to 8, so
					// the blocks do not overlap.
					field.setDisplayOrder(displayOrderItem);
					field.setTitle(title);
					field.setAdditionalText(additionalText);
					if (title.length() > 0){
						field.showLabel(true);
					}
					field.setReadingType(ReadingType.getReadingTypeByName(mContext, name));				
					field.setHint(hint);
					field.setMin(0);
				    field.setMax(maxValue);
					if (currentValue >= 0) {
						field.setDefault(currentValue);
					}
					
					//Add the field to the list
					displayList.add(displayOrderItem);
					// Display orders are map keys, so a second field with the same order replaces
					// the first one here, while displayList keeps both entries.
					fieldList.put(displayOrderItem, field);
					
					//Add one field per set
					   int currentDisplayOrder = 0;
					   for (int setsIndex = 1; setsIndex <= maxSets; setsIndex++){
						   // A reading named squat with 3 sets yields squat_1, squat_2 and
						   // squat_3, with hints ending in 1, 2 and 3.
						   String fieldName = name + "_" + setsIndex;
						   Field setField = new Field(false, fieldName,
								 FieldType.getFieldTypeFromServer(fieldTypeId, renderType));
						   currentDisplayOrder = displayOrderItem + setsIndex;
						   setField.setDisplayOrder(currentDisplayOrder);
						   if (fieldName.length() > 0){
								setField.showLabel(true);
							}
						   if (exerciseLink != null) {
							   setField.setExerciseType(ExerciseType.getExerciseTypeByName(mContext, exerciseLink));
						   }
						   setField.setHint(hint +" " + setsIndex);
						   setField.setMin(0);
						   setField.setMax(maxValue);
						   setField.setReadingType(ReadingType.getReadingTypeByName(mContext, name));
						   displayList.add(currentDisplayOrder);
						   fieldList.put(currentDisplayOrder, setField);
						   // This holds the order of the last set field written. It is the highest
						   // order only when readings arrive in ascending sequence.
						   maxSequenceNumber = currentDisplayOrder;
					   }
					   
				}
				
				//Get the Text meta reading
				JSONArray metaTypeArray = jsonObject.optJSONArray("metaList");
				// Meta items start one past the last set order. If the last set is at 12, a meta
				// item with sequenceNumber 1 lands at 14. With no sets at all the base is 1.
				maxSequenceNumber++;
				if (metaTypeArray != null){
					for (int currentIndex = 0; currentIndex < metaTypeArray.length(); currentIndex++){
						JSONObject currentMetaTypeObject = metaTypeArray.optJSONObject(currentIndex);
						if (currentMetaTypeObject == null){
							continue;
						}
						
						String title = currentMetaTypeObject.optString("metaDisplayName");
						String hint = currentMetaTypeObject.optString("hintText");
						String name = currentMetaTypeObject.optString("metaName");
						
						// Text note meta items are skipped, and createLogEntryOptionalFields adds
						// a TextNoteItem text field to every form.
						if (name.compareToIgnoreCase("TEXTNOTE") == 0){
							continue;
						}
						
						int metaId = currentMetaTypeObject.optInt("metaId");
						boolean isMandatory = currentMetaTypeObject.optBoolean("isMandatory");
						//Force this to be sequenced after
						int displayOrderItem = currentMetaTypeObject.optInt("sequenceNumber") + maxSequenceNumber;
						String additionalText = currentMetaTypeObject.optString("additionalText");
						
						Field field = new Field(isMandatory, name , FieldType.TEXT);
						field.setDisplayOrder(displayOrderItem);
						field.setTitle(title);
						field.setAdditionalText(additionalText);
						if (title.length() > 0){
							field.showLabel(true);
						}
						if (field.getType() == FieldType.MULTI_DROPDOWN) {
							field.setType(FieldType.DECIMAL);
						}
						field.setHint(hint);
						field.setServerId(metaId);
						
						displayList.add(displayOrderItem);
						fieldList.put(displayOrderItem, field);			
					}			
				}
				
				// Fields are added in ascending display order, regardless of the order the server
				// sent them in.
				Collections.sort(displayList);
				for (Integer displayItem: displayList){
					if (fieldList.get(displayItem).getReadingType() != null) {
						form.addField(fieldList.get(displayItem).getReadingType().getLabel(), 
								    fieldList.get(displayItem), true);
					}else {
						form.addField(fieldList.get(displayItem).getLabel(), 
							          fieldList.get(displayItem), false);
					}
				}
				
				// The optional fields are added after the sorted fields, so they always come last.
				// The form is saved only once it is complete.
				createLogEntryOptionalFields(form);
				form.setCompleted(true);
				form.saveForm(mContext);
			
			
			} catch (Exception ex){
				LogManager.getLogManager(mContext).log(LogType.ERROR, ex);
				form = null;
			}
		   return form;
	}
   

/**
 * Walks every category key. Non-native, non-exercise categories are built and saved as they are
 * met, and native ones are skipped. It returns the first exercise form reached, otherwise the form
 * assigned for the last key visited.
 */
private Form getLogEntryForm(JSONObject jsonObject){
	
	   Iterator<String> formIterator = jsonObject.keys();
	   Form form = null;
	   
	   /**
	    * Based on the JSON response iterate through each key
	    * and then extract the log entry fields from that
	    * Construct forms for each sub-entry that falls under
	    * the category name
	    */
	   
	   while (formIterator.hasNext()){
		   try {
		   
			   String currentCategory = formIterator.next();
			   // A value that is not an object throws inside the try. That key is logged, form
			   // becomes null, and the loop moves to the next key.
			   JSONObject formObject = jsonObject.optJSONObject(currentCategory);
			   form = new Form();
				
				int formId = formObject.optInt("logId");
				String dataSource = formObject.optString("dataSource");
				
				if (FormType.isNativeForm(formId) == false && dataSource.equalsIgnoreCase("EXERCISE")) {
					//An exercise form ends the iteration
					form = createExerciseForms(formObject);
					// org.json gives no key order, so which exercise category is reached first is
					// not fixed. Categories not yet visited are never built.
					return form;
				} else if (FormType.isNativeForm(formId)){
					continue;
				}else {
					
					form.setTitle(formObject.optString("categoryDisplayName"));
					FormCategory formCategory = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
					form.setCategory(formCategory);
					FormType formType = FormType.getTypeById(formId, formCategory, mContext);
					form.setType(formType);		
					
						Field dateField = new Field(true, "dateTime", FieldType.DATE_TIME);
						form.addField(dateField.getLabel(), dateField, true);
					
					
					JSONArray readingTypeArray = formObject.optJSONArray("readingTypes");
					
					if (readingTypeArray == null ){
						// This category is skipped without being saved, even though its date field
						// was already added.
						continue;
					}
 
					HashMap<Integer, Field> fieldList = new HashMap<Integer, Field>();
					List<Integer> displayList = new ArrayList<Integer>();
					
					for (int currentReadingIndex = 0; currentReadingIndex < readingTypeArray.length(); 
							currentReadingIndex++){
						JSONObject currentReadingObject = readingTypeArray.optJSONObject(currentReadingIndex);
						if (currentReadingObject == null){
							continue;
						}
						
						// The bounds are read as whole numbers and kept as double so they can be
						// scaled below.
						double maxValue = currentReadingObject.optInt("maxImperialValue");
						double minValue = currentReadingObject.optInt("minImperialValue");
						String title = currentReadingObject.optString("readingTypeDisplayName");
						String hint = currentReadingObject.optString("hintText");
						String name = currentReadingObject.optString("readingTypeName");
						int readingID = currentReadingObject.optInt("readingTypeId");
						boolean isMandatory = currentReadingObject.optBoolean("isMandatory");
						int displayOrderItem = currentReadingObject.optInt("sequenceNumber");
						double currentValue = currentReadingObject.optDouble("defaultImperialValue", -1);
		                int fieldTypeId = currentReadingObject.optInt("fieldTypeId");
						String renderType = currentReadingObject.optString("renderingTypeEnum", null);
						// Scroll wheel and slider fields take their render type from renderingType
						// instead of renderingTypeEnum.
						if (fieldTypeId == FieldType.HORIZONTAL_SCROLL_WHEEL.getId() || fieldTypeId == 
								                          FieldType.SLIDER.getId()) {
							renderType = currentReadingObject.optString("renderingType", null);
						}
						String additionalText = currentReadingObject.optString("additionalText");
					
						
						Field field = new Field(isMandatory, name , 
								FieldType.getFieldTypeFromServer(fieldTypeId, renderType));
						field.setDisplayOrder(displayOrderItem);
				
						
						if (title.length() > 0){
							field.setTitle(title);
							field.showLabel(true);
						}
						
						field.setAdditionalText(additionalText);
				
						//Read the units for each field into the list of options
						JSONArray units = currentReadingObject.optJSONArray("units");
						ArrayList<String> tempFieldOptions = new ArrayList<String>();
						if (units != null){
							//Read the Units from array and add to the list of options
							for (int unitIndex = 0; unitIndex < units.length(); unitIndex++){
							    // A null entry here throws, which abandons only this category
							    // through the catch below.
							    JSONObject unitObject = units.optJSONObject(unitIndex);
							    int unitId = unitObject.optInt("unitId");
							    GoalUnit goalUnit = GoalUnit.getUnitById(mContext, unitId);
							    if (field.getUnit() == null){
							    	//Default to first value
							    	field.setUnit(goalUnit);
							    }
							    
							    // Units with the same server string are listed only once.
							    if (tempFieldOptions.contains(goalUnit.getServerString()) == false){
							    	TimeZone tz = TimeZone.getDefault();      //Get the default timezone
							    	
							    	boolean indiaTimeZone = false;
							    	
							    	// 5.5 hours is 5.5 * 3,600,000 = 19,800,000 ms, the raw
							    	// UTC+05:30 offset, which leaves out daylight saving.
							    	if(tz.getRawOffset() == (5.5 * 60 * 60 * 1000)){ //Convert the offset in hour to miliseconds 
							    		indiaTimeZone = true;
							    	}
							    	
							    	//Put the unit matching the timezone first and make it the field's unit
							    	if (goalUnit.isMetric() && indiaTimeZone && units.length() > 1){
							    		field.setUnit(goalUnit);
										tempFieldOptions.add(0, goalUnit.getServerString());
							    	} else if (goalUnit.isMetric() == false && indiaTimeZone == false && units.length() > 1){
							    		field.setUnit(goalUnit);
										tempFieldOptions.add(0, goalUnit.getServerString());
							    	} else {
							    		tempFieldOptions.add(goalUnit.getServerString());
							    	}
							    	
							    }
							}
						}
						
						//Multiple unit dropdowns are shown as decimal fields
						if (field.getType() == FieldType.MULTI_DROPDOWN) {
							field.setType(FieldType.DECIMAL);
						} else if (fieldTypeId == FieldType.HORIZONTAL_SCROLL_WHEEL.getId() || fieldTypeId == 
								                          FieldType.SLIDER.getId()){
							ArrayList<String> fieldOptions = new ArrayList<String>();
							//Copy the options
							fieldOptions.addAll(tempFieldOptions);
							tempFieldOptions.clear();
							
							//Increment, threshold, major tick, threshold label, min label, max label,
							//followed by the units
							String incrementalValue = currentReadingObject.optString("incrementalValue");
							String thresholdValue = currentReadingObject.optString("thresholdValue");
							String majorTick = currentReadingObject.optString("majorTickIncrementValue");
							String minLabel = currentReadingObject.optString("minValueLabel");
							String maxLabel = currentReadingObject.optString("maxValueLabel");
							String thresholdLabel = currentReadingObject.optString("thresholdValueLabel");
							
							// Positions 0 to 5 are fixed in this order, and the units follow from
							// index 6.
							tempFieldOptions.add(incrementalValue);
							tempFieldOptions.add(thresholdValue);
							tempFieldOptions.add(majorTick);
							tempFieldOptions.add(thresholdLabel);
							tempFieldOptions.add(minLabel);
							tempFieldOptions.add(maxLabel);
                            
							for (String currentField: fieldOptions){
								tempFieldOptions.add(currentField);
							}
							
							//Scale the min and max values by 100
							minValue = minValue * 100.0;
							maxValue = maxValue * 100.0;
						}
								
						field.setHint(hint);
						field.setMin((int)Math.round(minValue));
						field.setMax((int)Math.round(maxValue));
						if (currentValue >= 0) {
							field.setDefault(Math.round(currentValue));
						}
						field.setReadingType(ReadingType.getReadingTypeByName(mContext, name));
						
						// Without units, even the slider and scroll-wheel settings gathered above
						// are not stored.
						if (units != null && units.length() > 0){
							field.setOptions(tempFieldOptions);
						}
						
						//Add field to the list and the list to the category fields
						displayList.add(displayOrderItem);
						fieldList.put(displayOrderItem, field);
					
					}
					
					int readingItems = 0;
					if (readingTypeArray != null){
						readingItems = readingTypeArray.length();
					}
					
					//Get the Text meta reading
					JSONArray metaTypeArray = formObject.optJSONArray("metaList");
					if (metaTypeArray != null){
						for (int currentIndex = 0; currentIndex < metaTypeArray.length(); currentIndex++){
							JSONObject currentMetaTypeObject = metaTypeArray.optJSONObject(currentIndex);
							if (currentMetaTypeObject == null){
								continue;
							}
							
							String title = currentMetaTypeObject.optString("metaDisplayName");
							String hint = currentMetaTypeObject.optString("hintText");
							String name = currentMetaTypeObject.optString("metaName");
							
							if (name.compareToIgnoreCase("TEXTNOTE") == 0){
								continue;
							}
							
							int metaId = currentMetaTypeObject.optInt("metaId");
							boolean isMandatory = currentMetaTypeObject.optBoolean("isMandatory");
							//Force this to be sequenced after
							int displayOrderItem = currentMetaTypeObject.optInt("sequenceNumber") + readingItems;
							String additionalText = currentMetaTypeObject.optString("additionalText");
							
							Field field = new Field(isMandatory, name , FieldType.TEXT);
							field.setDisplayOrder(displayOrderItem);
							
							
							field.setAdditionalText(additionalText);
							if (title.length() > 0){
								field.setTitle(title);
								field.showLabel(true);
							}
							if (field.getType() == FieldType.MULTI_DROPDOWN) {
								field.setType(FieldType.DECIMAL);
							}
							field.setHint(hint);
							field.setServerId(metaId);
							
							displayList.add(displayOrderItem);
							fieldList.put(displayOrderItem, field);			
						}			
					}
					
					Collections.sort(displayList);
					for (Integer displayItem: displayList){
						if (fieldList.get(displayItem).getReadingType() != null) {
							form.addField(fieldList.get(displayItem).getReadingType().getLabel(), 
									    fieldList.get(displayItem), true);
						}else {
							form.addField(fieldList.get(displayItem).getLabel(), 
								          fieldList.get(displayItem), true);
						}
					}
					
					createLogEntryOptionalFields(form);
					form.setCompleted(true);
					form.saveForm(mContext);
				}
		   } catch (Exception ex){
				LogManager.getLogManager(mContext).log(LogType.ERROR, ex);
				form = null;
			}
	   }
	   
	   return form;
	   
}

/**
 * Appends photo, voice note and text note fields, in that order, after every server field.
 */
private void createLogEntryOptionalFields(Form form){
	Field photoField = new Field(false, "PhotoItem", FieldType.IMAGE);
	photoField.setIconUrl("https://203.0.113.10/images/staticImages/camera.png");
	
	Field voiceNote = new Field(false, "VoiceNoteItem", FieldType.AUDIO);
	voiceNote.setIconUrl("https://203.0.113.10/images/staticImages/audioNote.png");
	
	Field textNote = new Field(false, "TextNoteItem", FieldType.TEXT);
	textNote.setIconUrl("https://203.0.113.10/images/staticImages/camera.png");
	
	form.addField(photoField.getLabel(), photoField, false);
	form.addField(voiceNote.getLabel(), voiceNote, false);
	form.addField(textNote.getLabel(), textNote, false);
}
   

/**
 * Stores, for each tracker type, the log type names its readings map to. A failure on one tracker
 * is logged and the loop goes on with the next one.
 */
public void associateTrakerandLogTypes() {
    //Associate each tracker type with its log types
	for (TrackerType trackerType: TrackerType.getAllTrackerTypes(mContext)) {
		try {
		if (trackerType.getLabel().compareToIgnoreCase("MEDICATION_TRACKER") == 0) {
			FormType medType = FormType.getTypeByName("MEDICATION", FormCategory.getCategoryFromName("LOG_ENTRY_FORM"), 
					        mContext);
			
			ArrayList<String> typeList = new ArrayList<String>();
			// If no MEDICATION form type exists, the medication tracker keeps whatever log types
			// it already had.
			if (medType != null) {
				typeList.add(medType.getName());
				trackerType.setLogType(mContext,  typeList);
			}
		} else{
			ArrayList<String> typeList = new ArrayList<String>();
			//Get the readingID list
			List<Integer> readingList = TrackerManager.getInstance(mContext).getTrackerReadingTypeIds(trackerType.getId());
		
			for (Integer reading: readingList) {
				// The list is rebuilt for each reading and stored once per reading. Readings with
				// no forms skip the store.
				typeList = new ArrayList<String>();
			           ArrayList<Form> formList = null;
			          
							    
			    if (trackerType.getDataSource().getId() == FormType.DataSource.CUSTOM.getId()) {
			    	//Get the reading field
			    	int fieldId = TrackerManager.getInstance(mContext).getCustomLogFieldId(reading);
			    	formList = TrackerManager.getInstance(mContext).getLogEntryFromCustomField(fieldId);
			    } else if (trackerType.getDataSource().getId() == FormType.DataSource.EXERCISE.getId()) {
			    	int exerciseTypeId = TrackerManager.getInstance(mContext).getExerciseTypeFormReadingType(reading);
			    	//Get the log entry ID
			    	int formId = TrackerManager.getInstance(mContext).getLogTypeFromExerciseType(exerciseTypeId);
			    	formList =  new ArrayList<>();
			    	// -1 means the exercise type has no log entry form.
			    	if (formId != -1) {
			    		Form form = Form.findFormById(mContext, formId, FormCategory.getCategoryFromName("LOG_ENTRY_FORM"), false);
			    		if (form != null) {
			    			formList.add(form);
			    		}
			    	}
			    } else {
			    	int readingId = TrackerManager.getInstance(mContext).getLogReadingTypeId(reading);
			    	formList = TrackerManager.getInstance(mContext).getLogEntryFromReadingType(readingId);
			    }
			
					if (formList == null || formList.size() == 0){
						continue;
					}	
						
					
					for (Form form: formList) {
						// Custom forms are identified by their own name, and all other forms by
						// their type name.
						if (form.getType().getDataSourceId() == FormType.DataSource.CUSTOM.getId()){
							typeList.add(form.getName());
						}else{
							typeList.add(form.getType().getName());
						}
					}
					
					trackerType.setLogType(mContext,  typeList);
				}
			}
		} catch (Exception exp){
			LogManager.getLogManager(mContext).log(LogType.ERROR, exp);
		}
		}
	}
	                  	          	                 
}
