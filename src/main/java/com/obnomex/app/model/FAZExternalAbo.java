/*
 * Checks and stores a reader's external newspaper subscriptions against a subscription server and
 * decides from them which issues may be opened. performCheck asks the server with a stored token,
 * a pending migration token, or a login and password, and replaces the item list with the abos in
 * the reply. hasDocAccess matches an issue's parent group id against those items, each of which
 * limits access by a start date and optional weekdays. check runs the base check, then reports
 * accessible and inaccessible groups. serialize and deserialize keep items, token, login, hashes
 * and session data in a versioned binary layout, and migrateOldData imports an older encrypted
 * storage format.
 */
package com.obnomex.app.model;

import android.util.Log;

import com.obnomex.app.multisession.SessionManager;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.util.CryptedStorage;
import com.obnomex.util.CryptoUtil;
import com.obnomex.util.DateUtils;
import com.obnomex.util.SimpleGMTDateFormat;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;

public class FAZExternalAbo extends FAZBaseExternalAbo 
{
	/**
	 * While false, every debug log branch in this class is skipped.
	 */
	private static final boolean DBG = false;

	
	/**
	 * One subscription entry: a group id, the date from which it applies, and an optional
	 * Monday-first weekday mask where null means every day.
	 */
	public static class FAZExternalAboItem
	{
		private int mGroupId;

		private Date mStartDate = null;
		private boolean[] mWeekDays = null;


		/**
		 * Reads the layout written by serialize2: version int, group id, start millis, weekday
		 * count, then that many flags. A negative count leaves the mask null.
		 */
		FAZExternalAboItem(DataInput inp) throws IOException 
		{
			//version, not evaluated
			inp.readInt();
			
			this.mGroupId = inp.readInt();
			this.mStartDate = new Date(inp.readLong());
			
			final int p0_WeekDayCount = inp.readInt();

			if (p0_WeekDayCount >= 0)
			{
				mWeekDays = new boolean[p0_WeekDayCount];
				
				for (int t = 0; t < p0_WeekDayCount; t++)
					mWeekDays[t] = inp.readBoolean();
			}
			else
				mWeekDays = null;
		}
		
		
		/**
		 * Builds an item from one server abo object. Neither bad field throws: an unparsable
		 * pdfplaceId gives group id -1, which no parsed external abo id matches unless it is also
		 * -1.
		 */
		FAZExternalAboItem(JSONObject fazAboJson)
		{
			String p0_group = fazAboJson.optString("pdfplaceId", "");

			try
			{
				this.mGroupId = Integer.parseInt(p0_group);
			}
			catch(Throwable p1_t0)
			{
				this.mGroupId = -1;
			}
		
			// A missing or malformed since value falls back to epoch 0, which isActiveOn treats as
			// no start-date limit.
			final String sinceDate = fazAboJson.optString("since", "");
			
			try
			{
				// The formatter is static and created lazily, so all items share one GMT instance.
				if (sinceDateFormatter == null)
					sinceDateFormatter =  new SimpleGMTDateFormat("yyyy-MM-dd", Locale.GERMAN);
				
				mStartDate = sinceDateFormatter.parse(sinceDate);
			}
			catch(Throwable p1_t0)
			{
				mStartDate = new Date(0);
			}
						
			// A missing restrictionsWeekdays array yields a null mask, meaning no weekday limit.
			JSONArray p0_WeekDaysArr = fazAboJson.optJSONArray("restrictionsWeekdays");
			mWeekDays = parseWeekdaysRestriction(p0_WeekDaysArr);
		}

		/**
		 * Static accessor used by hasDocAccess to compare item group ids.
		 */
		static int groupIdOf(FAZExternalAboItem item)
		{
			return item.mGroupId;
		}

