package com.ibm.cfm.user;

import com.ibm.cfm.i18n.I18nCollection;
import com.ibm.cfm.i18n.I18nDataService;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.logger.SecurityLogger;
import com.ibm.cfm.rest.BadRequestException;
import com.ibm.cfm.rest.DataServiceImpl;
import com.ibm.cfm.rest.IData;
import com.ibm.cfm.rest.InternalServerErrorException;
import com.ibm.cfm.rest.NotFoundException;
import com.ibm.cfm.rest.RestUtils;
import com.ibm.cfm.sysprop.SyspropDataService;
import com.ibm.cfm.userattribute.UserAttributeDataService;
import com.ibm.icu.util.ULocale;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.websphere.security.CustomRegistryException;
import com.ibm.websphere.security.EntryNotFoundException;
import com.ibm.websphere.security.Result;
import com.ibm.websphere.security.UserRegistry;
import com.ibm.websphere.security.auth.WSSubject;
import com.ibm.websphere.wim.Service;
import com.ibm.websphere.wim.client.LocalServiceProvider;
import com.ibm.websphere.wim.util.SDOHelper;
import com.ibm.ws.security.core.ContextManagerFactory;
import com.ibm.wsspi.security.registry.RegistryHelper;

import commonj.sdo.DataObject;

import java.security.Principal;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;

/**
 * 
 * SecurityDataService is a singleton class that provided data access functions
 * to IBM WebSphere security Service. Before accessing users/groups data this
 * service refreshes internal caches to improve performance.
 */
public class SecurityDataService extends DataServiceImpl {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\n5725-P56\n\n(C) Copyright Example Corp. 2015  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";

	private static final ISSLogger logger = SecurityLogger.singleton();
	// The singleton instance
	private static volatile SecurityDataService singleton;
	private static final Class<SecurityDataService> thisClass = SecurityDataService.class;

	private I18nDataService i18nDs = I18nDataService.singleton();
	private SyspropDataService syspropDs = null;
	private UserAttributeDataService uads;

	public static String defaultRoleGroups = "[" + "{\"roleName\": \"Administrator\",  \"groups\": [\"CFAdministrators\"], \"page\": \"cfm.About\"}, " + "{\"roleName\": \"Supervisor\",     \"groups\": [\"CFSupervisors\"], \"page\": \"cfm.Supervisor\"}, " + "{\"roleName\": \"Investigator\",   \"groups\": [\"CFInvestigators\"], \"page\": \"cfm.Investigator\"}, " + "{\"roleName\": \"Triage Analyst\", \"groups\": [\"CFTriageAnalysts\"], \"page\": \"cfm.TriageAnalyst\"}, " + "]";
	public static String defaultTeamGroups = "[\"CFTeamTriage\", \"CFTeamInvestigation\", \"CFTeamSupervisor\", \"CFTeamAdmin\"]";

	private boolean regReadWrite;
	private long cacheTimeout;
	private JSONArray roleGroups = null;
	private JSONArray teamGroups = null;
	private JSONArray displayNameAttrs = null;
	private Map<String, ArrayList<String>> roleGroupsMap = null;
	private Map<String, String> rolePageMap = null;

	private Map<String, User> userCache = null;
	private long groupCacheTimestamp = 0;
	private List<IData> groupCache = null;

	private UserRegistry ur = null;

	public static final String ATTR_ROLEGROUPS_NAME = "roleName";
	public static final String ATTR_ROLEGROUPS_GROUPS = "groups";
	public static final String ATTR_ROLEGROUPS_PAGE = "page";

	/**
	 * Default constructor for the SecurityDataService class. The singleton() is
	 * preferred
	 */
	private SecurityDataService() {
		final String methodName = "SecurityDataService";
		try {
			logger.traceEntry(this, methodName);

			this.ur = RegistryHelper.getUserRegistry(null);
			this.i18nDs = I18nDataService.singleton();
			this.syspropDs = SyspropDataService.singleton();
			this.uads = UserAttributeDataService.singleton();
			getConfig();

			userCache = Collections.synchronizedMap(new HashMap<String, User>());

		} catch (Exception e) {
			logger.exception(this, methodName, e);
		} finally {
			logger.traceExit(this, methodName);
		}
	}

