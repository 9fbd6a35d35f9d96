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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;

public class SecurityDataService extends DataServiceImpl {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\n5725-P56\n\n(C) Copyright Example Corp. 2015  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";

	private final static ISSLogger logger = SecurityLogger.singleton();
	private static volatile SecurityDataService singleton;
	private final static Class<SecurityDataService> thisClass = SecurityDataService.class;
	private UserAttributeDataService uads;
	private I18nDataService i18nDs = I18nDataService.singleton();
	private SyspropDataService syspropDs = null;

	private static final HashMap<String, User> userCache = new HashMap<String, User>();

	public static String defaultRoleGroups = "[" + "{\"roleName\": \"Administrator\",  \"groups\": [\"CFAdministrators\"], \"page\": \"cfm.About\"}, " + "{\"roleName\": \"Supervisor\",     \"groups\": [\"CFSupervisors\"], \"page\": \"cfm.Supervisor\"}, " + "{\"roleName\": \"Investigator\",   \"groups\": [\"CFInvestigators\"], \"page\": \"cfm.Investigator\"}, " + "{\"roleName\": \"Triage Analyst\", \"groups\": [\"CFTriageAnalysts\"], \"page\": \"cfm.TriageAnalyst\"}, " + "]";

	public static String defaultTeamGroups = "[" + "\"CFTeamTriage\", " + "\"CFTeamInvestigation\", " + "\"CFTeamSupervisor\"" + "]";

	public final static String ATTR_ROLEGROUPS_NAME = "roleName";
	public final static String ATTR_ROLEGROUPS_GROUPS = "groups";
	public final static String ATTR_ROLEGROUPS_PAGE = "page";

	private long cacheTimeout;
	private boolean regReadWrite;
	private String uniqueName = null;
	private User updateUser = null;

	private JSONArray roleGroups = null;
	private JSONArray teamGroups = null;
	private Map<String, ArrayList<String>> roleGroupsMap = null;
	private Map<String, String> rolePageMap = null;
	private UserRegistry ur = null;

	/**
	 * Constructor for the Security Data Service.
	 */
	private SecurityDataService() {
		String methodName = "SecurityDataService";
		try {

			logger.traceEntry(this, methodName);

			ur = RegistryHelper.getUserRegistry(null);

			i18nDs = I18nDataService.singleton();
			syspropDs = SyspropDataService.singleton();
			uads = UserAttributeDataService.singleton();

			roleGroupsMap = new HashMap<String, ArrayList<String>>();
			rolePageMap = new HashMap<String, String>();

			initConfig();

		} catch (Exception e) {
			logger.exception(this, methodName, e);
		} finally {
			logger.traceExit(this, methodName);
		}

	}