		/***legacy imports only*/
		static FAZExternalAboItem readLegacyItem(DataInput inp, int version) throws IOException 
		{
			// Legacy items keep only group id, start date and, from version 2 on, the weekday
			// mask. The other values are read just to advance the stream to the next item.
			FAZExternalAboItem item = new FAZExternalAboItem();
			
			//read v1 info
			item.mGroupId = inp.readInt();
			final int legID = inp.readInt();
			item.mStartDate = new Date(inp.readLong());
			long legStartTime = inp.readLong(); //ignored
			
			final String idHash = inp.readUTF(); 
			final String tokenSignature = inp.readUTF(); 
			final boolean legActive = inp.readBoolean(); //legacy

			// Version 2 records carry an extra int before the weekday count. Version 1 records
			// have no mask, so the item allows every weekday.
			if (version >= 2)
			{
				final int s2 = inp.readInt(); //ignore (no longer used)
				
				final int p0_WeekDayCount = inp.readInt();

				if (p0_WeekDayCount >= 0)
				{
					item.mWeekDays = new boolean[p0_WeekDayCount];
					
					for (int t = 0; t < p0_WeekDayCount; t++)
						item.mWeekDays[t] = inp.readBoolean();
				}
				else
					item.mWeekDays = null;
			}
			else
				item.mWeekDays = null;
			
			return item;
		}

		

		/**
		 * Writes the format the DataInput constructor reads, starting with item version 1. A null
		 * start date is written as 0, which reads back as epoch 0, meaning no start limit.
		 */
		void serialize2(DataOutput out) throws IOException
		{
			out.writeInt(1); //version
			out.writeInt(mGroupId);
			
			
			if (mStartDate != null)
				out.writeLong(mStartDate.getTime());
			else
				out.writeLong(0);
			
			//weekdays only
			if (mWeekDays != null)
			{
				
				// The mask length is written before the flags so the reader knows how many
				// booleans follow.
				out.writeInt(mWeekDays.length);
				final int count = mWeekDays.length;
				for (int t = 0; t < count; t++)
					out.writeBoolean(mWeekDays[t]);
			}
			else
				out.writeInt(0);
		}

		/**
		 * An item applies when the date is on or after the start date and the weekday is allowed.
		 * A start at the same instant as the date counts as active because the test is "not
		 * after".
		 */
		boolean isActiveOn(Date date)
		{
			if (mStartDate == null || mStartDate.getTime() == 0)
				return weekDayValid(date);  //no date restriction
			
			else if (!mStartDate.after(date))
				return weekDayValid(date); //only weekday restriction
			else
				return false;
		}

		
		/**
		 * Maps Calendar.DAY_OF_WEEK, which is Sunday-first, onto the Monday-first mask. For
		 * example, Calendar.SUNDAY reads index 6 and Calendar.MONDAY reads index 0.
		 */
		public boolean weekDayValid(Date date) 
		{
			if (mWeekDays == null)
				return true;
				
			// The calendar is static and shared by every item and reset with setTime on each call.
			if (mCalendar == null)
				mCalendar = DateUtils.getCalendar();
			
			//test weekday
			mCalendar.setTime(date);

			int day = mCalendar.get(Calendar.DAY_OF_WEEK);
			
			switch(day)
			{
			case Calendar.SUNDAY:
				return mWeekDays[6];
			case Calendar.MONDAY:
				return mWeekDays[0];
			case Calendar.TUESDAY:
				return mWeekDays[1];
			case Calendar.WEDNESDAY:
				return mWeekDays[2];
			case Calendar.THURSDAY:
				return mWeekDays[3];
			case Calendar.FRIDAY:
				return mWeekDays[4];
			case Calendar.SATURDAY:
				return mWeekDays[5];
			}
		
			return false;
		}



		/**
		 * Names are matched case-insensitively and unknown entries are ignored. An empty array
		 * gives an all-false mask, so no weekday passes, which differs from a null array.
		 */
		private boolean[] parseWeekdaysRestriction(JSONArray arr)
		{
			if (arr == null)
				return null;
			
			boolean[] weekDays = new boolean[7];
			Arrays.fill(weekDays, false);
			
			for (int i = 0; i < arr.length(); i++)
			{
				final String obj = arr.optString(i);
				
				if (obj.equalsIgnoreCase("monday"))
					weekDays[0] = true;
				else if (obj.equalsIgnoreCase("tuesday"))
					weekDays[1] = true;
				else if (obj.equalsIgnoreCase("wednesday"))
					weekDays[2] = true;
				else if (obj.equalsIgnoreCase("thursday"))
					weekDays[3] = true;
				else if (obj.equalsIgnoreCase("friday"))
					weekDays[4] = true;
				else if (obj.equalsIgnoreCase("saturday"))
					weekDays[5] = true;
				else if (obj.equalsIgnoreCase("sunday"))
					weekDays[6] = true;
			}
			
			return weekDays;
		}