	/**
	 * When the single instance is created, the constructor method was called
	 * instantiating the user registry. The registry exists for an extended
	 * period of time, remaining alive for the live of the WAS application.
	 * 
	 * @return
	 */
	static SecurityDataService singleton() {
		final String methodName = "singleton";
		try {
			logger.traceEntry(thisClass, methodName);

			if (singleton == null) {
				synchronized (SecurityDataService.class) {
					if (singleton == null) {
						singleton = new SecurityDataService();
					}
				}
			}
			return singleton;
		} finally {
			logger.traceExit(thisClass, methodName);
		}
	}

	/**
	 * Returns true if the user registry is in read/write mode
	 * 
	 * @return
	 */
	public boolean isRegistryReadWrite() {
		return regReadWrite;
	}

	/**
	 * Retrieve configuration properties from the system properties
	 */
	private void getConfig() {
		final String methodName = "getConfig";
		try {
			logger.traceEntry(this, methodName);

			// Check registry mode, either reading and write
			regReadWrite = syspropDs.getAsBoolean("CF.REG.ReadWrite", false);

			// Retrieve user registry cache timeout and convert it to
			// milliseconds
			cacheTimeout = syspropDs.getAsLong("CF.REG.CacheTimeout");
			cacheTimeout = cacheTimeout * 60 * 1000; // 60 seconds * 1000
			// milliseconds

			try {
				// Retrieve CF role->groups mapping configuration
				roleGroups = JSONArray.parse(syspropDs.getAsString("CF.REG.RoleGroups", defaultRoleGroups));
			} catch (Exception e) {
				// If an exception occurs or roleGroups mapping is not found in
				// the system properties
				// initialize it from the default role groups configuration
				roleGroups = JSONArray.parse(defaultRoleGroups);
				logger.exception(this, methodName, e);
				if (logger.isTraceEnabled()) {
					logger.trace(this, methodName, "Error retrieving role groups. Default groups used: " + defaultRoleGroups);
				}
			}

			// Convert CF role->groups mapping configuration into a map that will
			// be used internally
			Map<String, ArrayList<String>> newRoleGroupsMap = new HashMap<String, ArrayList<String>>();
			Map<String, String> newRolePageMap = new HashMap<String, String>();
			for (Object obj : roleGroups) {
				JSONObject jo = (JSONObject) obj;
				JSONArray ja = (JSONArray) jo.get(ATTR_ROLEGROUPS_GROUPS);
				String roleName = (String) jo.get(ATTR_ROLEGROUPS_NAME);
				ArrayList<String> groups = new ArrayList<String>();
				for (int i = 0; i < ja.size(); i++) {
					groups.add((String) ja.get(i));
				}
				newRoleGroupsMap.put(roleName, groups);
				newRolePageMap.put(roleName, (String) jo.get(ATTR_ROLEGROUPS_PAGE));
			}
			// swap with the current roleGroupsMap which is already being used
			roleGroupsMap = newRoleGroupsMap;
			rolePageMap = newRolePageMap;

			try {
				// Retrieve CF team groups configuration
				teamGroups = JSONArray.parse(syspropDs.getAsString("CF.REG.TeamGroups", defaultTeamGroups));
			} catch (Exception e) {
				// If an exception occurs or teamGroups mapping is not found in
				// the system properties
				// initialize it from the default team groups configuration
				teamGroups = JSONArray.parse(defaultTeamGroups);
				logger.exception(this, methodName, e);
				if (logger.isTraceEnabled()) {
					logger.trace(this, methodName, "Error retrieving role groups. Default groups used: " + defaultRoleGroups);
				}
			}

			try {
				String value = syspropDs.getAsString("CF.REG.DisplayNameAttrs", null);
				if (value != null && !value.isEmpty()) {
					displayNameAttrs = JSONArray.parse(value);
				}
			} catch (Exception e) {
				logger.exception(this, methodName, e);
				if (logger.isTraceEnabled()) {
					logger.trace(this, methodName, "Error parsing CF.REG.DisplayNameAttrs value.");
				}
			}

			if (logger.isTraceEnabled()) {
				logger.trace(this, methodName, "Cache timeout=" + cacheTimeout);
				logger.trace(this, methodName, "Role groups=" + roleGroups);
				logger.trace(this, methodName, "Team groups=" + teamGroups);
			}
		} catch (Exception e) {
			logger.exception(this, methodName, e);
		} finally {
			logger.traceExit(this, methodName);
		}
	}

