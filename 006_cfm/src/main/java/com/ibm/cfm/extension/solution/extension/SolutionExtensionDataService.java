/*
 * Serves solution extension records to the REST layer as IData. Each read fetches rows through
 * SolutionExtensionJdbcUtils, localizes label and description through I18nCollection, and returns
 * the same objects. A single shared instance is created lazily by singleton(), and its constructor
 * binds the JDBC helper once. SQL and I/O failures are logged and rethrown as
 * InternalServerErrorException. Each public method brackets its work with trace entry and exit
 * calls in a finally block. The query variant picks one lookup from the fields set on a
 * SolutionExtension query object, in a fixed priority order.
 */
package com.ibm.cfm.extension.solution.extension;

import com.ibm.cfm.extension.Extension;
import com.ibm.cfm.i18n.I18nCollection;
import com.ibm.cfm.logger.ExtensionLogger;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.rest.BadRequestException;
import com.ibm.cfm.rest.DataServiceImpl;
import com.ibm.cfm.rest.ForbiddenException;
import com.ibm.cfm.rest.IData;
import com.ibm.cfm.rest.InternalServerErrorException;
import com.ibm.cfm.rest.NotFoundException;
import com.ibm.cfm.rest.ServiceConfiguration;
import com.ibm.icu.util.ULocale;

import java.io.IOException;
import java.security.Principal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Solution extension DataService
 */
public class SolutionExtensionDataService extends DataServiceImpl {
	
	//+------------------+
	//| Public Constants |
	//+------------------+
	/**
	 * Copyright
	 */
	public static final String COPYRIGHT = "\n\n"+
			"Licensed Materials - Property of IBM\n\n"+
			"5725-P56\n\n"+
			"(C) Copyright IBM Corp. 2015  All Rights Reserved\n\n"+
			"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
	//+-----------------+
	//| Private Members |
	//+-----------------+
	private static final ISSLogger logger = ExtensionLogger.singleton();
	/**
	 * Class token for trace calls in the static singleton method, where no instance exists to pass
	 * to the logger.
	 */
	private static final Class<SolutionExtensionDataService> thisClass = SolutionExtensionDataService.class;	
	/**
	 * volatile so that the double-checked locking in singleton() hands other threads a fully
	 * constructed instance.
	 */
	private static volatile SolutionExtensionDataService singleton;	
	private SolutionExtensionJdbcUtils jdbc = null;

	//+--------------+
	//| Constructors |
	//+--------------+
	private SolutionExtensionDataService() {
		// The helper is fetched once here and then reused by every get call on this instance.
		jdbc = SolutionExtensionJdbcUtils.instance();
	}
		
	//+-----------------------+
	//| Public Static Methods |
	//+-----------------------+
	/**
	 * Singleton
	 * 
	 * @return SolutionExtensionDataService
	 */
	public static SolutionExtensionDataService singleton() {
		final String methodName = "singleton";
		try{
			logger.traceEntry(thisClass, methodName);
			// The outer check avoids locking once the instance exists. The inner check, inside the
			// lock, stops two threads that both saw null from each creating an instance.
			if (singleton == null) {
				synchronized(SolutionExtensionDataService.class){
					if (singleton == null){
						singleton = new SolutionExtensionDataService();
					}
				}
			}
			return singleton;
		} finally {
			logger.traceExit(thisClass, methodName);
		}
	}
	
	//+-----------------+
	//| Private Methods |
	//+-----------------+
	/**
	 * Read I18n resources.
	 * 
	 * @param locale
	 * @param principal
	 * @param ext
	 * @param config
	 * @return
	 * @throws BadRequestException
	 * @throws ForbiddenException
	 * @throws InternalServerErrorException
	 * @throws IOException
	 */
	private Extension readI18nResources(ULocale locale,Principal principal, Extension ext, ServiceConfiguration config) throws BadRequestException, ForbiddenException, InternalServerErrorException, IOException{
		// A null extension is reported as a bad request rather than failing later on a null
		// dereference.
		if( ext == null)
			throw new BadRequestException();
		
		// The get_label value is passed to I18nCollection.read, and the localized result
		// overwrites the label. When get_label is null, the label already set is left as it is;
		// the description follows the same rule.
		if(ext.get_label() != null)
			ext.setLabel(I18nCollection.read(locale, principal, ext.get_label(), config));
		
		if(ext.get_description() != null)
			ext.setDescription(I18nCollection.read(locale, principal, ext.get_description(), config));
		
		// The object is modified in place and returned, so callers can ignore the return value, as
		// the get methods do.
		return ext;
	}
	
	//+-----------------+
	//| Public Methods  |
	//+-----------------+

