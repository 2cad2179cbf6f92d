package com.renmevex.renmevex.vibrentservice.entitiy;

/**
 *Notification class represent set of method and properties for all notification types. 
 *
 */
public class Notification {
	
	private String mNotificationName;
	private String mProviderName;
	private long mEntityId;
	private String mConfigureDate;
	private String mProviderMessage;
	private boolean mReadStatus;
	private NotificationType mNotificationType;
	private int mTrackerIconId;
	private int mNotificationId;
	/**
	 * These static fields hold screen state shared by every Notification in the process, not
	 * per-object data. They are read and written without synchronization.
	 */
	private static boolean isNotificationScreen;
	private static boolean isNotificationVisible;
	/**
	 * Static and separate from each instance's mEntityId.
	 */
	private static long mCurrentEntityId;
	private static int mReadNotificationId;
	
	/**
	 *Notification Type
	 */
	public enum NotificationType {
		/**
		 * Notification type for Tracker.
		 */
		NOTIFICATION_TRACKER(1),
		/**
		 * Notification type for Tracker update.
		 */
		NOTIFICATION_UPDATE_TRACKER(2),
		/**
		 * Notification type for System Generated log.
		 */
		NOTIFICATION_SYSTEM_GENERATED(3),
		/**
		 * Notification type for Program Update.
		 */
		NOTIFICATION_PROGRAM_UPDATE(4);
		/**
		 * Ids 1 to 4 are mapped back in getNotificationTypeById. A new constant needs a case there
		 * too.
		 */
		private int mId;
		/**
		 * Constructor for NotificationType
		 * @param id
		 * of NotificationType
		 */
		private NotificationType(int id)
		{
			mId = id;
		}
		/**
		 * Method returns id of notification type.
		 * @return integer value of notification type.
		 */
		public int getId()
		{
			return mId;
		}
		/**
		 * Method returns NotificationType object by given NotificationType Id.
		 * @param id of NotificationType
		 * @return NotificationType Object
		 */
		public static NotificationType getNotificationTypeById(int id)
		{
			// An id with no case returns null.
			NotificationType nt = null;

			switch (id)
			{
			case 1:
				nt = NOTIFICATION_TRACKER;
				break;
			case 2:
				nt = NOTIFICATION_UPDATE_TRACKER;
				break;
			case 3:
				nt = NOTIFICATION_SYSTEM_GENERATED;
				break;
			case 4:
				nt = NOTIFICATION_PROGRAM_UPDATE;
				break;
			}

			return nt;
		}
		
	}
	
	/**
	 * Constructor for Notification Object.
	 * @param entityId
	 * of notification
	 * @param notificationName
	 * of notification
	 * @param providerName
	 * of notification
	 * @param date
	 * of notification
	 * @param providerMessage
	 * @param readStatus
	 * @param iconId
	 */
	public Notification(long entityId,String notificationName, String providerName,
			String date, String providerMessage,boolean readStatus,int iconId){
		// The type and notification id are not set here. They stay null and 0 until
		// setNotificationType and setNotificationId are called.
		mEntityId = entityId;
		mNotificationName = notificationName;
		mProviderName = providerName;
		mConfigureDate = date;
		mProviderMessage = providerMessage;
		mReadStatus = readStatus;
		mTrackerIconId = iconId;
	}
	
	/**
	 * Method returns entity id.
	 * @return entity Id
	 */
	public long getEntityIdId() {
		// Returns the same field that setEntityId writes.
		return mEntityId;
	}
	/**
	 * Method sets the NotificationType. 
	 * @param notificationType
	 */
	public void setNotificationType(NotificationType notificationType) {
		this.mNotificationType = notificationType;
	}

	/**
	 * Method returns the type of Notification.
	 * @return notification type
	 */
	public NotificationType getNotificationType() {
		return mNotificationType;
	}
	
	/**
	 * Method sets the entity id.
	 * @param entityId
	 */
	public void setEntityId(long entityId) {
		this.mEntityId = entityId;
	}
	
	/**
	 * Method returns Notification name.
	 * @return notification name
	 */
	public String getNotificationName() {
		return mNotificationName;
	}
	
	/**
	 * Method returns provider name.
	 * @return provider name
	 */
	public String getProviderName() {
		return mProviderName;
	}
	
	/**
	 * Method returns Notification configure date.
	 * @return configure date
	 */
	public String getConfigureDate() {
		return mConfigureDate;
	}
	
	/**
	 * Method returns provider message.
	 * @return provider message
	 */
	public String getProviderMessage() {
		return mProviderMessage;
	}
	
	/**
	 * Method returns read status of notification.
	 * @return read status
	 */
	public boolean getReadStatus() {
		return mReadStatus;
	}
	
	/**
	 * Method sets read status of notification.
	 * @param mReadStatus
	 */
	public void setReadStatus(boolean mReadStatus) {
		this.mReadStatus = mReadStatus;
	}
	
	
	/**
	 * Method sets Notification id.
	 * @param notificationId
	 */
	public void setNotificationId(int notificationId) {
		this.mNotificationId = notificationId;
	}

	/**
	 * Method returns Notification id.
	 * @return notification id
	 */
	public int getNotificationId() {
		return mNotificationId;
	}
	
	/**
	 * Method check whether current screen is notification page or not.
	 * @return true if notification page is showing false otherwise
	 */
	public static boolean isNotificationScreen() {
		return isNotificationScreen;
	}
	
	/**
	 * Method set state of notification screen,true if notification 
	 * page is showing false otherwise.
	 * @param mIsNotificationScreen
	 */
	public static void setNotificationScreen(boolean mIsNotificationScreen) {
		// Set by the notification screen as it shows or leaves. The value persists until changed,
		// even across instances.
		isNotificationScreen = mIsNotificationScreen;
	}
	
	/**
	 * Method set state of notification pop up, true if notification pop up shows false otherwise.
	 * @param mIsNotificationVisible
	 */
	public static void setNotificationVisible(boolean mIsNotificationVisible)
	{
		isNotificationVisible = mIsNotificationVisible;
	}
	
	/**
	 * Method returns true if notification pop up is showing false otherwise.
	 * @return whether notification pop up is showing or not
	 */
	public static boolean isNotificationVisible()
	{
		return isNotificationVisible;
	}
	
	/**
	 * Method sets current entity id
	 * @param currentEntityId
	 */
	public static void setCurrentEntityId(long currentEntityId)
	{
		mCurrentEntityId = currentEntityId;
	}
	
	/**
	 * Method returns current entity id
	 * @return current entity id
	 */
	public static long getCurrentEntityId()
	{
		return mCurrentEntityId;
	}
	
	/**
	 * Method sets read notification id
	 * @param readNotificationId
	 */
	public static void setReadNotificationId(int readNotificationId)
	{
		// Static, so only one read notification id is held at a time. Each call replaces the last.
		mReadNotificationId = readNotificationId;
	}
	
	/**
	 * Method gets read notification id
	 * @return read notification id
	 */
	public static int getReadNotificationId()
	{
		return mReadNotificationId;
	}
}