	/**
	 * Get all role groups and all team groups
	 * 
	 * @param locale
	 * @param principal
	 * @param query
	 * @return
	 * @throws InternalServerErrorException
	 */
	List<IData> getGroups(ULocale locale, Principal principal, IData query) throws InternalServerErrorException {
		final String methodName = "getGroups";
		try {
			logger.traceEntry(this, methodName);

			// Get groups from the cache or refresh cache synchronously if
			// expired.
			List<IData> groups = new ArrayList<IData>();
			if (groupCacheTimestamp < System.currentTimeMillis()) {
				// Cache expired or not initialized yet
				refreshGroupCache(locale, principal);
			}

			String groupName = ((Group) query).getName();
			if (groupName.equals("*")) {
				groups = groupCache;
			} else {
				String name = ((Group) query).getName();
				Group queryGroup = new Group(name);
				// Return group if the queried group exists
				if (groupCache.contains(queryGroup)) {
					groups.add(queryGroup);
				}
			}
			return groups;
		} catch (Exception e) {
			logger.trace(this, methodName, e.toString());
			throw new InternalServerErrorException(RestUtils.createRestMessage(locale, null, "CFMUI0025E", "ProfileManagement", "CFMUI0025E"));
		} finally {
			logger.traceExit(this, methodName);
		}
	}

	/**
	 * Get user info for the user id (uid) and return an instance of the User
	 * class
	 * 
	 * @param locale
	 * @param principal
	 * @param uid
	 * @return
	 * @throws NotFoundException
	 * @throws InternalServerErrorException
	 */
	IData getUser(ULocale locale, Principal principal, String uid) throws NotFoundException, InternalServerErrorException {
		final String methodName = "getUser";
		try {
			logger.traceEntry(this, methodName);

			User user = null;
			if (logger.isTraceEnabled()) {
				logger.trace(this, methodName, "Get user " + uid);
			}

			try {
				// Attempt to first retrieve the user from the user cache
				user = getUserFromCache(uid);
				if (user == null) {
					// User not available in the user cache. An unknown uid
					// throws EntryNotFoundException.
					ur.getUserDisplayName(uid);
					// Retrieve info for the uid and create the user
					// object model
					user = createUser(locale, principal, uid);
				}

				if (logger.isTraceEnabled()) {
					logger.trace(this, methodName, "Result=" + user);
				}
				return user;
			} catch (EntryNotFoundException e) {
				throw new NotFoundException();
			} catch (CustomRegistryException e) {
				logger.exception(this, methodName, e);
				throw new NotFoundException();
			} catch (Exception e) {
				logger.exception(this, methodName, e);
				String[] msgValue = new String[1];
				msgValue[0] = uid;
				throw new InternalServerErrorException(RestUtils.createRestMessage(locale, null, "CFMUI0023E", "ProfileManagement", "CFMUI0023E", msgValue));
			}
		} finally {
			logger.traceExit(this, methodName);
		}
	}

	/**
	 * Retrieve information for the set of users identified by the query object.
	 * If a list of uids is specified in the query, an info call is produced for
	 * each user ID in the list. If a team is specified, a list of uids is
	 * obtained from the group in the user registry and info for each of those
	 * users is returned.
	 * 
	 * @param locale
	 * @param principal
	 * @param query
	 * @return
	 * @throws InternalServerErrorException
	 */
	@SuppressWarnings("unchecked")
	List<IData> getUsers(ULocale locale, Principal principal, IData query) throws InternalServerErrorException {
		final String methodName = "getUsers";
		List<IData> users = new ArrayList<IData>();
		try {
			logger.traceEntry(this, methodName);

			Result result = new Result();
			List<?> userIds = new ArrayList<String>();

			// See if the details should be returned.
			boolean details = ((UserQuery) query).getDetails();

			// See if the Team is specified and return uids if it is
			String team = ((UserQuery) query).getTeam();
			if (team != null) { // get uids for the team
				try {
					result = ur.getUsersForGroup(team, 0);
					if (result != null) {
						userIds = result.getList();
					}
				} catch (EntryNotFoundException e) {
					// OK to return empty result
				} catch (CustomRegistryException e) {
					logger.exception(this, methodName, e);
				} catch (Exception e) {
					String[] msgValue = new String[1];
					msgValue[0] = team;
					throw new InternalServerErrorException(RestUtils.createRestMessage(locale, null, "CFMUI0022E", "ProfileManagement", "CFMUI0022E", msgValue));
				}
			} else {
				// The set of uids that we want to retrieve info for
				userIds = ((UserQuery) query).getUids();
			}

			// Lookup configuration details for each user.
			for (Iterator<?> i = userIds.iterator(); i.hasNext();) {
				String uid = (String) i.next();
				// Get user from the cache and check if it is still valid.
				User user = getUserFromCache(uid);

				// User does not exist in the user cache. Create the object.
				// Don't make an info API call for users with empty uid ("") or
				// "*"
				if (user == null && !uid.isEmpty() && !uid.equals("*")) {
					try {
						ur.getUserDisplayName(uid);
						// Retrieve user's attributes and groups from the
						// user registry.
						user = createUser(locale, principal, uid);
					} catch (EntryNotFoundException e) {
						// Skip the user
					} catch (Exception e) {
						throw new InternalServerErrorException(RestUtils.createRestMessage(locale, null, "CFMUI0027E", "ProfileManagement", "CFMUI0027E"));
					}
				}

				// Create and return basic version of the user when details are
				// not required
				if (user != null) {
					if (!details) {
						User basicUser = new User(user.getUid());
						basicUser.setCommonName(user.getCommonName());
						basicUser.rolesMetaData = null;
						basicUser.teams = user.teams;
						user = basicUser;
					}
					users.add(user);
				}
			}
			return users;
		} finally {
			logger.traceExit(this, methodName);
		}
	}

