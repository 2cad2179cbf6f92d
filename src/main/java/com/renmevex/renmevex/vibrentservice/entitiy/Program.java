/*
 * Holds a program's identity, pricing, dates, forms, trackers, providers, profile and URLs for use
 * across screens. Defaults are -1, empty strings, zero, false or empty lists, so only mType and
 * mProfile start as null. Subclasses implement the configure steps, and initProgram runs them in a
 * fixed order: trackers, reminders, providers, then forms. save only returns mId.
 */
package com.renmevex.renmevex.vibrentservice.entitiy;

import android.content.Context;

import com.renmevex.renmevex.vibrentservice.provider.ProviderDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * The Program class will hold program data that's used across a variety of screens
 */
public abstract class Program {

	/**
	 * -1 until setId assigns an id.
	 */
	protected long mId = -1;
	protected ProgramType mType = null;
	protected String mName = "";
	protected String mPartnerOrg= "";
	protected String mDept = "";
	protected String mDesc = "";
	/**
	 * Boxed Float, so setPrice can store null although the default is 0.
	 */
	protected Float mPrice = 0f;
	protected boolean mAutoRenew = false;
	protected boolean mDisplayPrice = false;
	protected String mDuration = "";
	protected List<Form> mForms = new ArrayList<Form>();
	protected List<Tracker> mTrackers = new ArrayList<Tracker>();
	/**
	 * Both dates default to -1L and are boxed, so setters can also store null.
	 */
	protected Long mEndDate = -1L;
	protected Long mStartDate = -1L;
	protected List<ProviderDTO> mProviders = new ArrayList<ProviderDTO>();
	protected boolean  mStingy = false;
	protected boolean  mPaymentRequired = false;
	protected Form mProfile = null;
	protected String mContentURL = "";
	protected String mIntroURL = "";

	protected Program() {
	}
	
	public long getId() {
		return mId;
	}
	public void setId(long id) {
		mId = id;
	}
	public ProgramType getType() {
		return mType;
	}
	public void setType(ProgramType type) {
		mType = type;
	}
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		mName = name;
	}
	public String getPartnerOrg() {
		return mPartnerOrg;
	}
	public void setPartnerOrg(String partnerOrg) {
		mPartnerOrg = partnerOrg;
	}
	public String getDept() {
		return mDept;
	}
	public void setDept(String dept) {
		mDept = dept;
	}
	public String getDesc() {
		return mDesc;
	}
	public void setDesc(String desc) {
		mDesc = desc;
	}
	public Float getPrice() {
		return mPrice;
	}
	public void setPrice(Float price) {
		mPrice = price;
	}
	public boolean isAutoRenew() {
		return mAutoRenew;
	}
	public void setAutoRenew(boolean autoRenew) {
		mAutoRenew = autoRenew;
	}
	public boolean isDisplayPrice() {
		return mDisplayPrice;
	}
	public void setDisplayPrice(boolean displayPrice) {
		mDisplayPrice = displayPrice;
	}
	public String getDuration() {
		return mDuration;
	}
	public void setDuration(String duration) {
		mDuration = duration;
	}
	public List<Form> getForms() {
		return mForms;
	}
	public void setForms(List<Form> forms) {
		// List setters keep the caller's reference, so later changes to that list show through the
		// getters.
		mForms = forms;
	}
	public List<Tracker> getTrackers() {
		return mTrackers;
	}
	public void setTrackers(List<Tracker> trackers) {
		mTrackers = trackers;
	}
	public Long getEndDate() {
		return mEndDate;
	}
	public void setEndDate(Long endDate) {
		mEndDate = endDate;
	}
	public Long getStartDate() {
		return mStartDate;
	}
	public void setStartDate(Long startDate) {
		mStartDate = startDate;
	}
	public List<ProviderDTO> getProviders() {
		return mProviders;
	}
	public void setProviders(List<ProviderDTO> providers) {
		this.mProviders = providers;
	}
	public boolean isStingy() {
		return mStingy;
	}
	public void setStingy(boolean stingy) {
		this.mStingy = stingy;
	}
	public boolean isPaymentRequired() {
		return mPaymentRequired;
	}
	public void setPaymentRequired(boolean paymentRequired) {
		this.mPaymentRequired = paymentRequired;
	}
	public Form getProfile() {
		return mProfile;
	}
	public void setProfile(Form profile) {
		this.mProfile = profile;
	}
	public String getContentURL() {
		return mContentURL;
	}
	public void setContentURL(String contentURL) {
		this.mContentURL = contentURL;
	}
	public String getIntroURL() {
		return mIntroURL;
	}
	public void setIntroURL(String introURL) {
		this.mIntroURL = introURL;
	}
	/**
	 * Returns the first provider whose id as an int equals the given id, or null when the list is
	 * null or nothing matches.
	 */
	public ProviderDTO findProviderById(long id) {
		if (mProviders != null) {
			for (ProviderDTO next : mProviders) {
				if (next.getProviderId().intValue() == id) {
					return next;
				}
			}
		}
		return null;
	}

	/**
	 * The order is fixed, so a subclass's reminders, providers or forms steps can rely on trackers
	 * being configured first.
	 */
	public void initProgram(Context context) {
		configureTrackers(context);
		configureReminders(context);
		configureProviders(context);
		configureForms(context);
	}

	protected abstract void configureTrackers(Context context);

	protected abstract void configureReminders(Context context);

	protected abstract void configureProviders(Context context);

	protected abstract void configureForms(Context context);

	public abstract void endProgram(Context context);
	
	/**
	 * Returns the current id; this base class stores nothing.
	 */
	public long save() {
		return mId;
	}

}
