package com.ibm.cfm.rest;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import javax.transaction.Status;
import javax.transaction.UserTransaction;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.codehaus.jackson.map.ObjectMapper;

import com.ibm.cfm.logger.CommonLogger;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.user.User;
import com.ibm.cfm.user.UserDataService;

/**
 * Base of the JAX-RS resources: JSON mapping, error responses, transaction rollback and the
 * administrator check.
 */
public class RestResource {

	private static final ISSLogger logger = CommonLogger.singleton();

	/** The role that the role groups give to administrators. */
	private static final String ADMINISTRATOR_ROLE = "Administrator";

	/** Each resource has its own mapper, since some resources change its serialization config. */
	protected ObjectMapper jsonMapper = new ObjectMapper();

	protected CacheControl noCache = new CacheControl();

	public RestResource() {
		super();
		noCache.setNoCache(true);
	}

	/**
	 * Logs the exception and builds the error response with the given status. The JSON body is a
	 * list of {"messageId","i18nMessageText"}: the messages the exception carries, or else one
	 * holding the exception's text.
	 */
	protected Response handleException(ISSLogger logger, String methodName, Exception exception, int status) {
		logger.exception(this, methodName, exception);
		List<RestMessage> messages = new ArrayList<RestMessage>();
		if (exception instanceof RestException)
			messages.addAll(((RestException) exception).getMessages());
		if (messages.isEmpty()) {
			String text = exception.getMessage() != null ? exception.getMessage() : exception.getClass().getSimpleName();
			messages.add(new RestMessage(null, text));
		}
		String body;
		try {
			body = jsonMapper.writeValueAsString(messages);
		} catch (Exception e) {
			body = "[]";
		}
		return Response.status(status).type(MediaType.APPLICATION_JSON).entity(body).build();
	}

	/**
	 * Rolls back the transaction when it is active or marked for rollback; accepts null and never
	 * throws, so the original failure stays the one reported.
	 */
	protected void rollback(UserTransaction ut) {
		final String methodName = "rollback";
		try {
			logger.traceEntry(this, methodName);
			if (ut != null) {
				int status = ut.getStatus();
				if (status == Status.STATUS_ACTIVE || status == Status.STATUS_MARKED_ROLLBACK)
					ut.rollback();
			}
		} catch (Exception e) {
			logger.exception(this, methodName, e);
		} finally {
			logger.traceExit(this, methodName);
		}
	}

	/**
	 * True when the caller's roles, as the role groups give them, include Administrator.
	 */
	protected boolean isAdminUser(SecurityContext sc) {
		final String methodName = "isAdminUser";
		try {
			logger.traceEntry(this, methodName);
			Principal principal = (sc == null) ? null : sc.getUserPrincipal();
			if (principal == null)
				return false;
			User user = UserDataService.singleton().get(principal);
			boolean result = user != null && user.getRoles() != null && user.getRoles().contains(ADMINISTRATOR_ROLE);
			if (logger.isTraceEnabled())
				logger.trace(this, methodName, "user=" + principal.getName() + ", result=" + result);
			return result;
		} catch (Exception e) {
			logger.exception(this, methodName, e);
			return false;
		} finally {
			logger.traceExit(this, methodName);
		}
	}
}