	/**
	 * Get list of all teams defined for CFM
	 * 
	 * @param locale
	 * @param principal
	 * @return
	 * @throws InternalServerErrorException
	 */
	List<IData> getTeams(ULocale locale, Principal principal) throws InternalServerErrorException {
		final String methodName = "getTeams";
		try {
			logger.traceEntry(this, methodName);

			List<IData> groups = new ArrayList<IData>();

			for (int i = 0; i < teamGroups.size(); i++) {
				String groupName = (String) teamGroups.get(i);

				try {
					// Attempt to retrieve group from the user registry
					String groupDisplayName = ur.getGroupDisplayName(groupName);
					groups.add(new Group(groupDisplayName));
				} catch (EntryNotFoundException e) {
					// Log group not found into the user registry
					logger.trace(this, methodName, "Team group =" + groupName + " not found in the user registry");
				} catch (CustomRegistryException e) {
					logger.exception(this, methodName, e);
					logger.trace(this, methodName, "Exception looking up team group =" + groupName);
				} catch (Exception e) {
					logger.trace(this, methodName, e.toString());
					throw new InternalServerErrorException(RestUtils.createRestMessage(locale, null, "CFMUI0024E", "ProfileManagement", "CFMUI0024E"));
				}
			}

			if (logger.isTraceEnabled()) {
				logger.trace(this, methodName, "Result=" + groups);
			}

			return groups;
		} finally {
			logger.traceExit(this, methodName);
		}
	}

	/**
	 * Gets the list of roles that are defined in the configuration
	 * 
	 * @return
	 */
	List<IData> getRoles() {
		final String methodName = "getRoles";
		List<IData> roles = new ArrayList<IData>();
		try {
			logger.traceEntry(this, methodName);

			// Get roles from the roleGroupsMap built from the system properties
			for (String roleName : roleGroupsMap.keySet()) {
				Role role = new Role(roleName);
				role.setGroups(roleGroupsMap.get(roleName));
				roles.add(role);
			}
		} catch (Exception e) {
			logger.exception(this, methodName, e);
		} finally {
			logger.traceExit(this, methodName);
		}
		return roles;
	}

