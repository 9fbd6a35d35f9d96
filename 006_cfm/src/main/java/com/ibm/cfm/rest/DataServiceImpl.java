/*
 * Lets a concrete service override only the operations it supports. A call to a short form becomes
 * a call to its configuration form with a new ServiceConfiguration, and lands in the subclass only
 * if that form is overridden. getFirst reuses the list get, so it works once get with a
 * configuration is overridden. Deletes have no configuration form and are overridden directly.
 */
package com.ibm.cfm.rest;

import java.security.Principal;
import java.util.List;

import com.ibm.icu.util.ULocale;

/**
 * Base of the data services. Each short form hands on to its ServiceConfiguration form with an
 * empty configuration, never the other way round, so a service overrides whichever form it
 * serves. The configuration forms and the deletes that a service does not override throw
 * InternalServerErrorException("not supported"); getFirst gives the first object of get.
 */
public class DataServiceImpl implements IDataService {

	/**
	 * Protected, so code outside this package gets instances only through a subclass.
	 */
	protected DataServiceImpl() {
		super();
	}

	/**
	 * If a subclass overrides this short form but not the configuration form, callers that pass a
	 * configuration still get "not supported".
	 */
	public List<IData> get(ULocale locale, Principal principal) throws BadRequestException, ForbiddenException, InternalServerErrorException {
		return get(locale, principal, new ServiceConfiguration());
	}

	public List<IData> get(ULocale locale, Principal principal, ServiceConfiguration config) throws BadRequestException, ForbiddenException, InternalServerErrorException {
		throw notSupported();
	}

	public List<IData> get(ULocale locale, Principal principal, IData query) throws BadRequestException, ForbiddenException, InternalServerErrorException {
		return get(locale, principal, query, new ServiceConfiguration());
	}

	public List<IData> get(ULocale locale, Principal principal, IData query, ServiceConfiguration config) throws BadRequestException, ForbiddenException, InternalServerErrorException {
		throw notSupported();
	}

	public IData get(ULocale locale, Principal principal, int id) throws BadRequestException, ForbiddenException, InternalServerErrorException, NotFoundException {
		return get(locale, principal, id, new ServiceConfiguration());
	}

	public IData get(ULocale locale, Principal principal, int id, ServiceConfiguration config) throws BadRequestException, ForbiddenException, InternalServerErrorException, NotFoundException {
		throw notSupported();
	}

	public IData get(ULocale locale, Principal principal, String name) throws BadRequestException, ForbiddenException, InternalServerErrorException, NotFoundException {
		return get(locale, principal, name, new ServiceConfiguration());
	}

	public IData get(ULocale locale, Principal principal, String name, ServiceConfiguration config) throws BadRequestException, ForbiddenException, InternalServerErrorException, NotFoundException {
		throw notSupported();
	}

	/**
	 * Goes through the configuration form below, so overriding that form alone covers both
	 * getFirst calls.
	 */
	public IData getFirst(ULocale locale, Principal principal) throws BadRequestException, ForbiddenException, InternalServerErrorException {
		return getFirst(locale, principal, new ServiceConfiguration());
	}

	/**
	 * Calls the overridable list get, so its exceptions pass through unchanged; a null or empty
	 * list gives null, and a list of three objects gives the first of them.
	 */
	public IData getFirst(ULocale locale, Principal principal, ServiceConfiguration config) throws BadRequestException, ForbiddenException, InternalServerErrorException {
		List<IData> list = get(locale, principal, config);
		return (list == null || list.isEmpty()) ? null : list.get(0);
	}

	public IData create(ULocale locale, Principal principal, IData obj) throws BadRequestException, ForbiddenException, InternalServerErrorException {
		return create(locale, principal, obj, new ServiceConfiguration());
	}

	public IData create(ULocale locale, Principal principal, IData obj, ServiceConfiguration config) throws BadRequestException, ForbiddenException, InternalServerErrorException {
		throw notSupported();
	}

	public IData update(ULocale locale, Principal principal, IData obj) throws BadRequestException, ConflictException, ForbiddenException, InternalServerErrorException, NotFoundException {
		return update(locale, principal, obj, new ServiceConfiguration());
	}

	public IData update(ULocale locale, Principal principal, IData obj, ServiceConfiguration config) throws BadRequestException, ConflictException, ForbiddenException, InternalServerErrorException, NotFoundException {
		throw notSupported();
	}

	/**
	 * No configuration form exists for deletes, so a service that supports deleting must override
	 * this method and the name form itself.
	 */
	public void delete(ULocale locale, Principal principal, int id) throws ForbiddenException, InternalServerErrorException {
		throw notSupported();
	}

	public void delete(ULocale locale, Principal principal, String name) throws ForbiddenException, InternalServerErrorException {
		throw notSupported();
	}

	/**
	 * Builds a new exception on each call, so each one carries the stack trace of the call that
	 * threw it.
	 */
	private InternalServerErrorException notSupported() {
		return new InternalServerErrorException("not supported");
	}
}