	/**
	 * Returns all solution extension records.
	 */
	@Override
	public List<IData> get(ULocale locale, Principal principal, ServiceConfiguration config) throws BadRequestException, ForbiddenException, InternalServerErrorException {
		final String methodName = "get";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try{
			logger.traceEntry(this, methodName);
			
			if(isTraceEnabled){
				logger.trace(this, methodName, "locale="+locale);
				logger.trace(this, methodName, "principal="+principal);
				logger.trace(this, methodName, "config="+config);	
			}				
			// Each row is localized for the caller's locale before it is added to the result, and
			// an empty row list yields an empty result.
			List<SolutionExtension> solutionExtensions = jdbc.getAll();
			List<IData> result = new ArrayList<IData>();
			for(SolutionExtension solutionExtension : solutionExtensions){
				readI18nResources(locale, principal, solutionExtension, config);		
				result.add(solutionExtension);
			}
			if(isTraceEnabled)
				logger.trace(this, methodName, "result="+result);
			return result;
		}catch(SQLException | IOException e){
			logger.exception(this, methodName, e);
			throw new InternalServerErrorException(e);
		} finally {
			logger.traceExit(this, methodName);
		}
	}
	
	/**
	 * Get the solution extension record by id.
	 */
	@Override
	public IData get(ULocale locale, Principal principal, int id, ServiceConfiguration config) throws BadRequestException, ForbiddenException, InternalServerErrorException, NotFoundException {
		final String methodName = "get";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try{
			logger.traceEntry(this, methodName);
			
			if(isTraceEnabled){
				logger.trace(this, methodName, "locale="+locale);
				logger.trace(this, methodName, "principal="+principal);
				logger.trace(this, methodName, "id="+id);
				logger.trace(this, methodName, "config="+config);	
			}	
			
			// A missing id raises NotFoundException. That exception is not among those caught
			// below, so it reaches the caller unchanged.
			SolutionExtension solutionExtension = jdbc.getById(id);
			
			if (solutionExtension == null)
				throw new NotFoundException();
			
			readI18nResources(locale, principal, solutionExtension, config);						
			
			IData result = solutionExtension;
			if(isTraceEnabled)
				logger.trace(this, methodName, "result="+result);
			return result;
		}catch(SQLException | IOException e){
			logger.exception(this, methodName, e);
			throw new InternalServerErrorException(e);
		} catch (ClassCastException e){
			logger.exception(this, methodName, e);
			throw new BadRequestException(e);
		} finally {
			logger.traceExit(this, methodName);
		}
	}
	
	/**
	 * Returns the solution extension records matching the query, selected by
	 * extension id, type id, solution type and associated id, or solution type.
	 */
	@Override
	public List<IData> get(ULocale locale, Principal principal, IData query, ServiceConfiguration config) throws BadRequestException, ForbiddenException, InternalServerErrorException {
		final String methodName = "get";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try{
			logger.traceEntry(this, methodName);
			
			if(isTraceEnabled){
				logger.trace(this, methodName, "locale="+locale);
				logger.trace(this, methodName, "principal="+principal);
				logger.trace(this, methodName, "config="+config);	
			}
			List<SolutionExtension> extensions = null;
			// The query must be a non-null SolutionExtension, because it is cast to that type for
			// each check below.
			if(query == null)
				throw new BadRequestException();
			
			// The first matching branch wins: extension id, then type id, then associated id
			// together with solution type, then solution type alone. Example: a query with
			// extensionId 5 and a solution type looks up by extension id only. A query with only
			// an associatedId matches no branch and ends in BadRequestException.
			if(((SolutionExtension) query).getExtensionId() != null){
				logger.trace(this, methodName, "get by Extension Id");
				extensions = jdbc.getByExtensionId(((SolutionExtension) query).getExtensionId());				
			}else if(((SolutionExtension) query).getTypeId() != null){
				logger.trace(this, methodName, "get by type Id");
				extensions = jdbc.getByExtensionType(((SolutionExtension) query).getTypeId());
			} else if(((SolutionExtension) query).getAssociatedId() !=null && ((SolutionExtension) query).getSolutionType()!=null){
				logger.trace(this, methodName, "get by Associated Id");
				extensions = jdbc.getBySolutionTypeAssociatedId(((SolutionExtension) query).getSolutionType(),((SolutionExtension) query).getAssociatedId());
			} else if(((SolutionExtension) query).getSolutionType()!=null){
				logger.trace(this, methodName, "get by Solution Type");
				extensions = jdbc.getBySolutionType(((SolutionExtension) query).getSolutionType());
			}
			// No usable query criteria
			if(extensions == null)
				throw new BadRequestException();
			List<IData> result = new ArrayList<IData>();
			for(SolutionExtension extension : extensions){
				// Each matched record gets the same localization as in the other get methods
				// before it is returned.
				readI18nResources(locale, principal, extension, config);
				result.add(extension);
			}
			if(isTraceEnabled)
				logger.trace(this, methodName, "result="+result);
			return result;
			
		}catch(SQLException | IOException e){
			logger.exception(this, methodName, e);
			throw new InternalServerErrorException(e);
		} finally {
			logger.traceExit(this, methodName);
		}
	}

}
