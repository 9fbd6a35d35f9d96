/*
 * Exposes a REST resource at /file/cfar that lists, uploads and deletes content pack archives kept
 * in two configured places: a storage location holding each archive's extracted directory, and an
 * archive location holding the uploaded file itself. An upload runs through uploadDirectCfar,
 * getFileName and uploadCfar, which writes the archive, unzips it into a directory named after the
 * archive file and keeps it only if isValid accepts the result. The listing walks the storage
 * location with addFilesToArray and returns a flat JSON array whose entries point to their
 * children by id. Deletion removes the directory and the archive that share one name, and every
 * request reads both locations again from the sysprop service, with defaults.
 */
package com.ibm.cfm.file.rs;

import com.ibm.cf.common.util.CFXmlObject;
import com.ibm.cf.contentpack.ContentPack;
import com.ibm.cf.contentpack.iuc.BaseDeploy;
import com.ibm.cf.contentpack.iuc.IndustryUseCase;
import com.ibm.cfm.cfar.Cfar;
import com.ibm.cfm.l10n.L10NUtils;
import com.ibm.cfm.logger.FileLogger;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.rest.BadRequestException;
import com.ibm.cfm.rest.IData;
import com.ibm.cfm.rest.NotFoundException;
import com.ibm.cfm.rest.RestMessage;
import com.ibm.cfm.rest.RestResource;
import com.ibm.cfm.rest.RestUtils;
import com.ibm.cfm.sysprop.SyspropDataService;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.ULocale;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.FileOwnerAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.xml.bind.JAXBException;

import org.apache.commons.io.FileUtils;
import org.apache.wink.common.model.multipart.InMultiPart;
import org.apache.wink.common.model.multipart.InPart;

/**
 * Each request reads its paths anew, so the class keeps no per-request state beyond the shared
 * logger and the table of accepted extensions.
 */
@Path("/file")
public class FileCfarResource extends RestResource {

	/** Copyright notice */
	public static final String COPYRIGHT = "\n\n" +
		"Licensed Materials - Property of IBM\n\n" +
		"5725-P56\n\n" +
		"(C) Copyright IBM Corp. 2015  All Rights Reserved\n\n" +
		"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

	/**
	 * Shared logger singleton; every endpoint brackets its work with traceEntry and traceExit
	 * through it.
	 */
	private static final ISSLogger logger = FileLogger.singleton();


	/**
	 * Extensions accepted by uploadCfar, looked up after lowercasing, so pack.CFAR and pack.Zip
	 * both pass; only membership of the key is checked.
	 */
	private static HashMap<String,String> cfarFileTypes = new HashMap<String,String>() {
		private static final long serialVersionUID = 1L;

		{
        put("cfar","cfar");
        put("zip","zip");
    }};



