/*
 * Persists images in one database table and serves them back through the REST data-service
 * contract. create validates an Image and inserts all four columns; both get overloads delegate to
 * list, which returns rows without bytes in URI order, either all of them or those of one type.
 * getImageFile fetches a single row with bytes by URI and applies the type check after the read.
 * Each call opens its own connection and closes it with the statement and result set in
 * try-with-resources, so the shared singleton holds no per-call state.
 */
package com.ibm.cfm.image;

import com.ibm.cfm.jdbc.utils.JdbcUtils;
import com.ibm.cfm.logger.FileLogger;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.rest.BadRequestException;
import com.ibm.cfm.rest.DataServiceImpl;
import com.ibm.cfm.rest.ForbiddenException;
import com.ibm.cfm.rest.IData;
import com.ibm.cfm.rest.InternalServerErrorException;
import com.ibm.cfm.rest.NotFoundException;
import com.ibm.icu.util.ULocale;

import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores the uploaded images in cfconfig.image, one row per URI, and reads them back: listings
 * without the bytes, one image with its bytes by URI.
 */
public class ImageDataService extends DataServiceImpl {

	private static final ISSLogger logger = FileLogger.singleton();
	private static final Class<ImageDataService> thisClass = ImageDataService.class;

	/** The query type that matches an image of any type. */
	private static final String ALL_TYPES = "all";

	private static final String SQL_INSERT = "insert into cfconfig.image (uri, name, type, image) values (?, ?, ?, ?)";
	private static final String SQL_GET_ALL = "select uri, name, type from cfconfig.image order by uri";
	private static final String SQL_GET_TYPE = "select uri, name, type from cfconfig.image where type=? order by uri";
	private static final String SQL_GET_FILE = "select uri, name, type, image from cfconfig.image where uri=?";

	/**
	 * volatile makes the instance written inside the synchronized block visible, fully built, to
	 * threads that read it outside the lock in the first null check.
	 */
	private static volatile ImageDataService singleton = null;

	private ImageDataService() {
		super();
	}

	public static ImageDataService singleton() {
		final String fn = "singleton";
		try {
			logger.traceEntry(thisClass, fn);
			//lazy init with double-checked locking
			if (singleton == null) {
				synchronized (ImageDataService.class) {
					if (singleton == null) {
						singleton = new ImageDataService();
					}
				}
			}
			return singleton;
		} finally {
			logger.traceExit(thisClass, fn);
		}
	}

	/**
	 * Gets a connection from the data source for one call; each caller closes it through
	 * try-with-resources.
	 */
	private Connection getConnection() throws SQLException {
		return JdbcUtils.singleton().getIOCDBDataSource().getConnection();
	}

	/**
	 * Stores the image under its URI. An image without name, type, URI or bytes, or one whose URI is
	 * already stored, is a bad request.
	 */
	@Override
	public IData create(ULocale locale, Principal principal, IData obj) throws BadRequestException, ForbiddenException, InternalServerErrorException {
		final String fn = "create";
		try {
			logger.traceEntry(this, fn);
			if (logger.isTraceEnabled()) logger.trace(this, fn, "obj=" + obj);
			Image image = (Image) obj;
			// Checking here turns a missing value into BadRequestException before a connection is
			// opened.
			if (image == null || image.name == null || image.type == null || image.uri == null || image.image == null) {
				throw new BadRequestException();
			}
			try (Connection conn = getConnection(); PreparedStatement stmt = conn.prepareStatement(SQL_INSERT)) {
				stmt.setString(1, image.uri);
				stmt.setString(2, image.name);
				stmt.setString(3, image.type);
				stmt.setBytes(4, image.image);
				stmt.executeUpdate();
			}
			return image;
		} catch (ClassCastException e) {
			logger.exception(this, fn, e);
			throw new BadRequestException(e);
		} catch (SQLException e) {
			logger.exception(this, fn, e);
			// 23xxx: integrity constraint violation, here the URI's primary key
			if (e.getSQLState() != null && e.getSQLState().startsWith("23")) {
				// This cast cannot fail, because a SQLException is only thrown after the earlier
				// cast succeeded; for example SQL state 23505 lands here, while 08001 falls
				// through to the server error.
				throw new BadRequestException("The image " + ((Image) obj).uri + " already exists");
			}
			throw new InternalServerErrorException(e);
		} finally {
			logger.traceExit(this, fn);
		}
	}

	@Override
	public List<IData> get(ULocale locale, Principal principal) throws BadRequestException, ForbiddenException, InternalServerErrorException {
		// Without a query, every image is listed, whatever its type.
		return list(null);
	}

	/** The images of the query's type. */
	@Override
	public List<IData> get(ULocale locale, Principal principal, IData query) throws BadRequestException, ForbiddenException, InternalServerErrorException {
		// instanceof also rejects null, so a missing query is a bad request; a query Image whose
		// type is null lists all images, since list treats null as no filter.
		if (!(query instanceof Image)) {
			throw new BadRequestException();
		}
		return list(((Image) query).type);
	}

	private List<IData> list(String type) throws InternalServerErrorException {
		final String fn = "list";
		try {
			logger.traceEntry(this, fn);
			List<IData> result = new ArrayList<IData>();
			// The statement is chosen by type: null picks the unfiltered query, which has no
			// parameter, so setString runs only for the filtered one.
			try (Connection conn = getConnection(); PreparedStatement stmt = conn.prepareStatement(type == null ? SQL_GET_ALL : SQL_GET_TYPE)) {
				if (type != null) stmt.setString(1, type);
				try (ResultSet rs = stmt.executeQuery()) {
					while (rs.next()) {
						// Bytes are passed as null because neither list query selects the image
						// column.
						result.add(new Image(rs.getString("name"), rs.getString("type"), rs.getString("uri"), null));
					}
				}
			}
			if (logger.isTraceEnabled()) logger.trace(this, fn, "result=" + result);
			return result;
		} catch (SQLException e) {
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		} finally {
			logger.traceExit(this, fn);
		}
	}

	/**
	 * The image, with its bytes, stored under the query's URI; the query's type must match unless it
	 * is "all".
	 */
	public Image getImageFile(Image query) throws NotFoundException, InternalServerErrorException {
		final String fn = "getImageFile";
		try {
			logger.traceEntry(this, fn);
			if (logger.isTraceEnabled()) logger.trace(this, fn, "query=" + query);
			Image image = null;
			try (Connection conn = getConnection(); PreparedStatement stmt = conn.prepareStatement(SQL_GET_FILE)) {
				stmt.setString(1, query.uri);
				try (ResultSet rs = stmt.executeQuery()) {
					if (rs.next()) {
						image = new Image(rs.getString("name"), rs.getString("type"), rs.getString("uri"), rs.getBytes("image"));
					}
				}
			}
			// The type check runs after the read, so a stored image of another type reports
			// NotFound just like a missing URI. Example: a row of type icon fetched with query
			// type mapicon is not found; with type all or icon, it is returned.
			if (image == null || !(ALL_TYPES.equals(query.type) || image.type.equals(query.type))) {
				throw new NotFoundException(query.uri);
			}
			return image;
		} catch (SQLException e) {
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		} finally {
			logger.traceExit(this, fn);
		}
	}
}
