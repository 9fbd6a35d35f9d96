/*
 * Serves icon and map-icon images under /images. The two upload endpoints read the first multipart
 * part and take a name from its Content-Disposition filename. They build an Image with a type and
 * a uri under /ibm/cfm/file-service/images/<type>/, and store it through the ImageDataService
 * singleton. One GET lists stored images as JSON, either all of them or one type. The
 * /{type}/{filename} GET looks an image up by its full request path, which must equal the uri
 * stored at upload, and streams its bytes with a content type detected from those bytes.
 */
package com.ibm.cfm.file.rs;

import com.ibm.cfm.image.Image;
import com.ibm.cfm.image.ImageDataService;
import com.ibm.cfm.l10n.L10NUtils;
import com.ibm.cfm.logger.FileLogger;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.rest.BadRequestException;
import com.ibm.cfm.rest.IData;
import com.ibm.cfm.rest.NotFoundException;
import com.ibm.cfm.rest.RestResource;
import com.ibm.icu.util.ULocale;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.io.IOUtils;
import org.apache.wink.common.model.multipart.BufferedInMultiPart;
import org.apache.wink.common.model.multipart.InPart;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@Path("/images")
public class ImageResource extends RestResource {
	public static final String COPYRIGHT =
			"\n\nLicensed Materials - Property of Example Corp\n\n" + // begin explicit no NLS
			"5725-P56\n\n" +
			"(C) Copyright Example Corp. 2015  All Rights Reserved\n\n" +
			"US Government Users Restricted Rights - Use, duplication or " +
			"disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; //$NON-NLS-1$

	private static final ISSLogger logger = FileLogger.singleton();
	/**
	 * Set once in the constructor; every endpoint reads and stores images through this data
	 * service.
	 */
	private ImageDataService ds = null;
	
	public ImageResource() {
		ds = ImageDataService.singleton();
	}

	@POST
	@Path("/icon")
	@Consumes("multipart/form-data")
	@Produces({ MediaType.TEXT_HTML, MediaType.APPLICATION_JSON })
	public Response uploadIconImage(@Context SecurityContext sc,
			@HeaderParam("Accept-Language") String acceptLanguage,
			@QueryParam("locale") String locale, BufferedInMultiPart bimp) {
		String methodName = "uploadIconImage"; //$NON-NLS-1$
		logger.traceEntry(this, methodName); 
		
		Response response = null;
		// The locale is built from the security context, the locale query parameter and
		// Accept-Language, and is passed to the data service with the caller's principal.
		ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);
		// Only the first multipart part is read and later parts are ignored. This line and the
		// header split run before the try, so their exceptions are not passed to handleException.
		InPart part = bimp.getParts().get(0);
		// For example, form-data; name="file"; filename="a.png" splits into three fields, and the
		// third, filename="a.png", carries the name.
		String[] contentDispositionHeader = part.getHeaders()
				.getFirst("Content-Disposition").split(";");
		try {			
			// getFileName runs inside the try, so a header with fewer than three fields ends in a
			// 500.
			String fileName = getFileName(contentDispositionHeader);
			
			byte[] bytes = IOUtils.toByteArray(part.getInputStream());
			String uri = "/ibm/cfm/file-service/images/icon/" + fileName;
			// The name is re-decoded, with its Latin-1 characters read back as UTF-8 bytes, so a
			// header decoded as Latin-1 that shows "Ã©" yields "é". The uri keeps the name exactly
			// as received.
			Image image = new Image(new String(fileName.getBytes("iso-8859-1"),"UTF-8"),"icon", uri,bytes);		
			// The Image returned by create, not the one built above, is serialized into the 200
			// body.
			image = (Image) ds.create(uLocale, sc.getUserPrincipal(), image);
			
			response = Response.status(200)
					.entity(jsonMapper.writeValueAsString(image)).build();
					
		} catch (BadRequestException bre) {
			// BadRequestException must be caught before Exception: it maps to 400 and everything
			// else maps to 500. The finally still logs the trace exit on these early returns.
			return handleException(logger, methodName, bre, 400);
		}catch (Exception e) {
			return handleException(logger, methodName, e, 500);
		}finally{
			logger.traceExit(this, methodName);
		}