	/**
	 * Get attributes for the user from the user registry and return an instance
	 * of the User class
	 * 
	 * @param locale
	 * @param principal
	 * @param userName
	 * @return
	 * @throws InternalServerErrorException
	 */
	private User createUser(ULocale locale, Principal principal, String userName) throws InternalServerErrorException {
		final String methodName = "createUser";

		// The user.
		User user = null;

		try {
			logger.traceEntry(this, methodName);

			// Resolve the unique name of the user with getUniqueUserId() and query
			// its attributes with the get() method of the Service API
			final String uniqueName = ur.getUniqueUserId(userName).split("/")[1];

			// Query the registry as the server subject
			Subject subject = ContextManagerFactory.getInstance().getServerSubject();
			user = (User) WSSubject.doAs(subject, new PrivilegedExceptionAction<Object>() {
				@Override
				public Object run() throws InternalServerErrorException {
					User user = new User();
					try {
						Service service = new LocalServiceProvider();
						DataObject root = SDOHelper.createRootDataObject();
						DataObject entity = SDOHelper.createEntityDataObject(root, null, "PersonAccount");
						entity.createDataObject("identifier").set("uniqueName", uniqueName);
						DataObject propCtrl = SDOHelper.createControlDataObject(root, null, "PropertyControl");
						propCtrl.getList("properties").add("cn");
						propCtrl.getList("properties").add("sn");
						propCtrl.getList("properties").add("givenName");
						propCtrl.getList("properties").add("preferredLanguage");
						propCtrl.getList("properties").add("mail");
						propCtrl.getList("properties").add("mobile");
						propCtrl.getList("properties").add("timeZone");
						propCtrl.getList("properties").add("jpegPhoto");
						propCtrl.getList("properties").add("password");

						// invoke the service
						DataObject response = service.get(root);

						DataObject personAccount = (DataObject) response.get("entities[1]");
						user.setCommonName(personAccount.getString("cn"));
						user.setLastName(personAccount.getString("sn"));
						user.setEmail(personAccount.getString("mail"));
						user.setPreferredLanguage(personAccount.getString("preferredLanguage"));

						List<String> givenNameList = personAccount.getList("givenName");
						if (!givenNameList.isEmpty()) {
							user.setFirstName(givenNameList.get(0));
						}

						if (user.getPreferredLanguage() == null || user.getPreferredLanguage().isEmpty()) {
							user.setPreferredLanguage(i18nDs.getI18nDefaultLocale());
						}

						List<String> mobileList = personAccount.getList("mobile");
						if (!mobileList.isEmpty()) {
							user.setMobile(mobileList.get(0));
						}

						List<String> jpegPhotoList = personAccount.getList("jpegPhoto");
						if (!jpegPhotoList.isEmpty()) {
							user.setJpegPhoto(jpegPhotoList.get(0));
						}

						return user;

					} catch (Exception e) {
						logger.trace(this, methodName, e.toString());
						throw new InternalServerErrorException(e);
					}
				}

			});

			user.setUid(userName);

			// Get user groups from security interface
			List<String> groups = getUserGroups(userName);
			user.setGroups(groups);

			// Get user roles
			user.setRoles(getUserRoles(groups));

			// Get user teams
			user.setTeams(getUserTeams(groups));

			// Get the user's current role
			user.setCurrentRole(uads.getCurrentUserRole(user.getUid()));
			if ((user.getCurrentRole() == null) || (user.getCurrentRole().isEmpty())) {
				// The user does not have a currentRole set
				// Set the first role from the user as the currentRole
				if (user.getRoles().size() > 0) {
					user.setCurrentRole(user.getRoles().get(0));
					uads.setCurrentUserRole(user.getUid(), user.getCurrentRole());
				}
			} else {
				// Validate user's current role
				if (user.getRoles().size() > 0) {
					if (!user.getRoles().contains(user.getCurrentRole())) {
						user.setCurrentRole(user.getRoles().get(0));
						uads.setCurrentUserRole(user.getUid(), user.getCurrentRole());
					}
				}
			}

			// Set displayName based on the configuration parameter
			if (displayNameAttrs != null) {
				String displayName = "";
				for (int i = 0; i < displayNameAttrs.size(); i++) {
					String attr = (String) displayNameAttrs.get(i);
					if (attr.equals("cn")) {
						displayName += user.getCommonName();
					}
					if (attr.equals("sn")) {
						displayName += user.getLastName();
					}
					if (attr.equals("givenName")) {
						displayName += user.getFirstName();
					}
					if (!displayName.isEmpty() && (i < (displayNameAttrs.size() - 1))) {
						displayName += " ";
					}
				}
				if (!displayName.isEmpty()) {
					user.setCommonName(displayName);
				}
			}

			// Check the displayName to see that it is not empty, if it is,
			// use uid for displayName
			if (user.getCommonName() == null || user.getCommonName().isEmpty()) {
				user.setCommonName(userName);
			}

			// If cn is the same as uid and this user has sn and givenName,
			// compose displayName from those
			if (user.getCommonName().equalsIgnoreCase(user.getUid())) {
				String firstName = user.getFirstName();
				String lastName = user.getLastName();
				if (firstName != null && !firstName.equals(user.getUid())) {
					if (lastName != null && !lastName.equals(user.getUid())) {
						user.setCommonName(firstName + " " + lastName);
					}
				}
			}

			for (String roleName : user.getRoles()) {
				RoleMetaData rmd = new RoleMetaData(roleName);
				user.getRolesMetaData().add(rmd);
				try {
					I18nCollection i18nCollection = I18nCollection.read(locale, principal, "REGRole", roleName);
					rmd.i18nName = i18nCollection.i18nLabel;
				} catch (Exception e) {
					// if the name is not found use then the role name is used
					// since it will at least display the role to the user without a translation
					rmd.i18nName = roleName;
				}
				rmd.page = rolePageMap.get(roleName);
			}

		} catch (Exception e) {
			logger.exception(this, methodName, e);
			String[] msgValue = new String[1];
			msgValue[0] = userName;
			throw new InternalServerErrorException(RestUtils.createRestMessage(locale, null, "CFMUI0023E", "ProfileManagement", "CFMUI0023E", msgValue));
		} finally {
			logger.traceExit(this, methodName);
		}

		// Update user cache
		addUserToCache(user);

		return user;
	}

