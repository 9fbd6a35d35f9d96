/*
 * Holds one user's registry attributes and role and team lists, plus the old and new password on
 * an update request, as a serializable data object. Equality and hashing use the same ten fields:
 * uid, common, first and last name, email, mobile, preferred language, groups, roles and teams. So
 * timeZone, calendarType, currentRole, jpegPhoto, rolesMetaData and the cache time never affect
 * them. The password fields have setters only, and toString leaves them out.
 */
package com.ibm.cfm.user;

import com.ibm.cfm.rest.IData;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A user as the user registry and the CF role/team configuration describe it. The password fields
 * are only read from an update request; they are never written out.
 */
public class User implements IData
{
	private static final long serialVersionUID = 1L;

	public String uid;
	public String preferredLanguage;
	public String timeZone;
	public String calendarType;
	public List<String> teams;
	/**
	 * Starts as an empty list, so a user from either constructor can take metadata without a null
	 * check; setRolesMetaData can still replace it with null.
	 */
	public List<RoleMetaData> rolesMetaData = new ArrayList<RoleMetaData>();

	/**
	 * Package-private with setters and no getters, so Jackson can fill them from a request body
	 * but does not write them out.
	 */
	String password;
	String newPassword;

	private String commonName;
	private String firstName;
	private String lastName;
	private String email;
	private String mobile;
	private String jpegPhoto;
	private String currentRole;
	private List<String> groups;
	private List<String> roles;
	private long cacheTimestamp;

	public User()
	{
	}

	public User(String uid)
	{
		this.uid = uid;
	}

	public String getUid() { return uid; }
	public void setUid(String uid) { this.uid = uid; }
	public String getCommonName() { return commonName; }
	public void setCommonName(String commonName) { this.commonName = commonName; }
	public String getFirstName() { return firstName; }
	public void setFirstName(String firstName) { this.firstName = firstName; }
	public String getLastName() { return lastName; }
	public void setLastName(String lastName) { this.lastName = lastName; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getMobile() { return mobile; }
	public void setMobile(String mobile) { this.mobile = mobile; }
	public String getPreferredLanguage() { return preferredLanguage; }
	public void setPreferredLanguage(String preferredLanguage) { this.preferredLanguage = preferredLanguage; }
	public String getJpegPhoto() { return jpegPhoto; }
	public void setJpegPhoto(String jpegPhoto) { this.jpegPhoto = jpegPhoto; }
	public String getCurrentRole() { return currentRole; }
	public void setCurrentRole(String currentRole) { this.currentRole = currentRole; }
	public List<String> getGroups() { return groups; }
	public void setGroups(List<String> groups) { this.groups = groups; }
	public List<String> getRoles() { return roles; }
	public void setRoles(List<String> roles) { this.roles = roles; }
	public List<String> getTeams() { return teams; }
	public void setTeams(List<String> teams) { this.teams = teams; }
	public List<RoleMetaData> getRolesMetaData() { return rolesMetaData; }
	public void setRolesMetaData(List<RoleMetaData> rolesMetaData) { this.rolesMetaData = rolesMetaData; }
	public void setPassword(String password) { this.password = password; }
	public void setNewPassword(String newPassword) { this.newPassword = newPassword; }

	/** Time (ms) until which the user cache may serve this object. */
	@JsonIgnore
	public long getCacheTimestamp() { return cacheTimestamp; }
	@JsonIgnore
	public void setCacheTimestamp(long cacheTimestamp) { this.cacheTimestamp = cacheTimestamp; }

	/**
	 * Null-aware comparison: two nulls match, and null never matches a value. Lists go through
	 * List.equals, so team order matters: [a, b] differs from [b, a].
	 */
	private static boolean same(Object a, Object b)
	{
		return (a == null) ? b == null : a.equals(b);
	}

	/**
	 * Equal when the registry attributes and the group, role and team lists match. A user carrying
	 * a password or a new password is never equal to another, since it asks for a registry write.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		User other = (User) obj;
		// Checked before any field comparison, so two users with identical fields and the same
		// password still compare unequal; only the identity check above returns true for them.
		if (password != null || newPassword != null || other.password != null || other.newPassword != null) return false;
		return same(uid, other.uid) && same(commonName, other.commonName) && same(firstName, other.firstName)
				&& same(lastName, other.lastName) && same(email, other.email) && same(mobile, other.mobile)
				&& same(preferredLanguage, other.preferredLanguage) && same(groups, other.groups)
				&& same(roles, other.roles) && same(teams, other.teams);
	}

	/**
	 * Folds the equals fields in the same order with the usual 31 multiplier, so equal users
	 * always hash alike. With all ten fields null, the result is 31 to the tenth power wrapped to
	 * int. A user carrying a password hashes like any other with the same fields.
	 */
	@Override
	public int hashCode()
	{
		int result = 1;
		for (Object o : new Object[] { uid, commonName, firstName, lastName, email, mobile, preferredLanguage, groups, roles, teams })
		{
			result = 31 * result + ((o == null) ? 0 : o.hashCode());
		}
		return result;
	}

	/**
	 * Leaves out the password fields, jpegPhoto and the cache time.
	 */
	@Override
	public String toString()
	{
		return "User [uid=" + uid + ", commonName=" + commonName + ", firstName=" + firstName + ", lastName=" + lastName
				+ ", email=" + email + ", mobile=" + mobile + ", preferredLanguage=" + preferredLanguage + ", timeZone="
				+ timeZone + ", calendarType=" + calendarType + ", currentRole=" + currentRole + ", groups=" + groups
				+ ", roles=" + roles + ", teams=" + teams + ", rolesMetaData=" + rolesMetaData + "]";
	}
}