	/**
	 * Furnishes the singleton instance.
	 * 
	 * @return The singleton instance.
	 */
	static SecurityDataService singleton() {
		String methodName = "singleton";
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
	 * Determines if the underlying registry is read-writable.
	 * 
	 * @return 'true' if the registry is read-writable; 'false' otherwise.
	 */
	public boolean isRegistryReadWrite() {
		return regReadWrite;
	}

	private void initConfig() {
		String methodName = "initConfig";
		try {
			logger.traceEntry(this, methodName);

			regReadWrite = syspropDs.getAsBoolean("CF.REG.ReadWrite", false);

			try {
				roleGroups = JSONArray.parse(syspropDs.getAsString("CF.REG.RoleGroups", SecurityDataService.defaultRoleGroups));

			} catch (Exception e) {

				roleGroups = JSONArray.parse(SecurityDataService.defaultRoleGroups);
				logger.exception(this, methodName, e);
				if (logger.isTraceEnabled())
					logger.trace(this, methodName, "Error retrieving role groups. Default groups used: " + defaultRoleGroups);
			}
			for (Object obj : roleGroups) {
				JSONObject jo = (JSONObject) obj;
				JSONArray ja = (JSONArray) jo.get(ATTR_ROLEGROUPS_GROUPS);
				String roleName = (String) jo.get(ATTR_ROLEGROUPS_NAME);
				ArrayList<String> roleGroups = new ArrayList<String>();
				for (int i = 0; i < ja.size(); i++) {
					roleGroups.add((String) ja.get(i));
				}
				roleGroupsMap.put(roleName, roleGroups);
				rolePageMap.put(roleName, (String) jo.get(ATTR_ROLEGROUPS_PAGE));
			}

			try {
				teamGroups = JSONArray.parse(syspropDs.getAsString("CF.REG.TeamGroups", SecurityDataService.defaultTeamGroups));

			} catch (Exception e) {

				teamGroups = JSONArray.parse(SecurityDataService.defaultTeamGroups);
				logger.exception(this, methodName, e);
				if (logger.isTraceEnabled())
					logger.trace(this, methodName, "Error retrieving role groups. Default groups used: " + defaultRoleGroups);
			}

			cacheTimeout = syspropDs.getAsLong("CF.REG.CacheTimeout");
			cacheTimeout *= 60 * 1000; // millisecs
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
	 * Retrieves the list of user groups matching the specified query.
	 * 
	 * @param locale
	 *            The locale that the client has requested for content
	 *            negotiation.
	 * @param principal
	 *            The authenticated principal of the client requesting the
	 *            operation.
	 * @param query
	 *            The object representing the query to be run against the user
	 *            registry to retrieve user groups information.
	 * @return The list of groups that match the specified query.
	 * @throws InternalServerErrorException
	 *             If an unexpected situation is encountered.
	 */
	List<IData> getGroups(ULocale locale, Principal principal, IData query) throws InternalServerErrorException {
		String methodName = "getGroups";
		try {
			logger.traceEntry(this, methodName);

			List<IData> groups = new ArrayList<IData>();
			String name = ((Group) query).getName();

			Result result = ur.getGroups(name, 0);

			List<?> groupNames = result.getList();
			Iterator<?> it = groupNames.iterator();

			while (it.hasNext()) {
				String groupName = (String) it.next();
				String groupDisplayName = ur.getGroupDisplayName(groupName);
				groups.add(new Group(groupDisplayName));
			}

			if (logger.isTraceEnabled())
				logger.trace(this, methodName, "Result=" + groups);

			return groups;
		} catch (Exception e) {
			logger.trace(this, methodName, e.toString());
			throw new InternalServerErrorException(RestUtils.createRestMessage(locale, null, "CFMUI0025E", "ProfileManagement", "CFMUI0025E"));

		} finally {
			logger.traceExit(this, methodName);
		}
	}

	/**
	 * Retrieves information about the user utilizing the user id.
	 * 
	 * @param locale
	 *            The locale that the client has requested for content
	 *            negotiation.
	 * @param principal
	 *            The authenticated principal of the client requesting the
	 *            operation.
	 * @param uid
	 *            The user id of the user to retrieve information for.
	 * 
	 * @return The result of the operation, most likely an object of type
	 *         User.
	 * @throws NotFoundException
	 *             If there are no results matching the query
	 * @throws InternalServerErrorException
	 *             If an unexpected situation is encountered.
	 */
	IData getUser(ULocale locale, Principal principal, String uid) throws NotFoundException, InternalServerErrorException {
		String methodName = "getUser";

		try {
			logger.traceEntry(this, methodName);
			User user = null;
			if (logger.isTraceEnabled()) {
				logger.trace(this, methodName, "Get user " + uid);
			}
			try {
				user = getUserFromCache(uid);
				if (user == null) {
					String userName = ur.getUserDisplayName(uid);
					user = createUser(locale, principal, userName);
				}

				if (logger.isTraceEnabled()) {
					logger.trace(this, methodName, "Result=" + user);
				}
				return user;
			} catch (EntryNotFoundException e) {
				throw new NotFoundException();
			} catch (Exception e) {
				logger.exception(this, methodName, e);
				String msgValue[] = new String[1];
				msgValue[0] = uid;
				throw new InternalServerErrorException(RestUtils.createRestMessage(locale, null, "CFMUI0023E", "ProfileManagement", "CFMUI0023E", (Object[]) msgValue));
			}
		} finally {
			logger.traceExit(this, methodName);
		}
	}

	/**
	 * Retrieves the list of users matching the specified query.
	 * 
	 * @param locale
	 *            The locale that the client has requested for content
	 *            negotiation.
	 * @param principal
	 *            The authenticated principal of the client requesting the
	 *            operation.
	 * @param query
	 *            The object representing the query to be run against the user
	 *            registry to retrieve users information.
	 * 
	 * @return The list of users that match the specified query.
	 * @throws InternalServerErrorException
	 *             If an unexpected situation is encountered.
	 */
	List<IData> getUsers(ULocale locale, Principal principal, IData query) throws InternalServerErrorException {
		String methodName = "getUsers";
		List<IData> users = new ArrayList<IData>();

		try {
			logger.traceEntry(this, methodName);
			Result result = new Result();
			List<?> userIds = new ArrayList<Object>();
			boolean details = false;
			details = ((UserQuery) query).getDetails();
			String team = ((UserQuery) query).getTeam();
			if (team != null) {
				try {
					result = ur.getUsersForGroup(team, 0);
					if (result != null) {
						userIds = result.getList();
					}
				} catch (EntryNotFoundException e) {
					// An unknown team yields no users
				} catch (Exception e) {
					String msgValue[] = new String[1];
					msgValue[0] = team;

					throw new InternalServerErrorException(RestUtils.createRestMessage(locale, null, "CFMUI0022E", "ProfileManagement", "CFMUI0022E", (Object[]) msgValue));
				}

			} else {
				userIds = ((UserQuery) query).getUids();
			}

			Iterator<?> it = userIds.iterator();
			while (it.hasNext()) {

				String uid = (String) it.next();
				User user = getUserFromCache(uid);
				if (user == null) {
					try {
						String userName = ur.getUserDisplayName(uid);
						user = createUser(locale, principal, userName);
					} catch (EntryNotFoundException e) {
						// Users missing from the registry are skipped
					} catch (Exception e) {
						throw new InternalServerErrorException(RestUtils.createRestMessage(locale, null, "CFMUI0027E", "ProfileManagement", "CFMUI0027E"));
					}
				}
				if (user != null) {
					if (details == false) {
						User u = new User(user.getUid());
						u.setCommonName(user.getCommonName());
						u.rolesMetaData = null;
						u.teams = user.teams;
						user = u;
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
	 * Retrieves the list of configured teams found in the user registry.
	 * 
	 * @param locale
	 *            The locale that the client has requested for content
	 *            negotiation.
	 * @param principal
	 *            The authenticated principal of the client requesting the
	 *            operation.
	 * 
	 * @return The list of teams from the configuration.
	 * @throws InternalServerErrorException
	 *             If an unexpected situation is encountered.
	 */
	List<IData> getTeams(ULocale locale, Principal principal) throws InternalServerErrorException {
		String methodName = "getTeams";
		try {
			logger.traceEntry(this, methodName);
			List<IData> groups = new ArrayList<IData>();

			for (int i = 0; i < teamGroups.size(); i++) {
				String groupName = (String) teamGroups.get(i);
				try {
					String groupDisplayName = ur.getGroupDisplayName(groupName);
					groups.add(new Group(groupDisplayName));
				} catch (EntryNotFoundException e) {
					logger.trace(this, methodName, "Team group =" + groupName + " not found in the user registry");
				} catch (Exception e) {
					logger.trace(this, methodName, e.toString());
					throw new InternalServerErrorException(RestUtils.createRestMessage(locale, null, "CFMUI0024E", "ProfileManagement", "CFMUI0024E"));
				}
			}
			if (logger.isTraceEnabled())
				logger.trace(this, methodName, "Result=" + groups);

			return groups;

		} finally {
			logger.traceExit(this, methodName);
		}
	}

	/**
	 * Retrieves the list of configured roles.
	 * 
	 * @return The list of roles from the configuration.
	 */
	List<IData> getRoles() {
		String methodName = "getRoles";
		List<IData> roles = new ArrayList<IData>();

		try {
			logger.traceEntry(this, methodName);
			for (String roleName : roleGroupsMap.keySet()) {
				Role role = new Role(roleName);
				role.setGroups(roleGroupsMap.get(roleName));
				roles.add(role);
			}
			return roles;

		} catch (Exception e) {
			logger.exception(this, methodName, e);
		} finally {
			logger.traceExit(this, methodName);
		}
		return roles;
	}

	private User createUser(final ULocale locale, Principal principal, String userName) throws InternalServerErrorException {

		String methodName = "createUser";

		User user = null;

		try {

			logger.traceEntry(this, methodName);
			String uniqueName = ur.getUniqueUserId(userName).split("/")[1];
			this.uniqueName = uniqueName;

			com.ibm.ws.security.core.ContextManager csm = ContextManagerFactory.getInstance();
			Subject subject = csm.getServerSubject();

			user = (User) WSSubject.doAs(subject, new PrivilegedExceptionAction<Object>() {
				public Object run() throws InternalServerErrorException {
					User user = new User();
					try {

						Service service = new LocalServiceProvider();

						DataObject root = SDOHelper.createRootDataObject();
						DataObject entity = SDOHelper.createEntityDataObject(root, null, "PersonAccount");
						entity.createDataObject("identifier").set("uniqueName", SecurityDataService.this.uniqueName);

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

						DataObject response = service.get(root);

						DataObject e = (DataObject) response.get("entities[1]");
						user.setCommonName(e.getString("cn"));
						user.setLastName(e.getString("sn"));
						user.setEmail(e.getString("mail"));
						user.setPreferredLanguage(e.getString("preferredLanguage"));
						List<String> givenNameList = e.getList("givenName");
						if (givenNameList.isEmpty() == false)
							user.setFirstName(givenNameList.get(0));
						if (user.getPreferredLanguage() == null || user.getPreferredLanguage().isEmpty()) {
							user.setPreferredLanguage(i18nDs.getI18nDefaultLocale());
						}
						List<String> mobileList = e.getList("mobile");
						if (mobileList.isEmpty() == false)
							user.setMobile(mobileList.get(0));
						List<String> jpegPhotoList = e.getList("jpegPhoto");
						if (jpegPhotoList.isEmpty() == false)
							user.setJpegPhoto(jpegPhotoList.get(0));

					} catch (Exception e) {
						logger.trace(this, methodName, e.toString());
						throw new InternalServerErrorException(e);
					}
					return user;
				}
			});

			user.setUid(userName);
			List<String> groups = getUserGroups(userName);
			user.setGroups(groups);
			user.setRoles(getUserRoles(groups));
			user.setTeams(getUserTeams(groups));
			user.setCurrentRole(uads.getCurrentUserRole(user.getUid()));

			if ((user.getCurrentRole() == null) || (user.getCurrentRole().isEmpty() == true)) {
				if (user.getRoles().size() > 0) {
					user.setCurrentRole(user.getRoles().get(0));
					uads.setCurrentUserRole(user.getUid(), user.getCurrentRole());
				}
			} else {
				if (user.getRoles().size() > 0) {
					if (user.getRoles().contains(user.getCurrentRole()) == false) {
						user.setCurrentRole(user.getRoles().get(0));
						uads.setCurrentUserRole(user.getUid(), user.getCurrentRole());
					}
				}

			}

			if (user.getCommonName() == null || user.getCommonName().isEmpty()) {
				user.setCommonName(userName);
			}

			for (String roleName : user.getRoles()) {
				RoleMetaData rmd = new RoleMetaData(roleName);
				user.getRolesMetaData().add(rmd);
				try {

					I18nCollection i18nCollection = I18nCollection.read(locale, principal, "REGRole", roleName);
					rmd.i18nName = i18nCollection.i18nLabel;
				} catch (Exception e) {
					rmd.i18nName = roleName;
				}
				rmd.page = rolePageMap.get(roleName);
			}
		} catch (Exception e) {
			logger.exception(this, methodName, e);
			String msgValue[] = new String[1];
			msgValue[0] = userName;
			throw new InternalServerErrorException(RestUtils.createRestMessage(locale, null, "CFMUI0023E", "ProfileManagement", "CFMUI0023E", (Object[]) msgValue));

		} finally {
			logger.traceExit(this, methodName);
		}

		addUserToCache(user);

		return user;

	}

	private User getUserFromCache(String userName) throws InternalServerErrorException {

		String methodName = "getUserFromCache";

		User user = null;

		try {

			logger.traceEntry(this, methodName);

			user = userCache.get(userName);

			if (user != null) {

				if (user.getCacheTimestamp() < System.currentTimeMillis()) {
					userCache.remove(userName);
					user = null;
					if (logger.isTraceEnabled())
						logger.trace(this, methodName, "Removing user " + userName + " from the user cache");
				} else {
					if (logger.isTraceEnabled())
						logger.trace(this, methodName, "Getting user " + userName + " from the user cache");
				}

			}
			return user;
		} finally {
			logger.traceExit(this, methodName);
		}
	}

	private void addUserToCache(User user) {

		String methodName = "addUserToCache";

		try {

			logger.traceEntry(this, methodName);

			user.setCacheTimestamp(System.currentTimeMillis() + cacheTimeout);
			userCache.put(user.getUid(), user);
			if (logger.isTraceEnabled())
				logger.trace(this, methodName, "Adding user " + user.getUid() + " to the user cache");

		} finally {
			logger.traceExit(this, methodName);
		}

	}

	private List<String> getUserGroups(String uid) throws Exception {

		String methodName = "getUserGroups";
		List<String> groups = new ArrayList<String>();

		try {
			logger.traceEntry(this, methodName);

			List<String> groupNames = ur.getGroupsForUser(uid);

			Iterator<?> it = groupNames.iterator();

			while (it.hasNext()) {
				String groupName = (String) it.next();
				groups.add(ur.getGroupDisplayName(groupName));
			}

			return groups;

		} finally {
			logger.traceExit(this, methodName);
		}
	}

	private List<String> getUserRoles(List<String> groups) {
		String methodName = "getUserRoles";
		ArrayList<String> roles = new ArrayList<String>();
		try {
			logger.traceEntry(this, methodName);
			for (String roleName : roleGroupsMap.keySet()) {
				ArrayList<String> roleGroups = roleGroupsMap.get(roleName);
				for (int i = 0; i < roleGroups.size(); i++) {
					if (groups.contains(roleGroups.get(i))) {
						roles.add(roleName);
					}
				}
			}
			return roles;
		} finally {
			logger.traceExit(this, methodName);
		}
	}

	private List<String> getUserTeams(List<String> groups) {
		String methodName = "getUserTeams";
		ArrayList<String> teams = new ArrayList<String>();
		try {
			logger.traceEntry(this, methodName);

			for (int i = 0; i < groups.size(); i++) {
				String group = groups.get(i);
				if (teamGroups.contains(group)) {
					teams.add(group);
				}
			}
			return teams;
		} finally {
			logger.traceExit(this, methodName);
		}
	}

	/**
	 * Updates information about a user.
	 * 
	 * @param locale
	 *            The locale that the client has requested for content
	 *            negotiation.
	 * @param principal
	 *            The authenticated principal of the client requesting the
	 *            operation.
	 * @param obj
	 *            The object containing the updated user information.
	 * @return The updated user.
	 * @throws InternalServerErrorException
	 *             If an unexpected situation is encountered.
	 * @throws BadRequestException
	 *             If the requested current role is not one of the user's
	 *             roles.
	 */
	@Override
	public User update(ULocale locale, Principal principal, IData obj) throws InternalServerErrorException, BadRequestException {

		final String methodName = "update";
		try {
			logger.traceEntry(this, methodName);

			User user = (User) obj;
			if (logger.isTraceEnabled())
				logger.trace(this, methodName, "Updating user " + user.getUid() + " user= " + user);

			User currentUser = userCache.get(user.getUid());
			if (currentUser == null) {
				user = createUser(locale, principal, user.getUid());
				if (user == null)
					throw new BadRequestException();
				currentUser = user;
			}

			if ((user.getCurrentRole() == null) || (currentUser.getRoles() == null) || (currentUser.getRoles().contains(user.getCurrentRole()) == false)) {
				throw new BadRequestException();
			} else {
				uads.setCurrentUserRole(user.getUid(), user.getCurrentRole());
			}

			if (regReadWrite == false) {
				currentUser.setCurrentRole(user.getCurrentRole());
				user = currentUser;
			}

			if ((regReadWrite == true) && (user.equals(currentUser) == false)) {

				user.setGroups(currentUser.getGroups());
				user.setRoles(currentUser.getRoles());
				user.setTeams(currentUser.getTeams());
				user.setRolesMetaData(currentUser.getRolesMetaData());
				if (user.password != null) {
					ur.checkPassword(user.uid, user.password);
				}

				String uniqueName = ur.getUniqueUserId(user.getUid()).split("/")[1];
				this.uniqueName = uniqueName;

				updateUser = user;

				com.ibm.ws.security.core.ContextManager csm = ContextManagerFactory.getInstance();
				Subject subject = csm.getServerSubject();

				WSSubject.doAs(subject, new PrivilegedExceptionAction<Object>() {
					public Object run() throws InternalServerErrorException {
						try {
							User user = updateUser;
							Service service = new LocalServiceProvider();

							DataObject root = SDOHelper.createRootDataObject();
							DataObject entity = SDOHelper.createEntityDataObject(root, null, "PersonAccount");

							entity.createDataObject("identifier").set("uniqueName", SecurityDataService.this.uniqueName);

							if ((user.getCommonName() != null) && (user.getCommonName().isEmpty() == false)) {
								entity.set("cn", user.getCommonName());
							}
							if ((user.getFirstName() != null) && (user.getFirstName().isEmpty() == false)) {
								List<String> givenNameList = new java.util.ArrayList<String>();
								givenNameList.add(user.getFirstName());
								entity.set("givenName", givenNameList);
							}

							if ((user.getLastName() != null) && (user.getLastName().isEmpty() == false)) {
								entity.set("sn", user.getLastName());
							}

							if ((user.getPreferredLanguage() != null) && (user.getPreferredLanguage().isEmpty() == false)) {
								entity.set("preferredLanguage", user.getPreferredLanguage());
							}
							if ((user.getEmail() != null) && (user.getEmail().isEmpty() == false)) {
								entity.set("mail", user.getEmail());
							}

							if ((user.getMobile() != null) && (user.getMobile().isEmpty() == false)) {
								List<String> mobileList = new java.util.ArrayList<String>();
								mobileList.add(user.getMobile());
								entity.set("mobile", mobileList);
							}
							if (user.newPassword != null) {
								entity.set("password", user.newPassword.getBytes());
							}

							root = service.update(root);
						} catch (Exception e) {
							logger.exception(this, methodName, e);
							throw new InternalServerErrorException(e);
						}
						return null;
					}
				});

			}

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