	/**
	 * Deletes a content pack by name: the extracted directory under the storage location and the
	 * archive file of the same name under the archive location. The two match because unzip names
	 * the directory after the archive file. Returns 204 whenever the name passes the checks, even
	 * if neither exists. A missing, empty or '..'-containing name gives 400, and a name absent
	 * from an existing storage directory gives 404.
	 */
	@DELETE
	@Path("/cfar")
	@Produces(MediaType.APPLICATION_JSON)
	public Response delete(
					@Context SecurityContext sc, 
					@Context HttpServletRequest request,
					@HeaderParam("Accept-Language") String acceptLanguage,
					@QueryParam("locale") String locale, 
					@QueryParam("timeZone") String tzQueryParameter,
					@QueryParam("contentPack") String contentPack) {
		
		final String methodName = "delete";
		boolean isTraceEnabled = logger.isTraceEnabled();
		
		// Resolved before the checks because the error messages raised below are localized with
		// it.
		ULocale uLocale = L10NUtils.getLocale(sc.getUserPrincipal(), locale, acceptLanguage);

		if (isTraceEnabled) {	//Check first to avoid string parsing if trace is not enabled
			logger.trace(this, methodName, "sc=" +sc);
			logger.trace(this, methodName, "acceptLanguage= " + acceptLanguage);
			logger.trace(this, methodName, "locale=" + locale);
			logger.trace(this, methodName, "tzQueryParameter=" + tzQueryParameter);
			logger.trace(this, methodName, "contentPack=" + contentPack);

		}
		
		Response response = null;
		
		try {
			logger.traceEntry(this, methodName);	//Log the entry into the method

			// A missing query parameter arrives as null and is reported with the text undefined.
			if (contentPack == null) {	//The content pack parameter wasn't provided
				throw new BadRequestException(RestUtils.createRestMessage(uLocale, sc.getUserPrincipal(), "CFMUI0043E", "UploadCfarApp", "CFMUI0043E", new Object[] {"contentPack", "undefined"}));
			}

			// The name is appended to both locations below, so an empty name or one containing
			// '..', such as ../x, is refused.
			if ((contentPack.length() == 0) || (contentPack.contains(".."))) {
				throw new BadRequestException(RestUtils.createRestMessage(uLocale, sc.getUserPrincipal(), "CFMUI0043E", "UploadCfarApp", "CFMUI0043E", new Object[] {"contentPack", contentPack}));
			}

			String cfarSyspropFilePath = SyspropDataService.singleton().getAsString("CF.CFAR.StorageLocation", "/opt/IBM/icfm/2.0/cfar");
			String cfarSyspropArchivePath = SyspropDataService.singleton().getAsString("CF.CFAR.ArchiveLocation", "/archive");
			File baseDirectory = new File(cfarSyspropFilePath);

			// The not-found check runs only when the storage location is a directory; otherwise
			// the method goes straight to the deletes, and any storage subdirectory is then simply
			// not found.
			if ( baseDirectory != null && baseDirectory.isDirectory()) {
				File[] contentPacks = baseDirectory.listFiles();
				boolean found = false;
				for (File existingContentPack : contentPacks) {
					// Exact, case-sensitive match against the names directly under the storage
					// location.
					if (existingContentPack.getName().equals(contentPack)) {
						found = true;
						break;
					}
				}
				
				if (!found) {
					throw new NotFoundException(RestUtils.createRestMessage(uLocale, sc.getUserPrincipal(), "CFMUI0045E", "UploadCfarApp", "CFMUI0045E", new Object[] {contentPack}));
				}
			}

			File directory = new File(cfarSyspropFilePath + "/" + contentPack);
			if (directory != null && directory.isDirectory()) {
				// Removes the directory together with everything beneath it.
				FileUtils.deleteDirectory(directory);
			}
			
			File zipFile = new File(cfarSyspropArchivePath + "/" + contentPack);
			if (zipFile != null && zipFile.isFile()) {
				zipFile.delete();
			}

			// 204 No Content: success carries no body.
			response = Response.status(204).build();
			return response;

		} catch (BadRequestException e) {
			return handleException(logger, methodName, e, 400);	//400 = Bad Request
		} catch (NotFoundException e) {
			return handleException(logger, methodName, e, 404);	//404 = Not Found
		} catch (Exception e) {
			// Any other failure, such as an I/O error from deleteDirectory, becomes a 500.
			return handleException(logger, methodName, e, 500);	//500 = Internal server error
		} finally {
			logger.traceExit(this, methodName);	//Log the exit from the method
		}

	}

	/**
	 * Lists the content pack tree as a flat JSON array. The first element is a synthetic root with
	 * id "0", and addFilesToArray appends the other entries after it in pre-order. A node names
	 * its children only through {_reference: id} objects in its children array, so a client
	 * rebuilds the tree by matching ids.
	 */
	@GET
	@Path("/cfar")
	@Produces(MediaType.APPLICATION_JSON)
	public Response get(
					@Context SecurityContext sc, 
					@Context HttpServletRequest request,
					@HeaderParam("Accept-Language") String acceptLanguage,
					@QueryParam("locale") String locale, 
					@QueryParam("timeZone") String tzQueryParameterDepricated) {
		
		final String methodName = "get";
		boolean isTraceEnabled = logger.isTraceEnabled();
		Response response = null;
		
		try {
			logger.traceEntry(this, methodName);	//Log the entry into the method
			ULocale uLocale = L10NUtils.getLocale(sc.getUserPrincipal(), locale, acceptLanguage);

			if (isTraceEnabled) {	//Check first to avoid string parsing if trace is not enabled
				logger.trace(this, methodName, "sc=" +sc);
				logger.trace(this, methodName, "acceptLanguage= " + acceptLanguage);
				logger.trace(this, methodName, "locale=" + locale);
			}
			
			//Generate formatted date string
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", uLocale);
						
			String cfarSyspropFilePath = SyspropDataService.singleton().getAsString("CF.CFAR.StorageLocation", "/opt/IBM/icfm/2.0/cfar");
			JSONArray directoryContents = new JSONArray();
			// Create the root level folder/tree
			JSONObject root = new JSONObject();
			root.put("id", "0");
			root.put("root", true);
			root.put("name", "IBM Counter Fraud Content Packs");
			JSONArray emptyArray = new JSONArray();
			root.put("children", emptyArray);
			directoryContents.add(root);
						
			// An empty directoryName and a null content pack make every directory directly under
			// the storage location count as a content pack.
			addFilesToArray(cfarSyspropFilePath, "", root, directoryContents, dateFormatter, null,null);
			// The cache headers keep clients and proxies from reusing an older listing after
			// uploads or deletes.
			response = Response.status(200).header("Cache-Control", "no-cache, no-store, must-revalidate").header("Pragma", "no-cache").header("Expires", "0").entity(jsonMapper.writeValueAsString(directoryContents)).build();
			return response;
		} catch (Exception e) {
			return handleException(logger, methodName, e, 500);	//500 = Internal server error
		} finally {
			logger.traceExit(this, methodName);	//Log the exit from the method
		}

	}

