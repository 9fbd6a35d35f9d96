package com.ibm.cfm.rest;

import java.security.Principal;
import java.util.List;

import com.ibm.icu.util.ULocale;

/**
 * The operations of a data service. Each read or write comes in a short form and in a form with a
 * ServiceConfiguration.
 */
public interface IDataService {

	/** Returns all objects. */
	public List<IData> get(ULocale locale, Principal principal) throws BadRequestException, ForbiddenException, InternalServerErrorException;

	public List<IData> get(ULocale locale, Principal principal, ServiceConfiguration config) throws BadRequestException, ForbiddenException, InternalServerErrorException;

	/** Returns the objects that match the query. */
	public List<IData> get(ULocale locale, Principal principal, IData query) throws BadRequestException, ForbiddenException, InternalServerErrorException;

	public List<IData> get(ULocale locale, Principal principal, IData query, ServiceConfiguration config) throws BadRequestException, ForbiddenException, InternalServerErrorException;

	/** Returns the object with the id. */
	public IData get(ULocale locale, Principal principal, int id) throws BadRequestException, ForbiddenException, InternalServerErrorException, NotFoundException;

	public IData get(ULocale locale, Principal principal, int id, ServiceConfiguration config) throws BadRequestException, ForbiddenException, InternalServerErrorException, NotFoundException;

	/** Returns the object with the name. */
	public IData get(ULocale locale, Principal principal, String name) throws BadRequestException, ForbiddenException, InternalServerErrorException, NotFoundException;

	public IData get(ULocale locale, Principal principal, String name, ServiceConfiguration config) throws BadRequestException, ForbiddenException, InternalServerErrorException, NotFoundException;

	/** Returns the first object, or null. */
	public IData getFirst(ULocale locale, Principal principal) throws BadRequestException, ForbiddenException, InternalServerErrorException;

	public IData getFirst(ULocale locale, Principal principal, ServiceConfiguration config) throws BadRequestException, ForbiddenException, InternalServerErrorException;

	/** Creates the object and returns it as stored. */
	public IData create(ULocale locale, Principal principal, IData obj) throws BadRequestException, ForbiddenException, InternalServerErrorException;

	public IData create(ULocale locale, Principal principal, IData obj, ServiceConfiguration config) throws BadRequestException, ForbiddenException, InternalServerErrorException;

	/** Updates the object and returns it as stored. */
	public IData update(ULocale locale, Principal principal, IData obj) throws BadRequestException, ConflictException, ForbiddenException, InternalServerErrorException, NotFoundException;

	public IData update(ULocale locale, Principal principal, IData obj, ServiceConfiguration config) throws BadRequestException, ConflictException, ForbiddenException, InternalServerErrorException, NotFoundException;

	/** Deletes the object with the id. */
	public void delete(ULocale locale, Principal principal, int id) throws ForbiddenException, InternalServerErrorException;

	/** Deletes the object with the name. */
	public void delete(ULocale locale, Principal principal, String name) throws ForbiddenException, InternalServerErrorException;
}