	/**
	 * Compose list of unique role groups from the role configuration
	 * 
	 * @param locale
	 * @param principal
	 * @return
	 * @throws InternalServerErrorException
	 */
	private List<IData> getRoleGroups(ULocale locale, Principal principal) throws InternalServerErrorException {
		final String methodName = "getRoleGroups";
		List<IData> groups = new ArrayList<IData>();
		try {
			logger.traceEntry(this, methodName);

			List<IData> roles = getRoles();
			for (int i = 0; i < roles.size(); i++) {
				Role role = (Role) roles.get(i);
				List<String> roleGroupNames = role.getGroups();
				for (int x = 0; x < roleGroupNames.size(); x++) {
					String groupName = roleGroupNames.get(x);
					try {
						// Attempt to retrieve group from the user registry
						String groupDisplayName = ur.getGroupDisplayName(groupName);
						Group group = new Group(groupDisplayName);
						if (!groups.contains(group)) {
							// Found group in the user registry
							groups.add(group);
						}
					} catch (EntryNotFoundException e) {
						// Log group not found into the user registry
						logger.trace(this, methodName, "Role group =" + groupName + " not found in the user registry");
					} catch (CustomRegistryException e) {
						logger.exception(this, methodName, e);
						logger.trace(this, methodName, "Exception looking up role group =" + groupName);
					} catch (Exception e) {
						logger.trace(this, methodName, e.toString());
						throw new InternalServerErrorException(RestUtils.createRestMessage(locale, null, "CFMUI0025E", "ProfileManagement", "CFMUI0025E"));
					}
				}
			}
		} finally {
			logger.traceExit(this, methodName);
		}
		return groups;
	}

	/**
	 * Refresh group cache with attributes of all groups
	 * 
	 * @param locale
	 * @param principal
	 */
	private void refreshGroupCache(ULocale locale, Principal principal) {
		final String methodName = "refreshGroupCache";
		try {
			logger.traceEntry(this, methodName);

			// Refresh user registry configuration when group cache is
			// refreshed.
			// In case there were some changes, we will pick them up here
			getConfig();

			// Prepare data for building group cache
			List<IData> groups = new ArrayList<IData>();

			// Prepare team groups
			List<IData> teamGroups = getTeams(locale, principal);

			// Prepare role groups
			List<IData> roleGroups = getRoleGroups(locale, principal);

			// Concatenate role groups and team groups
			groups.addAll(teamGroups);
			groups.addAll(roleGroups);

			// Calculate cache timeout
			groupCacheTimestamp = System.currentTimeMillis() + cacheTimeout;
			// Initialize or re-initiate the group cache
			groupCache = groups;
		} catch (Exception e) {
			logger.exception(this, methodName, e);
		} finally {
			logger.traceExit(this, methodName);
		}
	}

