package com.ibm.cfm.user;

import com.ibm.cfm.rest.IData;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for users: by a list of uids, or for the members of a team. Without details only the uid,
 * common name and teams of each user are returned.
 */
public class UserQuery implements IData
{
	private static final long serialVersionUID = 1L;

	String uid;
	private boolean details;
	private List<String> uids = new ArrayList<String>();
	private String team;

	public boolean getDetails() { return details; }
	public void setDetails(boolean details) { this.details = details; }
	public List<String> getUids() { return uids; }
	public void setUids(List<String> uids) { this.uids = uids; }
	public String getTeam() { return team; }
	public void setTeam(String team) { this.team = team; }

	@Override
	public String toString()
	{
		return "UserQuery [details=" + details + ", uids=" + uids + ", team=" + team + "]";
	}
}