	/**
	 * Adds an entry for each content pack, industry and use case directory below the given directory,
	 * recursing into everything that is not a use case.
	 *
	 * @param baseDirectory
	 * @param directoryName
	 * @param parent
	 * @param directoryContents
	 * @param dateFormatter
	 * @param contentPack
	 * @param contentPackName
	 */
	public void addFilesToArray(String baseDirectory, String directoryName, JSONObject parent, JSONArray directoryContents,
			SimpleDateFormat dateFormatter, ContentPack contentPack, String contentPackName) throws IOException, JAXBException {
		// Ids build up from directoryName. At the top it is empty, so a pack directory pack.cfar
		// gets id /pack.cfar, and its subdirectory banking gets /pack.cfar/banking.
		File directory = new File(baseDirectory + "/" + directoryName);
		File[] fList = directory.listFiles();
		
		// listFiles returns null when the path is not a readable directory; nothing is added in
		// that case.
		if (fList == null) {
			return;
		}
		
		// The parent must already carry an id and a children array; the root and each non-use-case
		// entry are given both before recursion reaches their contents.
		String parentId = (String) parent.get("id");
		for (File file : fList) {

			// Plain files are skipped; only directories become entries.
			if (file.isDirectory()) {
				ContentPack currentContentPack = contentPack;
				JSONObject jsonFile = new JSONObject();
				jsonFile.put("type", "industry");
				// A null contentPack means this level is the storage root, so each directory here
				// is a pack. Its name becomes contentPackName for everything below, and its
				// cfm_cp.xml is parsed. Without that file, currentContentPack stays null and the
				// directory is left out of the listing together with its subtree.
				if (currentContentPack == null) {
					contentPackName = file.getName();
					File xmlFile = new File(file.getAbsoluteFile() + "/" + "cfm_cp.xml");
					if (xmlFile != null && xmlFile.exists() && xmlFile.isFile()) {
						String xmlText = getFileAsString(xmlFile);
						currentContentPack = (ContentPack)CFXmlObject.unmarshal(xmlText, ContentPack.class);
					}
					jsonFile.put("type", "contentPack");
				}
				
				if (currentContentPack != null ) {
					String id = directoryName + "/" + file.getName();	
					List<ContentPack.IndustryUseCases.IndustryUseCase> useCaseList = currentContentPack.getIndustryUseCases().getIndustryUseCase();
					int order = 0;
					// order counts from 1 over the pack's use case list, so the third listed use
					// case gets order 3 even if earlier ones have no directory. At any depth below
					// the pack, a directory whose name matches a use case becomes type useCase,
					// and the use case guid is put in front of its id, e.g.
					// g1:/pack.cfar/banking/uc1.
					for (ContentPack.IndustryUseCases.IndustryUseCase useCase : useCaseList) {
						order++;						
						if (useCase.getName().equals(file.getName())) {  //means this is an IUC within a contentPack currently being processed
							id = useCase.getGuid() + ":" + id;
							jsonFile.put("type", "useCase");
							jsonFile.put("order", order);
							jsonFile.put("industry", useCase.getIndustry());
							//Get major version from full version
							String majorVersion = useCase.getVersion();
							if (majorVersion != null) {
								int dotPos = majorVersion.indexOf('.');
								if (dotPos > 0) {
									majorVersion = majorVersion.substring(0, dotPos);
								}
							}
							jsonFile.put("guid", useCase.getGuid());
							jsonFile.put("industry", useCase.getIndustry());
							jsonFile.put("majorVersion", majorVersion);
							jsonFile.put("deployStatus", "new");
							jsonFile.put("version", useCase.getVersion());
							if (useCase.getDir() != null) {
								jsonFile.put("dir",useCase.getDir());
							}

							// this will locate the cfm_industryuc.xml file under the META-INF under an IUC
							File metainf = new File(file.getAbsoluteFile() + "/META-INF");
							if (metainf != null && metainf.isDirectory()) {
								File[] xmlFiles = metainf.listFiles();
								if (xmlFiles != null) {
									for (File xmlFile:xmlFiles) {
										if (xmlFile != null && xmlFile.exists() && xmlFile.isFile() && xmlFile.getName().equals("cfm_industryuc.xml")) {
											String xmlText = getFileAsString(xmlFile);
											IndustryUseCase iuc = (IndustryUseCase)CFXmlObject.unmarshal(xmlText, IndustryUseCase.class);
											if (iuc != null) {
												// Collects the deployable items of every section
												// present in the parsed file; a section that is null
												// is skipped.
												List<BaseDeploy> allBaseDeployList = new ArrayList<BaseDeploy>();				
												List<? extends BaseDeploy> baseDeployList = null;
												if (iuc.getOrchestration() != null) {
													baseDeployList = iuc.getOrchestration().getIntegrationFlow();
													allBaseDeployList.addAll(baseDeployList);
													baseDeployList = iuc.getOrchestration().getAnalysisFlow();
													allBaseDeployList.addAll(baseDeployList);
												}
												if (iuc.getAnalytics() != null) {
													baseDeployList = iuc.getAnalytics().getAnalytic();
													allBaseDeployList.addAll(baseDeployList);
												}												
												if (iuc.getApplications() != null) {
													baseDeployList = iuc.getApplications().getApplication();
													allBaseDeployList.addAll(baseDeployList);
												}												
												if (iuc.getDataListeners() != null) {
													baseDeployList = iuc.getDataListeners().getDataListener();
													allBaseDeployList.addAll(baseDeployList);
												}												
												if (iuc.getDataScripts() != null) {
													baseDeployList = iuc.getDataScripts().getDataScript();
													allBaseDeployList.addAll(baseDeployList);
												}												
												if (iuc.getLogicalObjects() != null) {
													baseDeployList = iuc.getLogicalObjects().getLogicalObject();
													allBaseDeployList.addAll(baseDeployList);
												}												
												if (iuc.getBatchJobs() != null) {
													baseDeployList = iuc.getBatchJobs().getBatchJob();
													allBaseDeployList.addAll(baseDeployList);
												}									
												if (iuc.getPublishModules() != null) {
													baseDeployList = iuc.getPublishModules().getPublishModule();
													allBaseDeployList.addAll(baseDeployList);
												}												
												if (iuc.getReports() != null) {
													baseDeployList = iuc.getReports().getReport();
													allBaseDeployList.addAll(baseDeployList);
												}												
												if (iuc.getRuleApps() != null) {
													baseDeployList = iuc.getRuleApps().getRuleApp();
													allBaseDeployList.addAll(baseDeployList);
												}
												JSONArray autodeployJson = new JSONArray(); 
												StringBuffer autodeployListString = new StringBuffer("");
												
												// Only items flagged autodeploy are listed. Each one
												// gets deployStatus new and a displayName made of
												// its upper-cased type, a colon and its name.
												for (BaseDeploy baseDeploy:allBaseDeployList) {
													if (baseDeploy.getDeployable().isAutodeploy()) {
														JSONObject autodeployItemJson = new JSONObject();
														autodeployItemJson.put("id", baseDeploy.getId());
														autodeployItemJson.put("name", baseDeploy.getName());
														// autodeployItems
														autodeployItemJson.put("deployStatus", "new");
														String displayName = baseDeploy.getDeployable().getType().toString().toUpperCase() + ":" + baseDeploy.getName();
														autodeployItemJson.put("displayName", displayName);
														autodeployJson.add(autodeployItemJson);

														// Joins the display names with "; ", e.g. A:x; B:y,
														// with no leading separator.
														if (autodeployListString.length() != 0) {
															autodeployListString.append("; ");
														}
														autodeployListString.append(displayName);
													}
												}
												jsonFile.put("deployStatus", "new");
												jsonFile.put("autodeployItems",autodeployJson);
												jsonFile.put("autodeployList",autodeployListString.toString());
												
											}
										}
									}
								}
							}

							
							
							// Stops at the first use case whose name matches, so later use cases
							// with the same name are not considered.
							break;  // found use case
						}
					}
					
					jsonFile.put("id", id);
					jsonFile.put("contentPack", contentPackName);
					jsonFile.put("name", file.getName());
					jsonFile.put("parent", parentId);
					JSONArray emptyArray = new JSONArray();
					

					// The parent refers to this entry only by id; the full entry goes into the
					// flat array.
					JSONObject childReference = new JSONObject();
					childReference.put("_reference", id);
					((JSONArray) parent.get("children")).add(childReference);
					// For a directory, File.length returns an unspecified value rather than the
					// total size of its contents.
					jsonFile.put("size", file.length());
					java.nio.file.Path path = Paths.get(file.getAbsolutePath());
					// The file system's owner of the directory is reported as modifiedBy.
					FileOwnerAttributeView ownerAttributeView = Files.getFileAttributeView(path, FileOwnerAttributeView.class);
					UserPrincipal owner = ownerAttributeView.getOwner();

					jsonFile.put("modifiedBy", owner.getName());

					// modifiedOn is milliseconds since the epoch; modifiedOnLocalized is the same
					// instant in yyyy-MM-dd HH:mm:ss.
					jsonFile.put("modifiedOn", file.lastModified());
					jsonFile.put("modifiedOnLocalized", dateFormatter.format(new Date(file.lastModified())));
					
					// Use cases are leaves: they get no children array and are not recursed into.
					// Pack and industry entries are added before their children, which keeps the
					// array in pre-order. They also pass the parsed pack down, so deeper levels
					// don't read cfm_cp.xml again.
					if (jsonFile.get("type").equals("useCase")) {
						directoryContents.add(jsonFile);
					} else {
						jsonFile.put("children", emptyArray);
						directoryContents.add(jsonFile);

						addFilesToArray(baseDirectory, directoryName + "/" + file.getName(), jsonFile, directoryContents, dateFormatter, currentContentPack, contentPackName);
					}
				}
			}
		}

	}