	/**
	 * Looks up user in the user cache. The User object is removed from cache if
	 * it has expired.
	 * 
	 * @param userName
	 * @return the User object or null if it does not exist or has expired.
	 * @throws InternalServerErrorException
	 */
	private User getUserFromCache(String userName) throws InternalServerErrorException {
		final String methodName = "getUserFromCache";
		User user = null;
		try {
			logger.traceEntry(this, methodName);

			user = userCache.get(userName);
			if (user != null) {
				// Check if user is still valid
				if (user.getCacheTimestamp() < System.currentTimeMillis()) {
					// User expired. delete user from cache.
					userCache.remove(userName);
					user = null;
					if (logger.isTraceEnabled()) {
						logger.trace(this, methodName, "Removing user " + userName + " from the user cache");
					}
				} else {
					if (logger.isTraceEnabled()) {
						logger.trace(this, methodName, "Getting user " + userName + " from the user cache");
					}
				}
			}
		} finally {
			logger.traceExit(this, methodName);
		}
		return user;
	}

	/**
	 * Add User object to the user cache.
	 * 
	 * @param user
	 */
	private void addUserToCache(User user) {
		final String methodName = "addUserToCache";
		try {
			logger.traceEntry(this, methodName);

			// Assure that the user object has a valid cache timestamp
			user.setCacheTimestamp(System.currentTimeMillis() + cacheTimeout);

			// Add user to the user cache
			userCache.put(user.getUid(), user);
			if (logger.isTraceEnabled()) {
				logger.trace(this, methodName, "Adding user " + user.getUid() + " to the user cache");
			}
		} finally {
			logger.traceExit(this, methodName);
		}
	}

	/**
	 * Get all groups the user belongs to and then filter them based on CF
	 * groups.
	 * 
	 * @param uid
	 * @return the list of group names the user belongs to
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private List<String> getUserGroups(String uid) throws Exception {
		final String methodName = "getUserGroups";
		List<String> groups = new ArrayList<String>();
		try {
			logger.traceEntry(this, methodName);

			List<String> allUserGroups = ur.getGroupsForUser(uid);
			if (logger.isTraceEnabled()) {
				logger.trace(this, methodName, "User " + uid + "belongs to the following groups " + allUserGroups);
			}

			// Check CF groups
			Group query = new Group("*");
			List<IData> cfmGroups = getGroups(null, null, query);
			for (int i = 0; i < cfmGroups.size(); i++) {
				Group group = (Group) cfmGroups.get(i);
				String groupName = group.getName();
				if (allUserGroups.contains(groupName)) {
					groups.add(groupName);
				}
			}
			if (logger.isTraceEnabled()) {
				logger.trace(this, methodName, "User " + uid + "belongs to the following CFM groups " + groups);
			}
		} finally {
			logger.traceExit(this, methodName);
		}
		return groups;
	}

	/**
	 * Compose list of unique user roles from the set of user groups
	 * 
	 * @param groups
	 *            the set of the user's groups
	 * @return
	 */
	private List<String> getUserRoles(List<String> groups) {
		final String methodName = "getUserRoles";

		// The user roles
		ArrayList<String> roles = new ArrayList<String>();

		try {
			logger.traceEntry(this, methodName);

			// Use roleGroups to assemble a list of roles, a user belongs to.
			for (String roleName : roleGroupsMap.keySet()) {
				ArrayList<String> roleGroups = roleGroupsMap.get(roleName);
				// Look up if one of the user groups belongs to a role
				for (int i = 0; i < roleGroups.size(); i++) {
					if (groups.contains(roleGroups.get(i))) {
						if (!roles.contains(roleName)) {
							roles.add(roleName);
						}
					}
				}
			}
		} finally {
			logger.traceExit(this, methodName);
		}
		return roles;
	}

	/**
	 * Get the list of teams the user belongs to.
	 * 
	 * @param groups
	 *            the list of the user's groups
	 * @return
	 */
	private List<String> getUserTeams(List<String> groups) {
		final String methodName = "getUserTeams";

		// The user teams
		ArrayList<String> teams = new ArrayList<String>();

		try {
			logger.traceEntry(this, methodName);

			for (int i = 0; i < groups.size(); i++) {
				String group = groups.get(i);
				if (teamGroups.contains(group)) {
					teams.add(group);
				}
			}
		} finally {
			logger.traceExit(this, methodName);
		}
		return teams;
	}