		return response;
	}
	/**
	 * Takes the same steps as uploadIconImage, but with type "mapicon", so the stored uri is
	 * /ibm/cfm/file-service/images/mapicon/<name>.
	 */
	@POST
	@Path("/mapicon")
	@Consumes("multipart/form-data")
	@Produces({ MediaType.TEXT_HTML, MediaType.APPLICATION_JSON })
	public Response uploadMapIconImage(@Context SecurityContext sc,
			@HeaderParam("Accept-Language") String acceptLanguage,
			@QueryParam("locale") String locale, BufferedInMultiPart bimp) {
		String methodName = "uploadMapIconImage"; //$NON-NLS-1$
		logger.traceEntry(this, methodName); 
		
		Response response = null;
		ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);
		InPart part = bimp.getParts().get(0);
		String[] contentDispositionHeader = part.getHeaders()
				.getFirst("Content-Disposition").split(";");
		try {
			String fileName = getFileName(contentDispositionHeader);			
			byte[] bytes = IOUtils.toByteArray(part.getInputStream());
			String uri = "/ibm/cfm/file-service/images/mapicon/" + fileName;									
			Image image = new Image(new String(fileName.getBytes("iso-8859-1"),"UTF-8"),"mapicon", uri, bytes);
			image = (Image) ds.create(uLocale, sc.getUserPrincipal(), image);		
			
			response = Response.status(200)
					.entity(jsonMapper.writeValueAsString(image)).build();
			
		} catch (BadRequestException bre) {
			return handleException(logger, methodName, bre, 400);
		}catch (Exception e) {
			return handleException(logger, methodName, e, 500);
		}finally{
			logger.traceExit(this, methodName);
		}
		
		return response;
	}
	
	/**
	 * Lists images as a JSON array, filtered by the type query parameter when one is given.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response get(@Context SecurityContext sc,
			@HeaderParam("Accept-Language") String acceptLanguage,
			@QueryParam("locale") String locale,
			@QueryParam("type") String type) {
		String methodName = "get"; //$NON-NLS-1$
		boolean isTraceEnabled = logger.isTraceEnabled();

		Response response = null;
		try {
			logger.traceEntry(this, methodName);
			
			// Null fields are left out of the list JSON. The setting is made on the mapper's
			// config, so later writes through the same mapper omit them too.
			jsonMapper.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
			ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);
			List<IData> list=null;
			// With no type, every image visible to the principal is fetched. Otherwise an Image
			// with only its type set is passed as the filter.
			if (type==null){
				list = ds.get(uLocale,sc.getUserPrincipal());
			}else{				
				Image image= new Image();
				image.setType(type);
				list = ds.get(uLocale,sc.getUserPrincipal(),image);
			}			
			response = Response.status(200).entity(jsonMapper.writeValueAsString(list)).build();
			
			// The flag is read once at entry, so the result string is built only when tracing is
			// on.
			if (isTraceEnabled) {
				logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());
			}
		} catch (Exception e) {
			return handleException(logger, methodName, e, 500);
		}finally{
			logger.traceExit(this, methodName);
		}
		return response;
	}
	

	/**
	 * Writes the stored bytes straight to the servlet response. The content type is image/png,
	 * image/jpeg or image/gif for those formats, else application/octet-stream; browsers are told
	 * not to guess another.
	 */
	@GET
	@Path("/{type}/{filename}")
	
	public void getImage(@Context HttpServletResponse response,
			@Context HttpServletRequest request,
			@PathParam("type") String type,
			@PathParam("filename") String filename) throws Exception {
		String methodName = "getImage"; //$NON-NLS-1$
			
		Image query = new Image();
		try {
			logger.traceEntry(this, methodName);
			// The lookup uses the full request path, decoded (e.g. "a%20b.png" is "a b.png"), which
			// must equal the uri stored at upload. The type and filename path parameters are not used.
			query.setUri(request.getContextPath() + request.getServletPath() + request.getPathInfo());
			// The type is fixed to "all" here rather than taken from the path.
			query.setType("all");
			Image image = ds.getImageFile(query);
			ImageInputStream iis = null;
			try {
				iis = ImageIO.createImageInputStream(new ByteArrayInputStream(image.getImage()));
				Iterator iter = ImageIO.getImageReaders(iis);
				// The format comes from the image bytes, not the file name. Bytes of any other
				// format are still written, as application/octet-stream.
				response.setContentType("application/octet-stream"); //$NON-NLS-1$
				response.setHeader("X-Content-Type-Options", "nosniff"); //$NON-NLS-1$ //$NON-NLS-2$
				// Only the first reader that recognizes the bytes is used to name the format.
				if (iter.hasNext()) {
					// Get type
					ImageReader ir = (ImageReader) iter.next();
					ir.setInput(iis);
					String formatName = ir.getFormatName();
					if ("png".equalsIgnoreCase(formatName)) //$NON-NLS-1$
						response.setContentType("image/png"); //$NON-NLS-1$
					else if ("jpeg".equalsIgnoreCase(formatName)) //$NON-NLS-1$
						response.setContentType("image/jpeg"); //$NON-NLS-1$
					else if ("gif".equalsIgnoreCase(formatName)) //$NON-NLS-1$
						response.setContentType("image/gif"); //$NON-NLS-1$
				}				
			}
	
			finally {
				// Close errors are ignored so that a failed close does not stop the bytes below
				// from being written.
				if (null != iis) {
					try {
						iis.close();
					} catch (Throwable t) {
					}
				}
			}
	
			// The content type and nosniff header are already set, so they are in place before any
			// body bytes are written.
			OutputStream os = response.getOutputStream();
	
			os.write(image.getImage());
			os.flush();
		} catch (NotFoundException nfe) {
			// A missing image becomes a FileNotFoundException that carries the looked-up uri.
			// Other exceptions pass out unchanged, as the method declares throws Exception.
			throw new FileNotFoundException(
					query.getUri());

		}finally{
			logger.traceExit(this, methodName);
		}
	}

	/**
	 * The header must have at least three semicolon-separated fields. Tracing ' filename="a.png"':
	 * splitting on "=" gives ' filename' and '"a.png"', and removing the quotes returns a.png.
	 */
	private String getFileName(String[] contentDispositionHeader) {
		String fileName = null;
		
		// The third field of the header is expected to be filename="..."
		String header = contentDispositionHeader[2];
		String[] fileNameHeader = header.split("=");
		fileName = fileNameHeader[1].replaceAll("\"", "");
		
		return fileName;
		
	}
	
}