		public int getGroupId() 
		{
			return mGroupId;
		}

		private static Calendar mCalendar = null;
		private static SimpleDateFormat sinceDateFormatter = null;

		public Date getStartDate() 
		{
			return mStartDate;
		}

		/**
		 * Resolves the group through the app's current PDF place list on each call and does not
		 * cache it.
		 */
		public Group getGroup()
		{
		     return App.get().getState().getPdfPlaces().findGroupById(getGroupId());
		}

		private FAZExternalAboItem() 
		{
			//do nothing
		}

		@Override
		public String toString() {
			return "FAZExternalAboItem{" +
					"mGroupId=" + mGroupId +
					", mStartDate=" + mStartDate +
					", mWeekDays=" + Arrays.toString(mWeekDays) +
					'}';
		}

		/**
		 * equals and hashCode use the same three fields, so equal items hash alike.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			FAZExternalAboItem that = (FAZExternalAboItem) o;
			return mGroupId == that.mGroupId &&
					Objects.equals(mStartDate, that.mStartDate) &&
					Arrays.equals(mWeekDays, that.mWeekDays);
		}

		@Override
		public int hashCode() {
			int result = Objects.hash(mGroupId, mStartDate);
			result = 31 * result + Arrays.hashCode(mWeekDays);
			return result;
		}
	}


	//fazAboServerUrl

	private static final String kFAZExternalAboUrl = "fazAboServerUrl";

	/**
	 * 1000*60*60*18 = 64,800,000 ms, small enough to fit in int arithmetic before widening to
	 * long.
	 */
	private static final long RELOAD_DURATION = 1000*60*60*18; //18 hours
	
	
	/** storage ids of the legacy data format */
	
	private static final int EXTERNAL_ABOS_SET_ID = 1;
	/**
	 * Record ids 1, 3, 4 and 6 are read only by migrateOldData; set 6 holds version 2 abo records
	 * and is preferred over set 1.
	 */
	private static final int LAST_FAIL_DATE_SET_ID = 3;
	private static final int LAST_RELOAD_SET_ID = 4;
	private static final int EXTERNAL_ABOS_SET_ID_V2 = 6;

	private SessionManager mSessionManager;
	
	/**
	 * Token returned by the server after a successful check. It is volatile because
	 * getCurrentToken and getCheckIntervalMillis can read it while performCheck replaces it.
	 */
	private volatile String mCurrentToken = null;

	/**
	 * Migration token awaiting its first server confirmation. performCheck clears it after any
	 * parsed reply, whether accepted or rejected.
	 */
	private String mPendingToken = null;
	private String mLogin = null;
	private String mPassword = null;

	private String mUsernameHash = null;
	private String mSSOIDHash = null;
	private String mEmailHash = null;

	/**
	 * Product id reported to P4P and returned by getDocAccessProducts for accessible issues.
	 */
	public static final String PRODUCT_ID = "FAZAbo";

	public static final String EV_EXTERNAL_ABO_STATE_UPDATED = "EvExternalAboStateUpdated";

	/**
	 * Parses the legacy fail and reload timestamps in migrateOldData.
	 */
	private static SimpleDateFormat formatter = new SimpleGMTDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
	private static final String DBG_TAG = "ExternalAboModel";
	public static final String EV_EXTERNAL_ABO_LOGIN_FINISHED = "EvExternalAboLoginFinished";
	
	
	public FAZExternalAbo()
	{
		super(0,false);

	}
	
