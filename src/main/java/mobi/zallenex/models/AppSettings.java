/*
 * Gson-mapped holder for the My Feed settings: whether the feed is on and which agency IDs it
 * covers.
 */
package mobi.zallenex.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AppSettings implements Serializable
{
	@SerializedName("MyFeedAgencyIds")
	String myFeedAgencyIDs;
	@SerializedName("MyFeedEnabled")
	boolean myFeedEnabled;

	public String getMyFeedAgencyIDs()
	{
		// Returns an empty string when the ID list is absent, so callers need no null check.
		return myFeedAgencyIDs == null ? "" : myFeedAgencyIDs;
	}

	public void setMyFeedAgencyIDs(String myFeedAgencyIDs)
	{
		this.myFeedAgencyIDs = myFeedAgencyIDs;
	}

	public boolean isMyFeedEnabled()
	{
		return myFeedEnabled;
	}

	public void setMyFeedEnabled(boolean myFeedEnabled)
	{
		this.myFeedEnabled = myFeedEnabled;
	}
}