	/**
	 * Update attributes of the user. The user may be updated if user registry is in read/write mode only, otherwise
	 * only currentRole attribute is updated in the database with UserAttributeDataService.  
	 * 
	 * @param locale
	 * @param principal
	 * @param obj
	 * @return
	 * @throws InternalServerErrorException
	 * @throws BadRequestException
	 */
	@Override
	@SuppressWarnings("unchecked")
	public User update(ULocale locale, Principal principal, IData obj) throws InternalServerErrorException, BadRequestException {
		final String methodName = "update";
		try {
			logger.traceEntry(this, methodName);

			User user = (User) obj;
			if (logger.isTraceEnabled()) {
				logger.trace(this, methodName, "Updating user " + user.getUid() + " user= " + user);
			}

			// Attempt to get the existing user from the user cache.
			User currentUser = userCache.get(user.getUid());
			if (currentUser == null) {
				// User does not exist in the user cache.
				//
				// Create the User object.
				currentUser = createUser(locale, principal, user.getUid());
				if (currentUser == null) {
					throw new BadRequestException();
				}
			}

			//Validate user config
			if (user.getCurrentRole() == null || currentUser.getRoles() == null || !currentUser.getRoles().contains(user.getCurrentRole())) {
				throw new BadRequestException();
			}

			// Update current role in the user attribute  
			uads.setCurrentUserRole(user.getUid(), user.getCurrentRole());

			//If the registry is not in read write mode then just update the current role value into the currentUser
			if (!regReadWrite) {
				currentUser.setCurrentRole(user.getCurrentRole());
				// Point user to the currentUser for the final step  
				user = currentUser;
			}

			if (regReadWrite) {
				// Update user registry attributes  
				// Only attempt to alter user in the user registry if in read/write mode
				// and changes are identified 
				if (!user.equals(currentUser)) {
					user.setGroups(currentUser.getGroups());
					user.setRoles(currentUser.getRoles());
					user.setTeams(currentUser.getTeams());
					user.setRolesMetaData(currentUser.getRolesMetaData());

					if (user.password != null || user.newPassword != null) {
						// This call will throw an exception if the current password is missing or wrong
						ur.checkPassword(user.uid, user.password);
					}

					final String uniqueName = ur.getUniqueUserId(user.getUid()).split("/")[1];

					final User updateUser = user;
					// Update user
					Subject subject = ContextManagerFactory.getInstance().getServerSubject();
					WSSubject.doAs(subject, new PrivilegedExceptionAction<Object>() {
						@Override
						public Object run() throws InternalServerErrorException {
							try {

								User user = updateUser;
								Service service = new LocalServiceProvider();
								DataObject root = SDOHelper.createRootDataObject();
								DataObject entity = SDOHelper.createEntityDataObject(root, null, "PersonAccount");
								entity.createDataObject("identifier").set("uniqueName", uniqueName);

								if (user.getCommonName() != null && !user.getCommonName().isEmpty()) {
									entity.set("cn", user.getCommonName());
								}

								if (user.getFirstName() != null && !user.getFirstName().isEmpty()) {
									List<String> givenNameList = new ArrayList<String>();
									givenNameList.add(user.getFirstName());
									entity.set("givenName", givenNameList);
								}

								if (user.getLastName() != null && !user.getLastName().isEmpty()) {
									entity.set("sn", user.getLastName());
								}

								if (user.getPreferredLanguage() != null && !user.getPreferredLanguage().isEmpty()) {
									entity.set("preferredLanguage", user.getPreferredLanguage());
								}

								if (user.getEmail() != null && !user.getEmail().isEmpty()) {
									entity.set("mail", user.getEmail());
								}

								if (user.getMobile() != null && !user.getMobile().isEmpty()) {
									List<String> mobileList = new ArrayList<String>();
									mobileList.add(user.getMobile());
									entity.set("mobile", mobileList);
								}

								if (user.newPassword != null) {
									entity.set("password", user.newPassword.getBytes());
								}

								// send the request to user registry
								root = service.update(root);
								return null;
							} catch (Exception e) {
								logger.exception(this, methodName, e);
								throw new InternalServerErrorException(e);
							}
						}
					});
					// Read the stored user back: the request carries only the changed attributes
					user = createUser(locale, principal, user.getUid());
				}
			}

			// Update user cache
			addUserToCache(user);

			return user;
		} catch (BadRequestException e) {
			logger.exception(this, methodName, e);
			throw new BadRequestException();
		} catch (Exception e) {
			logger.exception(this, methodName, e);
			throw new InternalServerErrorException(RestUtils.createRestMessage(locale, null, "CFMUI0020E", "ProfileManagement", "CFMUI0020E"));
		} finally {
			logger.traceExit(this, methodName);
		}
	}

}