	/**
	 * The password is held only in memory. serialize writes the login but never the password, so a
	 * restored instance can only check by token.
	 */
	public FAZExternalAbo(String login, String password)
	{
		super(0,true);

		
		this.mLogin = login;
		this.mPassword = password; //not persistent
		
	}
	
	
	/**
	 * Runs synchronously, so it must not be called on a thread that cannot block on network I/O.
	 */
	@Override
	protected ExternalAbo.EXT_ABO_STATUS performCheck() //sync method!
	{
		final String perf_kCheckUrl = getUrl();
		final String perf_kUDID = App.get().getUserIdPolicy().getUserId().udid;
		final String perf_kAppId = App.get().getUserIdPolicy().getUserId().appId;
		
		
		String url = null;
		HashMap<String,String> postParams = null;
		// Set true only for the pending-token path. A network failure there returns INVALID
		// instead of FAILED_TO_CHECK.
		boolean wasValidLogin = true;
		
		try
		{
			// Priority is current token, then pending token, then login and password. Token
			// requests are GETs with query parameters, and login is a POST.
			if (perf_kCheckUrl != null && mCurrentToken != null)
			{
				wasValidLogin = false;
				
				if (perf_kAppId != null)
					url = String.format("%s?action=abolist&token=%s&udid=%s&appid=%s&applicationId=%s&appId=%s", perf_kCheckUrl, mCurrentToken, perf_kUDID, perf_kAppId, "com.obnomex.faz", "FAZ-FAS-APP");
				
				else
					url = String.format("%s?action=abolist&token=%s&udid=%s&applicationId=%s&appId=%s", perf_kCheckUrl, mCurrentToken, perf_kUDID, "com.obnomex.faz", "FAZ-FAS-APP");
				postParams = null;
			}
			else if (perf_kCheckUrl != null && mPendingToken != null)
			{
				// The pending token is asked for the same abo list as a current token would be.
				wasValidLogin = true;
				
				if (perf_kAppId != null)
					url = String.format("%s?action=abolist&token=%s&udid=%s&appid=%s&applicationId=%s&appId=%s", perf_kCheckUrl, mPendingToken, perf_kUDID, perf_kAppId, "com.obnomex.faz", "FAZ-FAS-APP");
				else
					url = String.format("%s?action=abolist&token=%s&udid=%s&applicationId=%s&appId=%s", perf_kCheckUrl, mPendingToken, perf_kUDID, "com.obnomex.faz", "FAZ-FAS-APP");
				postParams = null;
			}
			else if (perf_kCheckUrl != null && mLogin != null && mPassword != null)
			{
				//now do POST!!

				wasValidLogin = false;
				
				url = perf_kCheckUrl;
				postParams = new HashMap<>();
				postParams.put("action", "login");
				postParams.put("username", mLogin);
				postParams.put("password", mPassword);
				postParams.put("udid", perf_kUDID);
				postParams.put("applicationId", "com.obnomex.faz");
				postParams.put("appId", "FAZ-FAS-APP");

				
				// The optional appid parameter is sent only when the user id policy supplies one,
				// matching the GET forms.
				if (perf_kAppId != null)
					postParams.put("appid",  perf_kAppId);
			}
			else
			{
				//never check!
				url = null;
				wasValidLogin = false;
				postParams = null;
			}
			
			
			if (DBG)
				Log.d(DBG_TAG, "external abo url "+url);
		}
		catch(Throwable p1_t7)
		{
			// Any failure while building the request counts as INVALID rather than a retryable
			// check failure.
			return ExternalAbo.EXT_ABO_STATUS.INVALID; 
		}
		
		
		//make URL call
		try
		{
			P4PHttp.Response result = null;
			
			if (postParams != null)
			{
				
				result = App.get().p4pHttp().POST(url).
						postParams(postParams).build().execSync();
			}
			else
			{
				//perform simple GET
				result = App.get().p4pHttp().p4pGET(url).build().execSync();
			}
			
			
			//read response
			mHttpStatus = result.code();

				
			// The body must be a JSON array whose first object carries status, token, user and
			// abos. A missing status key throws and ends in the outer catch.
			if (result.commOk())
			{
				//convert JSON
				String perf_Content = result.getContentStr(); 
				
				
				if (DBG)
					Log.d(DBG_TAG, "correct response " + perf_Content);
				
				JSONArray abosArray = new JSONArray(perf_Content);
				
				
				boolean proceed = true;
				JSONObject jResponse = null;
				
				if (proceed) 

				{
 
					if (abosArray.length() > 0)
					{
						// Error text and the server's own response code are stored before the
						// status test, so they are kept on rejection too.
						final JSONObject jCheckResp = jResponse = abosArray.getJSONObject(0);
				
						//check error/response codes
						mResponseError = jCheckResp.optString("error", null);
						
						mRequestStatus = jCheckResp.optInt("httpResponseCode", -1);
						
						
						if ( (jCheckResp.getString("status").equalsIgnoreCase("ok") ) ) 
					
						{
							proceed = true;
							
							// The stored token is replaced by the reply's token and becomes null
							// if the reply has none.
							mCurrentToken = jCheckResp.optString("token", null);
							
							final JSONObject jUser = jResponse.optJSONObject("user");
							
							if (jUser != null)
							{
								this.mSSOIDHash = jUser.optString("ssoIdHash", null);
								this.mEmailHash = jUser.optString("emailHash", null);
								this.mUsernameHash = jUser.optString("userNameHash", null);
							}
						}
						else
						{
							proceed = false;
						}
						
					}
					else
					{
						proceed = false;
					}
					
				}
			
			///ok-case!
				if (proceed)
				{
					
					// A confirmed reply ends migration. From here getCheckIntervalMillis returns
					// the normal reload period again.
					this.mPendingToken = null;
					List<FAZExternalAboItem> newAbos = new ArrayList<FAZExternalAboItem>();
					
					
					{
						JSONArray j_AbosList = jResponse.optJSONArray("abos");
						
						if (j_AbosList != null)
						{
							FAZExternalAboItem item = null;
							
							for (int i = 0; i < j_AbosList.length(); i++)
							{
								//item from array
								JSONObject abo = j_AbosList.optJSONObject(i);
								
								// Entries that are not objects, or that fail to build, are skipped
								// so one bad abo does not drop the others.
								if (abo != null)
								{
									try
									{
										item = new FAZExternalAboItem(abo);
									
										newAbos.add(item);
									}
									catch(Throwable p1_t6)
									{
										//do not add this item!
									}
									
								}
							}
						}
					}
					
					 
					// Each successful check starts a fresh session manager with no stored session
					// data.
					mSessionManager = new SessionManager(this, null);
					
					
					//post new abos 
					mAbos = newAbos;
					
					return ExternalAbo.EXT_ABO_STATUS.VALID;
				}
				
				else
				{
					//current token is invalid
					this.mPendingToken = null;
					return ExternalAbo.EXT_ABO_STATUS.INVALID;
				}
			}
			else
			{
				//network err				
				
				if (DBG)
					Log.d(DBG_TAG, "error in getting response");
				
				
				// With no usable response, only the pending-token path is reported as INVALID;
				// other paths return FAILED_TO_CHECK so a later check can retry.
				if (wasValidLogin) 
					{
					return ExternalAbo.EXT_ABO_STATUS.INVALID;
					}
				else
					return ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK; 
			}
		}
		catch(Exception p1_t6)
		{
			// Parse and transport errors reset the stored HTTP status to -1 before the status is
			// chosen.
			mHttpStatus = -1;
			
			if ((wasValidLogin)) 
				{
				
				return ExternalAbo.EXT_ABO_STATUS.INVALID;
				}
			else
			{
				return ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK; 
			}
		}
	}

	
	  
