/*
 * Records analytics events and user profile properties through Mixpanel, and holds each call in an
 * in-memory queue until a distinct id is known. Every tracking method checks myDistinctId: while
 * it is null, the call becomes an AppTrackerKeyValuePairs entry tagged with a task type. Once
 * identify supplies an id, the queue is replayed in list order against the Mixpanel and People
 * APIs and then cleared. Lifecycle callbacks keep launch and session times in whole seconds, so
 * logAppCloseEvent can report time in the app, content views and the last visible view. Profile,
 * customer id and device id properties come from the application state and data source, and the
 * profile path ends by calling identify.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.DataSource;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Title;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.TitleManager;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.ApplicationState;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppTracker {

	// Task types of the queued events
	public static final int NO_EVENT = 0;
	/**
	 * The task code picks which Mixpanel call identify makes when it replays a queued entry;
	 * NO_EVENT or any other unknown code falls into the default branch and is skipped.
	 */
	public static final int TRACK_EVENT = 1;
	public static final int SET_SUPER_PROPERTY = 2;
	public static final int SET_PEOPLE_PROPERTY = 3;
	public static final int INCREMENT_PEOPLE_PROPERTY = 4;
	public static final int TRACK_CHARGE = 5;

	// Event queued until a distinct id is known
	public class AppTrackerKeyValuePairs {
		String eventKey;
		JSONObject jsonObject = new JSONObject();
		int forTask; 

		/**
		 * The key holds the event name for TRACK_EVENT entries and is an empty string for every
		 * other task, whose whole payload lives in jsonObject.
		 */
		public AppTrackerKeyValuePairs(String key, JSONObject jsonObject,
				int forTask) {
			this.eventKey = key;
			this.jsonObject = jsonObject;
			this.forTask = forTask;
		}
		
		public JSONObject getValue(){
			return this.jsonObject;
		}
		
		public String getKey(){
			return this.eventKey;
		}
		
		public int getForTask(){
			return this.forTask;
		}
		
		
	}
	
	/**
	 * Appending makes entries replay in the order the calls were made.
	 */
	public void addEvents(AppTrackerKeyValuePairs event){
		this.events.add(event);
	}
	
	/**
	 * Front insertion makes this entry replay before everything already queued, so two front
	 * insertions in a row replay in reverse call order.
	 */
	public void addEventsAtBegining(AppTrackerKeyValuePairs event){
		this.events.add(0, event);
	}

	// Instance variable for the App Tracker
	private static AppTracker appTracker;
	
	private static String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";

	public static String TRACK_RESOURCE_DOWNLOAD = "kTrackResourceDownload";
	public static String TRACK_RESOURCE_UPDATE = "kTrackResourceUpdate";
	public static String TRACK_RESOURCE_EDITION_UPDATE = "kTrackResourceEditionUpdate";	
	
	// Singleton access
	public static AppTracker getInstance(){
		if(appTracker == null){
			appTracker = new AppTracker();
		}
		return appTracker;
		
	}
	
	private MixpanelAPI mixpanel; //Local Object for the App
	private JSONObject userProfile; //Profile values of the user
	private Controller controller;  // Controller
	
	private String myDistinctId; //Use this when identify is called to Tie with Mixpanel
	private List<AppTrackerKeyValuePairs> events = new ArrayList<AppTrackerKeyValuePairs>();

	private long launchTime; // Launch Time to the Application Resume.
	private long sessionTime; // Start of the current session
	private long timeToLaunchApp; //Load Process
	private int numberOfContentViews = 0; // Content Views
	private String parentEventName;
	private boolean appLaunchedFromBackground;
	private String abandonedViewProperty; 
	private String abandonedViewValue;
	private ApplicationState applicationState;
	private String deviceIdText;
	private String udidText;
	
	/**
	 * Both launchTime and sessionTime start at the creation second, so a close before any resume
	 * is measured from construction.
	 */
	public AppTracker(){
		super();
		
		//Initializing Controller
		controller = Controller.getController();
		
		// Intializing the Mixpanel
		mixpanel = MixpanelAPI.getInstance(controller.getVoucherApplicationContext(), MIXPANEL_TOKEN);
		
		// Launch Time for the Calculation and Time at which does it launches. 
		this.launchTime = AppTracker.getUnixTime(new Date().getTime());
		this.abandonedViewProperty    = "";
		this.abandonedViewValue = "";
		numberOfContentViews = 0;
		
		// Current Date.
		this.sessionTime = AppTracker.getUnixTime(new Date().getTime());
		
		// To access the Application Prefs
		applicationState = controller.getApplicationState();
	}
	
	/******************************************************/
	/*		To Start All the Tracking Event 			  */
	/******************************************************/
	public void logAppOpenEvent(){
		// Only makes sure the shared instance exists; no event is sent.
		AppTracker.getInstance();
	}
	
	/*
	 * Tracks the app close event with the time spent in the session.
	 * 
	 */
	public void logAppCloseEvent() {	
		
		AppTracker tracker = AppTracker.getInstance();

		//Calculations
		long currentUnixTime = getUnixTime(new Date().getTime());
		// Both values are in seconds: a session started at second 1000 and closed at 1300 reports
		// 300.
		long timeSpent = currentUnixTime - sessionTime;
		
		// Add Properties
		JSONObject properties = new JSONObject();
		try {
			properties.put("Time in app", timeSpent);
			properties.put("Number of Content Views", numberOfContentViews);
			// The abandoned view is sent only when setCurrentlyVisibleView has stored a non-empty
			// property name and a non-empty value; the constructor starts both empty.
			if(abandonedViewProperty.length()>0 && abandonedViewValue.length()>0){
				properties.put(abandonedViewProperty, abandonedViewValue);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		//Funtion to Store the Time Spent
		tracker.trackEventForProperties("App Close", properties);
		// The same seconds are added to a cumulative people counter, which is queued as
		// INCREMENT_PEOPLE_PROPERTY if no id is known yet.
		tracker.incrementPeopleProperties("Total time in App", timeSpent);
	}
	
	/**
	 * Starts a new session clock and stores the gap since applicationWillEnterForeground or
	 * construction; for example, entering the foreground at second 500 and becoming active at 502
	 * gives a timeToLaunchApp of 2.
	 */
	public void applicationDidBecomeActive() {

		//If Launch Time has a Value
		if (this.launchTime != 0) {
			this.sessionTime = getUnixTime(new Date().getTime());
			this.timeToLaunchApp = this.sessionTime - this.launchTime;
		}
		appLaunchedFromBackground = false;
	}
	
	public void applicationDidEnterBackground() {
		
		// The close event is logged only while appLaunchedFromBackground is false.
		// applicationWillEnterForeground sets it to true, and applicationDidBecomeActive, which
		// starts the new session, sets it back to false.
		if (!appLaunchedFromBackground) {
			logAppCloseEvent();
		}
	}
	
	public void applicationWillEnterForeground() {
		this.launchTime = AppTracker.getUnixTime(new Date().getTime());
		appLaunchedFromBackground = true;
	}
	
	/*
	 * On Track User Deregister Device Event
	 * 
	 */
	public void deregisteredDevice() {

		String userName = applicationState
				.getGlobalString("/RegistrationScreen/User");
		JSONObject dprop = new JSONObject();
		try {
			dprop.put("Email", userName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		this.trackEventForProperties("De-register Device", dprop);
		// Deregistered Date is a Unix time in seconds, and Deregistered Count is set to 1 rather
		// than incremented.
		this.setPeopleProperties("Deregistered Date",
				getUnixTime(new Date().getTime()));
		this.setPeopleProperties("Deregistered Count", 1);
	}
	
	public void addCountToContentViewed() {
		numberOfContentViews++;
	}
	
	/**
	 * Only the latest pair is kept, and logAppCloseEvent sends it as one extra property.
	 */
	public void setCurrentlyVisibleView(String contentViewProperty ,String currentView) {
		abandonedViewProperty = contentViewProperty;
		abandonedViewValue = currentView;
	}
	
	/*******************************************************/
	/*		Implemented Methods							   */
	/*******************************************************/
	public void trackEventForProperties(String event, JSONObject pairs) {

		// Track the Event into the MixPanel Server or Add into the Array List
		if (myDistinctId == null) {
			AppTrackerKeyValuePairs appEvent = new AppTrackerKeyValuePairs(
					event, pairs, AppTracker.TRACK_EVENT);
					
			this.addEvents(appEvent);
		} else {
			mixpanel.track(event, pairs);
		}
	}

	/**
	 * Each array element becomes a separate event under the same name, so the two-element array
	 * from a resource update yields two events. An element that is not a JSON object leaves
	 * jsonObject null, and it is still tracked or queued.
	 */
	public void trackEventProperties(String event, JSONArray properties) {

		// We Loop through the Property List for saving the values in the server
		int count = properties.length();

		for (int i = 0; i < count; i++) {
			JSONObject jsonObject = null;

			try {
				jsonObject = properties.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Track the Event into the MixPanel Server or Add into the Array List
			if (myDistinctId == null) {
		
				AppTrackerKeyValuePairs appEvent = new AppTrackerKeyValuePairs(
						event, jsonObject,
						AppTracker.TRACK_EVENT);
				this.addEvents(appEvent);
			} else {
				mixpanel.track(event, jsonObject);
			}
		}
	}

	// Registering Super Properties
	public void registerSuperProperties(JSONObject superProperties) {
		if (myDistinctId == null) {

			AppTrackerKeyValuePairs appEvent = new AppTrackerKeyValuePairs("",
					superProperties, AppTracker.SET_SUPER_PROPERTY);
			this.addEvents(appEvent);
		} else {
			mixpanel.registerSuperProperties(superProperties);
		}
	}

	// User Specific Events methods and Implementation

	public void setPeopleProperties(JSONObject properties) {
		if (myDistinctId == null) {
			AppTrackerKeyValuePairs appEvent = new AppTrackerKeyValuePairs("",
					properties, AppTracker.SET_PEOPLE_PROPERTY);
			this.addEvents(appEvent);
			
		} else {
			mixpanel.getPeople().set(properties);
		}
	}

	/**
	 * Wraps one name and value into a single-key object, then queues or sets it the same way as
	 * the object overload.
	 */
	public void setPeopleProperties(String propertyName, Object propertyValue) {

		//JSON Object, If ID is not Set.
		JSONObject properties = new JSONObject();

		try {
			properties.put(propertyName, propertyValue);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		//People Properties 
		if (myDistinctId == null) {

			AppTrackerKeyValuePairs appEvent = new AppTrackerKeyValuePairs("",
					properties, AppTracker.SET_PEOPLE_PROPERTY);
			
			this.addEvents(appEvent);
		} else {
			mixpanel.getPeople().set(properties);
		}

	}

	/**
	 * The queued form keeps the value inside a JSON object, and identify reads it back with
	 * getDouble, so a queued 120 is replayed as increment(key, 120.0).
	 */
	public void incrementPeopleProperties(String propertyName,
			long propertyValue) {
		JSONObject properties = new JSONObject();

		try {
			properties.put(propertyName, propertyValue);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (myDistinctId == null) {

			AppTrackerKeyValuePairs appEvent = new AppTrackerKeyValuePairs("",
					properties, AppTracker.INCREMENT_PEOPLE_PROPERTY);
			
			this.addEvents(appEvent);	
		} else {
			mixpanel.getPeople().increment(propertyName, propertyValue);
		}

	}

	/**
	 * While queued, the amount and its properties are packed under the keys charges and
	 * properties, which the TRACK_CHARGE replay in identify unpacks.
	 */
	public void trackChargeWithProperties(int charges,
			JSONObject chargeProperties) {

		JSONObject properties = new JSONObject();

		try {
			properties.put("charges", charges);
			properties.put("properties", chargeProperties);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (myDistinctId == null) {

			AppTrackerKeyValuePairs appEvent = new AppTrackerKeyValuePairs("",
					properties, AppTracker.TRACK_CHARGE);
			
			this.addEvents(appEvent);
		} else {
			mixpanel.getPeople().trackCharge(charges, chargeProperties);
		}
	}

	/**
	 * Flushes pending Mixpanel data, then forgets the id and drops every queued entry, so calls
	 * queued before this reset are never replayed. The session clock and the view count restart,
	 * but launchTime and the abandoned view are kept.
	 */
	public void reset() {
		mixpanel.flush();
		myDistinctId = null;
		events.clear();
		
		// Current Date
		sessionTime = getUnixTime(new Date().getTime());
		//Container Reseting of the Data
		numberOfContentViews = 0;
	}

	/**
	 * A null id does nothing. The first non-null id is bound to Mixpanel and its People API; a
	 * later call with any id leaves that binding as is but still replays and clears the queue.
	 * Tracking methods stop queueing once myDistinctId is set, so the replayed queue only holds
	 * calls made while it was null.
	 */
	public void identify(String distinctId) {
		if (distinctId != null) {
			if (myDistinctId == null) {

				// Tieing this into Mixpanel
				myDistinctId = distinctId;

				//Mixpanel Distinct Id
				mixpanel.identify(distinctId);
				mixpanel.getPeople().identify(distinctId);
			}

			// Track and Set the Log Events on Mixpanel Individually
			for (int i = 0; i < events.size(); i++) {

				AppTrackerKeyValuePairs appLogEvent = events.get(i);

				//Null Pointer Checker
				if (appLogEvent != null) {

					JSONObject jsonObject = appLogEvent.getValue();

					// Checking the Type of Logs saved before
					switch (appLogEvent.getForTask()) {
					case TRACK_EVENT:
						String eventKeyName    = appLogEvent.getKey();
						JSONObject eventKeyVal = appLogEvent.getValue();
						mixpanel.track(eventKeyName, eventKeyVal);
						break;
					// Property and charge entries with a null payload are skipped, while a
					// TRACK_EVENT entry is tracked even when its properties are null.
					case SET_SUPER_PROPERTY:
						if (jsonObject != null)
							mixpanel.registerSuperProperties(jsonObject);
						break;
					case SET_PEOPLE_PROPERTY:
						if (jsonObject != null)
							mixpanel.getPeople().set(jsonObject);
						break;
					case INCREMENT_PEOPLE_PROPERTY:
						if (jsonObject != null) {
							// Each key in the queued object is incremented on its own; a value
							// that cannot be read as a number is printed and incremented by 0.
							Iterator<String> iterator = jsonObject.keys();
							
							while (iterator.hasNext()) {
								String key = iterator.next();
								double value = 0;
								try {
									value = jsonObject.getDouble(key);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								mixpanel.getPeople().increment(key, value);
							}

						}
						break;
					case TRACK_CHARGE:
						// The queued object holds "charges" and "properties" at top level
						if (jsonObject != null) {
							int charges = 0;
							JSONObject chargesObject = null;

							try {
								// If charges is missing, the charge is still sent with 0 and null
								// properties; if only properties is missing, it is sent with the
								// read amount and null properties.
								charges = jsonObject.getInt("charges");
								chargesObject = jsonObject
										.getJSONObject("properties");
							} catch (JSONException e) {
								e.printStackTrace();
							}

							mixpanel.getPeople().trackCharge(charges,
									chargesObject);
						}
						break;
					default:
						break;
					}

				}
			}// Loop End

			//Clear the Data after Logging
			if (events != null)
				events.clear();
		}
	}

	/*****************************************************/
	/*		Accessors									 */
	/*****************************************************/
	public void setDistinctId(String distinctId) {
		// Setting an id here skips identify, so the queue is not replayed and later calls go
		// straight to Mixpanel; setting null makes calls queue again.
		this.myDistinctId = distinctId;
	}

	public void setMixpanelAPI(MixpanelAPI mixpanelAPI) {
		this.mixpanel = mixpanelAPI;
	}

	public MixpanelAPI getMixpanel() {
		return mixpanel;
	}

	public void forceFlush() {
		if (mixpanel != null)
			mixpanel.flush();
	}

	public void setMixpanel(MixpanelAPI mixpanel) {
		this.mixpanel = mixpanel;
	}

	public long getLaunchTime() {
		return launchTime;
	}

	public void setLaunchTime(long launchTime) {
		this.launchTime = launchTime;
	}

	public long getSessionTime() {
		return sessionTime;
	}

	public void setSessionTime(long sessionTime) {
		this.sessionTime = sessionTime;
	}

	public long getTimeToLaunchApp() {
		return timeToLaunchApp;
	}

	public void setTimeToLaunchApp(long timeToLaunchApp) {
		this.timeToLaunchApp = timeToLaunchApp;
	}

	public int getNumberOfContentViews() {
		return numberOfContentViews;
	}

	public void setNumberOfContentViews(int numberOfContentViews) {
		this.numberOfContentViews = numberOfContentViews;
	}

	public String getParentEventName() {
		return parentEventName;
	}

	public void setParentEventName(String parentEventName) {
		this.parentEventName = parentEventName;
	}

	private String formatDateToString(Date date, String pattern) {
		// Starts from the locale's short date formatter and replaces its pattern, so the output
		// follows the given pattern with locale symbols.
		SimpleDateFormat formatter = (SimpleDateFormat) DateFormat
				.getDateInstance(DateFormat.SHORT);
		formatter.applyPattern(pattern);
		return formatter.format(date);
	}

	/**
	 * If put throws, the error is printed and the object is returned without that key.
	 */
	public JSONObject getJsonObject(String key, Object value) {
		JSONObject properties = new JSONObject();
		try {
			properties.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return properties;
	}

	// Converts milliseconds to seconds
	public static long getUnixTime(long value) {
		// Integer division truncates, so 1999 ms becomes 1.
		return value / 1000;
	}

	public void trackCustomerId(){
		
		//First we need to retrieve the Customer ID 
		String customerId = this.applicationState.getGlobalString(Controller.PREFIX_PRODVARS + "/K000/" + "CustomerID");

		//Check for null pointer exception
		if(customerId == null){
			// A missing id is treated as "0", and "0" is never sent.
			customerId = "0";
		}

		// Only track a real customer id
		if(!(customerId.equals("0"))){
			JSONObject properties = new JSONObject();
			try {
					properties.put("CustomerID", customerId);
			} catch (JSONException e) {
				e.printStackTrace();
			}	
	
			// Both branches make the id a super property first and then a people property; the
			// queued branch appends them to the end of the queue.
			if (myDistinctId == null) {
			
				AppTrackerKeyValuePairs appEvent = new AppTrackerKeyValuePairs("",
						properties, AppTracker.SET_SUPER_PROPERTY);	
				
				this.addEvents(appEvent);		
				
				appEvent = new AppTrackerKeyValuePairs("",
						properties, AppTracker.SET_PEOPLE_PROPERTY);	
			
				this.addEvents(appEvent);
			} else {
					// Set as a super Property
					this.registerSuperProperties(properties);
					this.setPeopleProperties(properties);
			}
		}
	}
	
	
	//Device ID Method
	public void trackDeviceInfo(){
		
		String deviceId = DataSource.getInstance().getDeviceId();
		
		//Add Property to Each User
		if(deviceId == null){
			// A null device id is sent as an empty string, so the property is always present.
			deviceId = "";
		}
			
		JSONObject properties = new JSONObject();
		try {
			properties.put("Belrilor Device ID", deviceId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (myDistinctId == null) {

			AppTrackerKeyValuePairs appEvent = new AppTrackerKeyValuePairs("",
					properties, AppTracker.SET_SUPER_PROPERTY);
			
			// Put at the front so the device super property replays before calls queued earlier.
			this.addEventsAtBegining(appEvent);
		} else {
			// Set as a super Property
			this.registerSuperProperties(properties);
		}
	}
	
	
	/*********************************************/
	/*		Methods For the Resources			*/
	/*********************************************/
	public String[] resourceInfo(String documentId){
		TitleManager manager = TitleManager.getInstance();
		Title resource = manager.getTitle(documentId);
		// Always returns three entries in the order document id, display name, version, with empty
		// strings for a missing title or missing fields.
		String[] resourceParams = new String[3];
		
		if(resource != null){
			resourceParams[0] = (resource.getDocumentId() != null) ? resource.getDocumentId() : ""; //docID
			resourceParams[1] = (resource.getDisplayName() != null) ? resource.getDisplayName() : ""; //docName
			resourceParams[2] = (resource.getVersion() != null) ? resource.getVersion() : ""; 
		}else{
			// assign the empty values in case of failure
			resourceParams[0] = ""; 
			resourceParams[1] = "";
			resourceParams[2] = "";
		}
		
		return resourceParams;
	}
	
	/*
	 * Tracking Resource Download Method.
	 * 
	 * 
	 */
	public void trackResourceDownload(String methodName, String[] resourceInfo, String[] oldVersionInfo) {
		// Both arrays are indexed up to position 2, so they need at least three entries, as
		// resourceInfo returns. The new resource is always the first element of the array.
		String eventName = ""; 
		
		JSONArray resourceArray = new JSONArray();
				
		// Details of the new resource
		JSONObject newResourceDetails = new JSONObject();
		try {
			newResourceDetails.put("Resource DocumentId", resourceInfo[0]);
			newResourceDetails.put("Resource Name", resourceInfo[1]);
			newResourceDetails.put("Resource Version", resourceInfo[2]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		resourceArray.put(newResourceDetails);
		
		// Details of the replaced resource
		JSONObject oldVoucherDetails = new JSONObject();
		try {
			// With no old version the object stays empty, yet for the two update methods it is
			// still appended and tracked as an event with no properties.
			if(oldVersionInfo != null){
				oldVoucherDetails.put("Old Resource DocumentId", oldVersionInfo[0]);
				oldVoucherDetails.put("Old Resource Name", oldVersionInfo[1]);
				oldVoucherDetails.put("Old Resource Version", oldVersionInfo[2]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// TRACK_RESOURCE_UPDATE gives two "Resource Updated" events, one with the new fields and
		// one with the old; any other name, including TRACK_RESOURCE_DOWNLOAD, gives one "Resource
		// Installed" event.
		if(methodName.equals(TRACK_RESOURCE_UPDATE)){
			
			resourceArray.put(oldVoucherDetails);
			eventName = "Resource Updated";
		}else if(methodName.equals(TRACK_RESOURCE_EDITION_UPDATE)){
		
			resourceArray.put(oldVoucherDetails);
			eventName = "Resource Edition Updated";
		}else{
			eventName = "Resource Installed";
		}
		
		this.trackEventProperties(eventName, resourceArray);
		
	}
	
	public void saveUserProfile(String userEmailAddress) {
		
		// Every profile field except email, UUID and device id is fixed to an empty string, and
		// the voucher name is a constant.
		String profession = "";
		String specialty = "";
		String subSpecialty = "";
		String subProfession = "";
		String country = "";
		String state = "";
		String zipcode = "";
		String firstName = "";
		String lastName = "";
		
		userProfile =  new JSONObject();
		try {
				//Add Property to Each User
				userProfile.put("Profession", profession);
				userProfile.put("Specialty", specialty);
				userProfile.put("Sub-Profession", subProfession);
				userProfile.put("Sub-Specialty", subSpecialty);
				userProfile.put("Country - Registration", country);
				userProfile.put("State", state);
				userProfile.put("Zip code", zipcode);
				userProfile.put("$email", userEmailAddress);
				userProfile.put("$first_name",firstName);
				userProfile.put("$last_name",lastName);
				userProfile.put("Voucher Name", "WM Hematology Subspecialty");
				userProfile.put("UUID", DataSource.getInstance().getUUId());
				userProfile.put("Device Id", DataSource.getInstance().getDeviceId());
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
			// Before any id is known, these three calls leave the queue as profile people, profile
			// super, device super, the earlier entries, then customer id super and people. The
			// identify call at the end of trackUserProfile replays them in that order.
			this.trackCustomerId();
			this.trackDeviceInfo();
			this.trackUserProfile(userEmailAddress);
		
	}
	
	public void trackUserProfile(String email){
		
		// Does nothing, not even identify, until saveUserProfile has built a non-empty profile;
		// the email becomes the distinct id.
		if(userProfile != null && userProfile.length() > 0){
	
			if (myDistinctId == null) {
				AppTrackerKeyValuePairs appEvent =  new AppTrackerKeyValuePairs("",
						userProfile, AppTracker.SET_SUPER_PROPERTY);
				this.addEventsAtBegining(appEvent);
				
				appEvent =  new AppTrackerKeyValuePairs("",
						userProfile, AppTracker.SET_PEOPLE_PROPERTY);
				this.addEventsAtBegining(appEvent);
			}else{
				// Set as a super Property
				this.registerSuperProperties(userProfile);
				this.setPeopleProperties(userProfile);
			}	
			
			this.identify(email);
		}
	}
	
}