	/**
	 * Accepts a multipart upload and reads the file name from the first part's Content-Disposition
	 * header. It then hands that part's stream to uploadCfar and returns uploadCfar's JSON list
	 * response. Malformed multipart input gives 400, while other exceptions go to formatException,
	 * which answers 200 with a text body.
	 */
	@POST
	@Path("/cfar")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces({ MediaType.TEXT_HTML, MediaType.APPLICATION_JSON })
	public Response uploadDirectCfar(@Context SecurityContext sc, @HeaderParam("Accept-Language") String acceptLanguage,
			@QueryParam("locale") String locale, InMultiPart imp) {

		final String methodName = "uploadDirectCfar";
		logger.traceEntry(this, methodName); // Log the entry into the method
		boolean isTraceEnabled = logger.isTraceEnabled();
		Response response = null;
		ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage); 

		if (isTraceEnabled) { // Check first to avoid string parsing if trace is not enabled
			logger.trace(this, methodName, "sc=" + sc);
			logger.trace(this, methodName, "acceptLanguage= " + acceptLanguage);
			logger.trace(this, methodName, "locale=" + locale);
			logger.trace(this, methodName, "imp=" + imp);
		}

		try {
    	if (imp == null) {
    		throw new BadRequestException(RestUtils.createRestMessage(uLocale, sc.getUserPrincipal(),
    				"CFMUI0044E", "UploadCfarApp", "CFMUI0044E", new Object[] {"InMultiPart", "undefined"}));
    	}
    	
    	// The result of hasNext is ignored; the call only turns an exception while reading the
    	// body into a 400.
    	try {
    		imp.hasNext();
    	} catch (Exception e) {
    		throw new BadRequestException(RestUtils.createRestMessage(uLocale, sc.getUserPrincipal(),
    				"CFMUI0044E", "UploadCfarApp", "CFMUI0044E", new Object[] {"InPart", "undefined"}));
    	}
    	
    	// Only the first part is used; any later parts are never read.
    	InPart part = imp.next();
    	
    	if (part.getHeaders().getFirst("Content-Disposition") == null) {
    		throw new BadRequestException(RestUtils.createRestMessage(uLocale, sc.getUserPrincipal(),
    				"CFMUI0044E", "UploadCfarApp", "CFMUI0044E", new Object[] {"Content-Disposition", "undefined"}));
    	}
    	
    	// The header is split on ';'. For example, form-data; name="file";
    	// filename="C:\dir\pack.cfar" gives three pieces, and getFileName uses the third.
    	String[] contentDispositionHeader = part.getHeaders().getFirst("Content-Disposition").split(";");
    	String fileName = null;
  		try {
  			// A header with too few pieces, or with no '=' in its third piece, makes getFileName
  			// throw; this is reported as a missing filename.
  			fileName = getFileName(contentDispositionHeader);
  			
  		} catch (Exception e) {
    		throw new BadRequestException(RestUtils.createRestMessage(uLocale, sc.getUserPrincipal(),
    				"CFMUI0044E", "UploadCfarApp", "CFMUI0044E", new Object[] {"filename", "undefined"}));
    	}
  		
  		// uploadCfar uses this value only to name the location in its entries, and it reads both
  		// locations again itself.
  		String cfarZipSyspropFilePath = SyspropDataService.singleton().getAsString("CF.CFAR.ArchiveLocation", "/archive");

  		response = uploadCfar(uLocale, sc.getUserPrincipal(), fileName, part.getInputStream(), cfarZipSyspropFilePath);
		} catch (BadRequestException e) {
			return handleException(logger, methodName, e, 400);	//400 = Bad Request
		} catch (Exception e) {
			return formatException(uLocale, sc.getUserPrincipal(), methodName, e, 500);	//500 = Internal server error
		} finally {
			logger.traceExit(this, methodName);	//Log the exit from the method
		}
		return response;

	}

	/**
	 * Stores an uploaded archive under the archive location and unzips it into the storage
	 * location, keeping it only when it holds a valid content pack. Each outcome is recorded as a
	 * Cfar entry in a JSON list sent with a status. The status is 200 when stored and 409 when a
	 * file of that name already exists. It is 400 for a wrong extension, a missing stream, a name
	 * that lands in another directory, an invalid pack or any exception.
	 */
	private Response uploadCfar(ULocale locale, Principal principal, String fileName,
			InputStream fileContentStream, String cfarPath) throws IOException {
		
		final String methodName = "uploadCfar";
		boolean isTraceEnabled = logger.isTraceEnabled();
		
		int httpStatus = 200;
		Response response = null;
		List<IData> list=new ArrayList<IData>();
		try {
			logger.traceEntry(this, methodName);	//Log the entry into the method

			// The extension is the text after the last dot, so pack.cfar gives cfar; with no dot,
			// lastIndexOf returns -1 and the whole name is used.
			String fileType = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());

			if(cfarFileTypes.containsKey(fileType.toLowerCase())){
				if ( fileContentStream != null ) {

					String cfarSyspropFilePath = SyspropDataService.singleton().getAsString("CF.CFAR.StorageLocation", "/opt/IBM/icfm/2.0/cfar");
					String cfarZipSyspropFilePath = SyspropDataService.singleton().getAsString("CF.CFAR.ArchiveLocation", "/archive");

					// Strip a trailing slash or backslash from the archive location
					if(cfarZipSyspropFilePath.substring(cfarZipSyspropFilePath.length()-1).equals("\\")){
						cfarZipSyspropFilePath = cfarZipSyspropFilePath.substring(0, cfarZipSyspropFilePath.length()-1);
					} else if(cfarZipSyspropFilePath.substring(cfarZipSyspropFilePath.length()-1).equals("/")){
						cfarZipSyspropFilePath = cfarZipSyspropFilePath.substring(0, cfarZipSyspropFilePath.length()-1);
					}

					// Both separator spellings are kept because getParentFile().toString() below
					// uses the platform separator, while the configured path may use either.
					String cfarSyspropFilePathForwardSlash = cfarZipSyspropFilePath.replace("\\", "/");
					String cfarSyspropFilePathBackSlash = cfarZipSyspropFilePath.replace("/", "\\");
					String cfarSyspropFilePathForwardSlashTrailing = cfarSyspropFilePathForwardSlash+"/";
					String filePath = cfarSyspropFilePathForwardSlashTrailing+fileName;

					File file = new File(filePath);

					// Check that the file is being created under the expected parent
					File parentDirFile = file.getParentFile();
					if (!parentDirFile.exists() && !parentDirFile.mkdirs()) {
						httpStatus=400;
						Cfar cfar = new Cfar(fileName,null,cfarPath,null);
						cfar.addMessage(RestUtils.createRestMessage(locale, principal, "CFMUI0040E", "UploadCfarApp", "CFMUI0040E", null));
						list.add(cfar);
					}

					String parentDir = parentDirFile.toString();
					
					if (!parentDir.equals(cfarSyspropFilePathForwardSlash) && !parentDir.equals(cfarSyspropFilePathBackSlash)) {
						httpStatus=400;
						Cfar cfar = new Cfar(fileName,null,cfarPath,null);
						cfar.addMessage(RestUtils.createRestMessage(locale, principal, "CFMUI0040E", "UploadCfarApp", "CFMUI0040E", null));
						list.add(cfar);
					} else if (file.exists()) {
						httpStatus=409;
						Cfar cfar = new Cfar(fileName,null,cfarPath,null);
						cfar.addMessage(RestUtils.createRestMessage(locale, principal, "CFMUI0042E", "UploadCfarApp", "CFMUI0042E", null));
						list.add(cfar);
					} else {
						if (isTraceEnabled) {
							logger.trace(this, methodName, "Creating new file: " + file);
						}

						// Copies in 1 KB blocks until read reports no more bytes.
						file.createNewFile();
						FileOutputStream fos = new FileOutputStream(file);
						try {
							int BUFFER_SIZE = 1024;
							byte[] buffer = new byte[BUFFER_SIZE];
							int bytesRead = 0;
							do {
								bytesRead = fileContentStream.read(buffer);
								if (bytesRead > 0) {
									fos.write(buffer, 0, bytesRead);
								}
							} while (bytesRead > 0);
						} catch (IOException e) {
							fos.close();
							file.delete();	//a partly received archive is not kept, so a retry is not refused as existing
							throw e;
						} finally {
							fos.close();
						}

						//Extract cfar and place contents within appropriate directory
						String cfarDirectory;
						try {
							// Extracts into storageLocation/<archive file name>, e.g.
							// /opt/IBM/icfm/2.0/cfar/pack.cfar; the listing and delete endpoints
							// use this directory name.
							cfarDirectory = unzip(file.getAbsolutePath(), cfarSyspropFilePath);
						} catch (IOException e) {
							//an archive that does not unzip is not kept, nor what was unpacked of it, so a retry is not refused as existing
							file.delete();
							FileUtils.deleteQuietly(new File(cfarSyspropFilePath + "/" + file.getName()));
							throw e;
						}
						//Remove the upload again if the archive does not contain a valid content pack structure
						if(!isValid(cfarDirectory)){
							// Cleanup failures are ignored so that the 400 entry is still
							// produced.
							try{
								file.delete();
							} catch (Exception e) {									
							}
							try{
								File contentPackDir = new File(cfarDirectory);
								FileUtils.deleteDirectory(contentPackDir);
							} catch (Exception e) {									
							}
							httpStatus = 400;
						Cfar cfar = new Cfar(fileName,null,cfarPath,null);
						cfar.addMessage(RestUtils.createRestMessage(locale, principal, "CFMUI0041E", "UploadCfarApp", "CFMUI0041E", null));
							list.add(cfar);
						} else {
							// The success entry names the archive location in forward-slash form.
							Cfar cfar = new Cfar(fileName,fileType,cfarSyspropFilePathForwardSlash,null);
							cfar.addMessage(RestUtils.createRestMessage(locale, principal, "CFMUI0040I", "UploadCfarApp", "CFMUI0040I", null));
							list.add(cfar);
						}
					}
				} else { // No file content
					httpStatus=400;
					Cfar cfar = new Cfar(fileName,null,cfarPath,null);
					cfar.addMessage(RestUtils.createRestMessage(locale, principal, "CFMUI0040E", "UploadCfarApp", "CFMUI0040E", null));
					list.add(cfar);
				}
			} else {
				//file invalid
				httpStatus = 400;
				Cfar cfar = new Cfar(fileName,null,cfarPath,null);
				cfar.addMessage(RestUtils.createRestMessage(locale, principal, "CFMUI0041E", "UploadCfarApp", "CFMUI0041E", null));
				list.add(cfar);
			}

			// The entries recorded above are serialized into one response with the chosen status.
			response = Response.status(httpStatus).entity(jsonMapper.writeValueAsString(list)).build();
			return response;
		} catch (Exception e) {
			// Any exception, including an I/O error rethrown from the copy or from unzip, becomes
			// a 400 entry rather than propagating.
			httpStatus=400;
			Cfar cfar = new Cfar(fileName,null,cfarPath,null);
			cfar.addMessage(RestUtils.createRestMessage(locale, principal, "CFMUI0040E", "UploadCfarApp", "CFMUI0040E", null));
			list.add(cfar);
			response = Response.status(httpStatus).entity(jsonMapper.writeValueAsString(list)).build();
			return response;
		} finally {
			logger.traceExit(this, methodName);	//Log the exit from the method
		}

	}

	
	/**
	 * Unmarshals every cfm_industryuc.xml found in a META-INF directory below the given directory.
	 *
	 * @param directory
	 * @return true if no file failed to unmarshal
	 */
	private boolean areIucXmlFilesValid(File directory) throws Exception {
		// look for all the cfm_industryuc.xml under each IUC directory
		File[] subdirectories = directory.listFiles();
		if (subdirectories != null) {
			for (File subdir : subdirectories) {
				if (subdir.isDirectory()) {
					if (subdir.getName().equals("META-INF")) {
						//get file of interest
						File[] xmlFiles = subdir.listFiles();
						if (xmlFiles != null) {
							for (File xmlFile:xmlFiles) {
								if (xmlFile != null && xmlFile.exists() && xmlFile.isFile() && xmlFile.getName().equals("cfm_industryuc.xml")) {
									String xmlText = getFileAsString(xmlFile);
									IndustryUseCase iuc = (IndustryUseCase)CFXmlObject.unmarshal(xmlText, IndustryUseCase.class);
									//iuc doesn't need anything else
								}
							}
						}
					} else {
						boolean isValid = areIucXmlFilesValid(subdir);
						if (!isValid) {
							return false;
						}
					}
				}
			}		
		}
		
		return true;
	}

	/**
	 * A pack is valid when cfm_cp.xml sits directly in the extracted directory, parses as a
	 * ContentPack, and every cfm_industryuc.xml below it parses. An archive whose files are
	 * wrapped in one top-level folder therefore fails, because cfm_cp.xml is then not at the root.
	 * Any exception yields false.
	 */
	private boolean isValid(String directory){
		try{
			File cpXmlFile = new File(directory + "/" + "cfm_cp.xml");
			if (cpXmlFile == null || !cpXmlFile.exists() || !cpXmlFile.isFile()) {
				//ContentPack xml does not exist
				return false;
			}
			String xmlText = getFileAsString(cpXmlFile);
			ContentPack currentContentPack = (ContentPack)CFXmlObject.unmarshal(xmlText, ContentPack.class);
			
			// We have a valid CP here and then we need to check each of the IUCs for their validity
			boolean isValid = areIucXmlFilesValid(new File(directory));
			if (isValid) {
				return true;				
			}
			return false;

		} catch (Exception e) {
			return false;
		}
	}


	/**
	 * Answers failures of uploadDirectCfar with status 200 and a text body from getResultString
	 * holding one error entry. The given status is used only if building that body throws, and
	 * then the response has no body.
	 */
	private Response formatException(ULocale locale, Principal principal, String methodName, Exception e, int status) {
		
		Response response = null;
		
		try {
			logger.traceEntry(this, methodName);	//Log the entry into the method
			
			//Create the response object: a 200 with the message details in the text of the response
			List<IData> list=new ArrayList<IData>();
			Cfar cfar = new Cfar();
			cfar.addMessage(RestUtils.createRestMessage(locale, principal, "CFMUI0040E", "UploadCfarApp", "CFMUI0040E", null));
			list.add(cfar);
			
			response = Response.status(200).entity(getResultString(list)).build();
			return response;
		} catch (Exception ex) {
			response = Response.status(status).build();
			return response;
		} finally {
			logger.traceExit(this, methodName);	//Log the exit from the method
		}

	}

	/**
	 * Builds comma-separated key=value text, using only the first message of each entry.
	 */
	private String getResultString(List<IData> list){

		String result="";

		for(int i=0;i<list.size();i++){
			Cfar cfar = (Cfar)list.get(i);
			RestMessage message = cfar.getMessages().get(0);

			String messageString = ",messageId="+message.messageId+",i18nMessageText="+message.i18nMessageText;

			// An entry with a uniqueName adds
			// file=uploaded/<uniqueName>,directory=...,filename=...; for one without, the result
			// is set to file=uploaded/ before its message fields.
			if(cfar.uniqueName != null){
				result+="file=uploaded/"+cfar.uniqueName+",directory="+cfar.directory+",filename="+cfar.name;
			} else {
				result="file=uploaded/";
			}
			result+=messageString;
		}

		return result;
	}

	/**
	 * Takes the third ';' piece and the text after its first '=', drops any path up to the last /
	 * or \, then removes quotes, so filename="C:\dir\pack.cfar" gives pack.cfar. Too few pieces,
	 * or no '=', throw an ArrayIndexOutOfBoundsException, which the caller maps to 400.
	 */
	private String getFileName(String[] contentDispositionHeader){
		String fileName = null;
		String header = contentDispositionHeader[2];
		String[] fileNameHeader = header.split("=");
		fileName = fileNameHeader[1];

		int pos = fileName.lastIndexOf('/');
		if(pos >= 0){
			fileName = fileName.substring(pos + 1);
		}

		pos = fileName.lastIndexOf('\\');
		if(pos >= 0){
			fileName = fileName.substring(pos + 1);
		}

		//remove quotes
		fileName = fileName.replaceAll("\"", "");

		return fileName;
	}

	/**
	 * Reads the whole file into a String through FileReader, which decodes with the platform
	 * default charset; the reader is closed in finally even when reading fails.
	 */
	private String getFileAsString(File xmlFile) throws IOException {
		final char[] buffer = new char[1024];
		final StringBuilder sb = new StringBuilder();
		Reader reader = null;
		try {
			reader = new FileReader(xmlFile);
			int bytesRead = reader.read(buffer);
			while (bytesRead > 0) {
				sb.append(buffer, 0, bytesRead);
				bytesRead = reader.read(buffer);
			}

		} finally {
			if (null != reader)
				reader.close();
		}
		return sb.toString();
	}

	/**
	 * Extracts zipFile into extractFolder/<archive file name>, first deleting any directory
	 * already there, and returns that path. Each entry's canonical path must be that directory or
	 * lie beneath it. An entry such as ../x makes the method throw IOException, and uploadCfar
	 * then deletes the archive and the partly filled directory.
	 */
	private String unzip(String zipFile, String extractFolder) throws ZipException, IOException
    {
        int BUFFER = 2048;
        File file = new File(zipFile);

        ZipFile zip = new ZipFile(file);
        String newPath = extractFolder + "/" + file.getName();

        try {
			File contentPackDir = new File(newPath);
			if (contentPackDir.exists()) {
				FileUtils.deleteDirectory(contentPackDir);
			}

	        contentPackDir.mkdirs();
	        String contentPackPath = contentPackDir.getCanonicalPath();

	        // Process each entry
	        Enumeration<ZipEntry> zipFileEntries = (Enumeration<ZipEntry>) zip.entries();
	        while (zipFileEntries.hasMoreElements())
	        {
	            ZipEntry entry = zipFileEntries.nextElement();
	            String currentEntry = entry.getName();
	            File destFile = new File(newPath, currentEntry);

	            // Refuse entries that would be extracted outside the content pack directory
	            String destPath = destFile.getCanonicalPath();
	            // Appending the separator stops a sibling such as pack.cfarX from passing as a
	            // prefix of pack.cfar.
	            if (!destPath.equals(contentPackPath) && !destPath.startsWith(contentPackPath + File.separator)) {
	                throw new IOException("Invalid zip entry: " + currentEntry);
	            }

	            File destinationParent = destFile.getParentFile();

	            // Parents are created for every entry, since an archive need not list its
	            // directory entries before the files inside them.
	            destinationParent.mkdirs();

	            // A directory entry writes nothing itself; only its parent is created above.
	            if (!entry.isDirectory())
	            {
	                BufferedInputStream is = new BufferedInputStream(zip.getInputStream(entry));
	                int bytesRead;
	                byte data[] = new byte[BUFFER];

	                FileOutputStream fos = new FileOutputStream(destFile);
	                BufferedOutputStream dest = new BufferedOutputStream(fos,
	                BUFFER);
	
	                try {
	                    while ((bytesRead = is.read(data, 0, BUFFER)) != -1) {
	                        dest.write(data, 0, bytesRead);
	                    }
	                    dest.flush();
	                } finally {
	                    dest.close();
	                    is.close();
	                }
	            }
	        }

        } finally {
        	// The zip is closed on every path, including the throw for an invalid entry.
        	zip.close();
        }
        return newPath;
    }
}