	/**
	 * Reads the server URL from the app parameters and returns null only when the state chain is
	 * incomplete.
	 */
	private String getUrl() 
	{
		if (App.get() != null && App.get().getState() != null &&
				App.get().getState().getP4PAppData() != null && App.get().getState().getP4PAppData().getParameters() != null)
		{
			return App.get().getState().getP4PAppData().getParameters().optString(kFAZExternalAboUrl);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Uses the external abo id of the issue's top-level group. The first item with the same group
	 * id decides, using the issue's full release date.
	 */
	@Override
	public boolean hasDocAccess(Issue issue)
	{
		if (issue == null || issue.getGroup() == null)
			return false;
		
		
		String localAboId = issue.getGroup()
				.getParentGroupOrSelf()
				.getProperties().getExternalAboId();


		try
		{
			if (mAbos != null)
			{
				
				// A non-numeric abo id throws here and is caught, so the issue is treated as not
				// accessible.
				final int eId = Integer.parseInt(localAboId);
			
				for (FAZExternalAboItem e : mAbos)
				{
					if (FAZExternalAboItem.groupIdOf(e) == eId)
						return e.isActiveOn(issue.getReleaseDateFull());
				}
				
			}
		}
		catch(Throwable p2_T)
		{
			//unparseable id
		}
		
		return false;
	}

	/**
	 * Returns a one-element array holding PRODUCT_ID when accessible, otherwise an empty array.
	 */
	@Override
	public String [] getDocAccessProducts(Issue issue)
	{
		boolean ret = hasDocAccess(issue);
		
		return ret ? new String[] { PRODUCT_ID } : new String[0];
	}
	
	/**
	 * Reads the layout written by serialize. The leading version number says whether login (2 and
	 * up) and the three hashes (3 and up) follow the token.
	 */
	@Override
	protected boolean deserialize(DataInput inp) throws IOException 
	{
		//read variables
		final int vnr = inp.readInt();
		
		final int p1_aSize = inp.readInt();
		
		List<FAZExternalAboItem> newItems = new ArrayList<FAZExternalAboItem>();
		
		for (int i = 0; i < p1_aSize; i++)
		{
			final FAZExternalAboItem p2_item = new FAZExternalAboItem(inp);
			
			
			newItems.add(p2_item);
		}	
		
		// The token follows the item list directly and is restored before the optional fields.
		mCurrentToken = inp.readUTF(); // read current token
		
		mAbos = newItems;
		
		// Optional blocks appear in the same order serialize writes them: login, then hashes.
		if (vnr >= 2)
		{
			mLogin = inp.readUTF();
		}

		if (vnr >= 3)
		{
			this.mUsernameHash = inp.readUTF();
			this.mEmailHash = inp.readUTF();
			this.mSSOIDHash = inp.readUTF();

			//NULL checks for empty utfs
			if (mUsernameHash != null && mUsernameHash.equalsIgnoreCase(""))
				mUsernameHash = null;
			if (mEmailHash != null && mEmailHash.equalsIgnoreCase(""))
				mEmailHash = null;
			if (mSSOIDHash != null && mSSOIDHash.equalsIgnoreCase(""))
				mSSOIDHash = null;

		}

		// Session JSON is always the last field and restores the session manager.
		final String sessData = inp.readUTF();

		mSessionManager = SessionManager.Companion.from(this, sessData);
		
		return true;
	}

	/**
	 * Version 3 is chosen whenever a username hash exists, version 2 when only a login exists,
	 * otherwise 1.
	 */
	@Override
	protected boolean serialize(DataOutput out) throws IOException 
	{

		//write variables
		
		//vnr 3: includes the hash fields

		if (mUsernameHash != null)
		{
			out.writeInt(3);
		}
		else if (mLogin != null)
		{
			out.writeInt(2);
		}
		else
			out.writeInt(1);
		
		
		//write Abos
		final int p0_aSize = mAbos == null ? 0 : mAbos.size();
		// An absent list is written as count 0 so deserialize still finds the token next.
		out.writeInt(p0_aSize);
		
		for (int i = 0; i < p0_aSize; i++)
		{
			mAbos.get(i).serialize2(out);
		}
		
		//write current token

		out.writeUTF(mCurrentToken);

		
		//if v2

		if (mLogin != null)
			out.writeUTF(mLogin);
		
		//if V3: // hashes

		if (mUsernameHash != null)
		{
			out.writeUTF(mUsernameHash == null ? "" : mUsernameHash);
			out.writeUTF(mEmailHash == null ? "" : mEmailHash);
			out.writeUTF(mSSOIDHash == null ? "" : mSSOIDHash);
		}

		// Session data must stay last because deserialize reads it after every optional block.
		out.writeUTF(mSessionManager.getSessionJson());

		return true;
	}
	
	/**
	 * Static bridge passed as the session-removal callback. It returns Unit so Kotlin code can
	 * call it.
	 */
	public static Unit handleSessionRemoved(FAZExternalAbo inst) {
		return inst.onSessionRemoved();
	}

	/**
	 * Runs the base logout first, then posts the login-finished event so listeners see the
	 * logged-out state.
	 */
	private Unit onSessionRemoved() {
		super.logout();
		EV.post(EV_EXTERNAL_ABO_LOGIN_FINISHED, this);
		return Unit.INSTANCE;
	}

	/**
	 * A pending token without a current token asks for a check after 1 ms, so the migration is
	 * confirmed at once. Otherwise checks run every 18 hours.
	 */
	@Override
	public long getCheckIntervalMillis()
	{
		if (mCurrentToken == null && mPendingToken != null)
			return 1; 
		else
			return RELOAD_DURATION;
	}

	/**
	 * The uid is whichever token getCurrentToken picks, so it can be a pending token before
	 * confirmation.
	 */
	@Override
	protected String getExternalAboUid() {
		return getCurrentToken();
	}


	/**
	 * Event listeners are told before P4P gets the per-group report. Each group is judged by its
	 * latest document.
	 */
	@Override	
	public ExternalAbo.EXT_ABO_STATUS check()
	{
		ExternalAbo.EXT_ABO_STATUS ret = super.check(); //do backend checks!
		
		EV.post(EV_EXTERNAL_ABO_STATE_UPDATED, this);
		
		//report results to P4P
		if (App.get().getState() != null && App.get().getState().getPdfPlaces() != null &&
				App.get().getState().getPdfPlaces().getGroups() != null)
		{
			
			List<Integer> accessible = new ArrayList<>();
			
			List<Integer> inaccessible = new ArrayList<>();
			
			// Every group goes into exactly one of the two lists, and an empty list is not
			// reported.
			for (Group g : App.get().getState().getPdfPlaces().getGroups())
			{
				if (hasDocAccess(g.getLatestDoc()))
				{
					accessible.add(g.getGroupId());
				}
				else
				{
					inaccessible.add(g.getGroupId());
				}
				
			}
			
			
			if (accessible.size() > 0)
			{
				int[] groupIds = new int[accessible.size()];
				
				int counter = 0;
				for (int gid : accessible)
				{
					groupIds[counter++] = gid;
				}
				
				
				ExternalAbo.reportAboStatusToP4P(groupIds, FAZExternalAbo.PRODUCT_ID, true);
			}
			
			if (inaccessible.size() > 0)
			{
				int[] groupIds = new int[inaccessible.size()];
				
				int counter = 0;
				for (int gid : inaccessible)
				{
					groupIds[counter++] = gid;
				}
				
				
				ExternalAbo.reportAboStatusToP4P(groupIds, FAZExternalAbo.PRODUCT_ID, false);
			}
		}
		
		return ret;
	}
	
	@Override //overwriting
	protected Date getExpireDate() {
		return null; //no expiry date
	}

	/**
	 * Logout goes through the session manager. onSessionRemoved runs only when its completion
	 * callback fires.
	 */
	@Override
	public void logout() {
		mSessionManager.deleteSession(mSessionManager.getCurrentSession(), () -> handleSessionRemoved(this), false);
	}

	/**
	 * Does nothing until a check or deserialize has created a session manager.
	 */
	public void createSessionIfNeeded() {
		if(mSessionManager != null) {
			 mSessionManager.createSessionIfNeeded();
		}
	}

	public boolean isSessionLimitExceeded() {
		return (mSessionManager != null && mSessionManager.isSessionLimitExceeded());
	}

	/**
	 * Prefers a non-empty current token, then a non-empty pending token. Otherwise it returns the
	 * current token as is, which may be null or empty.
	 */
	public String getCurrentToken()
	{
		if (mCurrentToken != null && mCurrentToken.length() > 0)
			return mCurrentToken;
		else if (mPendingToken != null && mPendingToken.length() > 0)
		{
			return mPendingToken; //pending token == "nearly" there
		}
		else 
			return mCurrentToken;
	}



	/**false if a current token exists or the migration token is empty,
	 * returns true if token used for checking*/
	public boolean setPendingMigrationToken(String migrationToken) 
	{

		// Migration is accepted only when no usable current token exists, so it never overwrites a
		// confirmed login.
		if (mCurrentToken == null || mCurrentToken.length() == 0)
		{
			if (migrationToken != null && migrationToken.length() > 0)
			{
				//store as pending token to force check
				this.mPendingToken = migrationToken;

				// Marking the instance new, together with the 1 ms interval, makes the next check
				// use this token.
				this.setIsNew(true); //do check

				return true;					
			}
			else
				return false;


		}
		else
			return false;

	}

	/**
	 * True when any item's group counts as FAZ under the issues policy. isFASSubscriber works the
	 * same way for FAS.
	 */
	public boolean isFAZSubscriber()
	{
		if (mAbos == null)
			return false;

		for (FAZExternalAboItem i : mAbos)
		{
			if (FAZUserIssuesPolicy.isFAZ(i.getGroup()))
				return true;
		}

		return false;

	}

	public boolean isFASSubscriber()
	{
		if (mAbos == null)
			return false;

		for (FAZExternalAboItem i : mAbos)
		{
			if (FAZUserIssuesPolicy.isFAS(i.getGroup()))
				return true;
		}

		return false;

	}

	/**
	 * Prefers the hash the server sent. Without it, a stored login is hashed locally with MD5,
	 * otherwise null.
	 */
	public 	String getCurrentUsernameHash()
	{
		if (this.mUsernameHash != null && mUsernameHash.length() > 0)
		{
			return mUsernameHash;
		}
		
		if (this.mLogin != null && mLogin.length() > 0)
		{
			//hash the login
			return CryptoUtil.calculateMD5(this.mLogin);
		}
		
		return null;
	}

	public 	String getCurrentSsoIDHash()
	{
		if (this.mSSOIDHash != null && mSSOIDHash.length() > 0)
		{
			return mSSOIDHash;
		}
		return null;
	}

	public 	String getCurrentEmailHash()
	{
		if (this.mEmailHash != null && mEmailHash.length() > 0)
		{
			return mEmailHash;
		}
		return null;
	}

	public String getCurrentLogin() 
	{
		if (mLogin != null && mLogin.length() > 0)
			return mLogin;
		
		return null;
	}

	/**
	 * Imports the older encrypted store while holding this instance's lock. Any read or parse
	 * error returns false, and abos already read by then stay set.
	 */
	public boolean migrateOldData(String appId, byte[] bin) 
	{
		//migrates data of the legacy storage format

		synchronized(this)
		{
		
			if (DBG)
				Log.d(DBG_TAG, "loadOldData start");
			
			// load() failing means the data cannot be decrypted or read, so nothing is imported.
			CryptedStorage storage = new CryptedStorage(appId, bin);
			
			if (!storage.load())
				return false;
			
			try
			{
				// Each abo set holds a count, that many legacy items, then the token.
				byte[] consolidatedData_v2 = 	storage.getBin(EXTERNAL_ABOS_SET_ID_V2);
				
				if (consolidatedData_v2 != null)
				{
					//read abos from binary
					List<FAZExternalAboItem> exisAbos = new ArrayList<>();
					
					int counter;
					
					DataInputStream p1_dataIn = new DataInputStream(new ByteArrayInputStream(consolidatedData_v2));
					
					//read all abos
					counter = p1_dataIn.readInt();
					
					for(int t = 0; t < counter; t++)
						exisAbos.add(FAZExternalAboItem.readLegacyItem(p1_dataIn, 2));
					
					//read token
					mCurrentToken = p1_dataIn.readUTF();
					
					//set abos
					mAbos = exisAbos;
				}
				else //fall back to the v1 data
				{

					// With neither set present, abos and token stay unchanged and only the dates
					// are imported.
					consolidatedData_v2 = 	storage.getBin(EXTERNAL_ABOS_SET_ID);
					
					
					if (consolidatedData_v2 != null)
					{
						//read abos from binary
						List<FAZExternalAboItem> exisAbos = new ArrayList<>();
						
						int counter;
						
						DataInputStream p1_dataIn = new DataInputStream(new ByteArrayInputStream(consolidatedData_v2));
						
						//read all abos
						counter = p1_dataIn.readInt();
						
						for(int t = 0; t < counter; t++)
							exisAbos.add(FAZExternalAboItem.readLegacyItem(p1_dataIn, 1));
						
						//read token
						mCurrentToken = p1_dataIn.readUTF();
						
						//set abos
						mAbos = exisAbos;
					}
				}
	
				// Missing date strings clear the stored check dates instead of keeping older
				// values.
				String failedString = storage.getString(LAST_FAIL_DATE_SET_ID, null);
				
				if (failedString != null)
				{
					mFailedCheckDate = formatter.parse(failedString);
				}
				else 
				{
					mFailedCheckDate = null;
				}

				
				String reloadString = storage.getString(LAST_RELOAD_SET_ID, null);			
	
				
				if (reloadString != null)
				{
					mValidCheckDate = formatter.parse(reloadString);
				}
				else
					mValidCheckDate = null;
				
				// The result reflects the base class's validity after the restored state is
				// applied.
				return isValid();
	
			} 
			catch(Throwable tr)
			{
				//could not load prev. date
				if (DBG)
				{
					Log.e(DBG_TAG, "Failed to load!", tr);
				}
				
				return false;
	
			}
		}
	}


	/**
	 * Returns null until a check succeeds or deserialize restores a session.
	 */
	public SessionManager getSessionManager() {
		return mSessionManager;
	}

}
