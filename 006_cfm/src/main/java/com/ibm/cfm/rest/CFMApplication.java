/*
 * Tells the JAX-RS runtime what the application serves: resource classes, which the runtime
 * creates itself, and ready-made provider instances that it shares.
 */
package com.ibm.cfm.rest;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.codehaus.jackson.jaxrs.JsonMappingExceptionMapper;
import org.codehaus.jackson.jaxrs.JsonParseExceptionMapper;

/**
 * The one JAX-RS application of the web app: every REST resource of the parts, served by the RestServlet of WEB-INF/web.xml.
 */
public class CFMApplication extends Application
{
	/**
	 * A resource class not added here is not served by this application.
	 */
	@Override
	public Set<Class<?>> getClasses()
	{
		// A HashSet, so the order of the adds below does not matter and adding a class twice has
		// no effect.
		Set<Class<?>> classes = new HashSet<Class<?>>();
		// journal (009_rs)
		classes.add(com.ibm.cfm.journal.rs.JournalResource.class);

		// users (011_rs)
		classes.add(com.ibm.cfm.user.rs.UserResource.class);
		classes.add(com.ibm.cfm.user.rs.GroupResource.class);
		classes.add(com.ibm.cfm.user.rs.RoleResource.class);
		classes.add(com.ibm.cfm.user.rs.TeamResource.class);

		// theme (010_rs)
		classes.add(com.ibm.cfm.theme.rs.ColorSchemeResource.class);
		classes.add(com.ibm.cfm.theme.rs.PageResource.class);
		classes.add(com.ibm.cfm.theme.rs.LoginPageResource.class);

		// extensions (008_rs)
		classes.add(com.ibm.cfm.extension.rs.ExtensionResource.class);
		classes.add(com.ibm.cfm.extension.rs.ExtensionTypeResource.class);
		classes.add(com.ibm.cfm.extension.rs.SolutionExtensionResource.class);

		// file services (005_cfm)
		classes.add(com.ibm.cfm.file.rs.FileCfarResource.class);
		classes.add(com.ibm.cfm.file.rs.ImageResource.class);
		classes.add(com.ibm.cfm.file.rs.StyleResource.class);

		// export (007_rs)
		classes.add(com.ibm.cfm.export.rs.ExportResource.class);

		return classes;
	}

	/**
	 * JacksonJsonProvider reads and writes the JSON bodies, and the two mappers turn Jackson parse
	 * and mapping failures into responses instead of unhandled exceptions.
	 */
	@Override
	public Set<Object> getSingletons()
	{
		Set<Object> singletons = new HashSet<Object>();
		singletons.add(new JacksonJsonProvider());
		singletons.add(new JsonParseExceptionMapper());
		singletons.add(new JsonMappingExceptionMapper());
		return singletons;
	}
}
