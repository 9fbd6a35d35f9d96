/*
 * Builds a ZIP export of a case. It renders the case as a PDF or CSV file, downloads over HTTPS
 * every document of the first folio and of its child, related and parent folios, and returns the
 * zipped bytes. getExportFile drives the flow: read length limits from a system property, group
 * documents under unique folder names, reserve a temp zip path, create a working folder holding
 * the rendered export, download documents into per-folio subfolders, then zip the folder and read
 * it back. The limits fileNameLength and directoryPathLength are instance fields, so a value set
 * by one call stays for later calls on the same instance. Temp files and the working folder are
 * removed in finally blocks, and any exception is logged and yields a null result.
 */
package com.ibm.cfm.export.zip;

import com.ibm.cf.common.util.J2CAuthAlias;
import com.ibm.cf.dao.config.SystemPropertyDAO;
import com.ibm.cf.export.Document;
import com.ibm.cf.export.ExportContent;
import com.ibm.cf.export.Folio;
import com.ibm.cf.export.IFolioExportService;
import com.ibm.cf.export.Note;
import com.ibm.cfm.export.csv.ExportCSVService;
import com.ibm.cfm.export.pdf.ExportPDFFileManager;
import com.ibm.cfm.export.pdf.ExportPDFService;
import com.ibm.cfm.http.Credentials;
import com.ibm.cfm.http.HttpsUtils;
import com.ibm.cfm.logger.ExportLogger;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.sysprop.SyspropDataService;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class ExportZIPService implements IFolioExportService {

	
	private static final ISSLogger logger = ExportLogger.singleton();
	private static String PDF_FILE_NAME = "pdf_export";
	private static String CSV_FILE_NAME = "csv_export";
	private static final String SYSPROP_REST_APPSERVER_URL = "CF.REST.APPSERVER.URL";
	private final String SYSPROPS_EXPORT_OPTIONS = "CF.UI.ExportOptions";															//$NON-NLS-1$
	/**
	 * Default truncation limits. A non-numeric option resets a limit to its default, while an
	 * absent option keeps whatever an earlier call set.
	 */
	private int fileNameLength = 64;
	private int directoryPathLength = 32;
	
	/**
	 * Returns null instead of throwing when any step fails, because the outer catch logs and
	 * swallows every Exception.
	 */
	public byte[] getExportFile(ServletContext servletContext, ExportContent exportContent) throws Exception {
		String methodName = "getExportFile";
		if (logger.isTraceEnabled()) {
			logger.traceEntry(this, methodName);
		}
		byte[] fileBytes = null;
		File exportCaseZipFile = null;
		File exportCaseZipFolder = null;
		try {
			try {
			
				String urlPrefix = SystemPropertyDAO.getValue(SYSPROP_REST_APPSERVER_URL);
				String exportOptionsStr = SyspropDataService.singleton().getAsString(SYSPROPS_EXPORT_OPTIONS, "");	
				if ((exportOptionsStr!= null) && (exportOptionsStr.trim().length() > 0)) {
					// The options are a JSON object such as
					// {"fileNameLength":"40","directoryPathLength":"20"}. Values are read through
					// toString, so both numbers and numeric strings parse.
					JSONObject exportOptions =  JSONObject.parse(exportOptionsStr);
					Object optionValue = exportOptions.get("fileNameLength");													//$NON-NLS-1$
					if ((optionValue != null) && (optionValue.toString().trim().length() > 0)) {
						try {
							fileNameLength = Integer.parseInt(optionValue.toString().trim());
						} catch (Exception ex) {
							fileNameLength = 64;
						}
					}
					optionValue = exportOptions.get("directoryPathLength");													//$NON-NLS-1$
					if ((optionValue != null) && (optionValue.toString().trim().length() > 0)) {
						try {
							directoryPathLength = Integer.parseInt(optionValue.toString().trim());
						} catch (Exception ex) {
							directoryPathLength = 32;
						}
					}
				} 
				if (logger.isTraceEnabled()) {
					logger.traceEntry("Url Prefix is " + urlPrefix, methodName); 
				}
				// A null prefix, or the literal template value, falls back to the local server
				// address. That address has no trailing slash; any double slash produced by
				// joining it with a URI is collapsed in populateZipFolder.
				if(urlPrefix ==null || (urlPrefix !=null && urlPrefix.equalsIgnoreCase("https://<host>:<port>/"))){
					if (logger.isTraceEnabled()) {
						logger.traceEntry("Url Prefix " +urlPrefix+ " is not set so setting to the https://localhost:9443/", methodName);
						}
					urlPrefix="https://localhost:9443";
				}
				HttpsUtils restClient = getHttpsUtil();
				if (logger.isTraceEnabled()) {
					logger.traceEntry("RestClient is " + restClient, methodName);
					}
			
			// Folder names are decided here, before any file exists, so the names checked for
			// uniqueness are only those within this map.
			Map<String, List<Document>> folioDocumentMap = getAllDocuments(exportContent);
			
			//creates the initial zip which is to be exported after all documents are added
			exportCaseZipFile = getExportCaseZipFile(exportContent.getExportType());
				
			//creates the working folder holding the case export file.
			exportCaseZipFolder =getExportCaseZipFolder(servletContext, exportContent, exportCaseZipFile);
			
			//populates the case zip folder with all the folio folders and documents.
			populateZipFolder(folioDocumentMap, exportCaseZipFolder, restClient, urlPrefix);
			
			//zip the final folder and get the bytes of the zip file.
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(exportCaseZipFile));
			// The empty parent path, together with zipDir's check on the case_export_zip_ prefix,
			// puts the rendered export file at the archive root. An export type other than PDF or
			// CSV leaves the zip path null, so opening the output stream fails and the call ends
			// in the outer catch.
			zipDir("", exportCaseZipFolder, zos);
			zos.flush();
			zos.close();
			// The whole archive is read into memory before the finally block deletes the file.
			fileBytes = FileUtils.readFileToByteArray(exportCaseZipFile);
			}finally{
				//clean up creating zip file
				if (exportCaseZipFile != null && exportCaseZipFile.exists()){
					exportCaseZipFile.delete();
				}
				//clean up folder
				if (exportCaseZipFolder != null && exportCaseZipFolder.exists()){
					// Deletes the working folder recursively, including every downloaded document.
					FileUtils.deleteDirectory(exportCaseZipFolder);
				}
			}
		} catch( Exception e ) {
			logger.exception(this,methodName, e);
		}
		if (logger.isTraceEnabled()) {
			logger.traceExit(this, methodName);
		}
		return fileBytes;
	}
	
	
	/**
	 * Uses only the first folio of the export content. Its own documents and those of each child,
	 * related and parent folio each get one map entry under a unique directory name. The three
	 * related arrays are iterated without null checks. With no folios the result is an empty map.
	 */
	private Map<String, List<Document>> getAllDocuments(ExportContent exportContent){
	
		String methodName = "getAllDocuments";
		if (logger.isTraceEnabled()) {
			logger.traceEntry(this, methodName);
		}
		
		Map<String, List<Document>> folioDocumentMap = new HashMap<String, List<Document>>();
		
		if(exportContent.getFolios() != null && exportContent.getFolios().length>0){
			
			//current folio
			Folio currentFolio = exportContent.getFolios()[0];
			folioDocumentMap.put(getUniqueDirectoryName(folioDocumentMap, currentFolio.getFolioLabel()), getDocuments(currentFolio));
			
			//sub folios
			Folio[] childFolios = currentFolio.getChildFolioObjs();
			for(int i=0; i<childFolios.length; i++){
				folioDocumentMap.put(getUniqueDirectoryName(folioDocumentMap, childFolios[i].getFolioLabel()), getDocuments(childFolios[i]));
			}
			
			//related folios
			Folio[] relatedFolios = currentFolio.getRelatedFolioObjs();
			for(int i=0; i<relatedFolios.length; i++){
				folioDocumentMap.put(getUniqueDirectoryName(folioDocumentMap, relatedFolios[i].getFolioLabel()), getDocuments(relatedFolios[i]));
			}
			
			//parent folios
			Folio[] parentFolios = currentFolio.getParentFolioObjs();
			for(int i=0; i<parentFolios.length; i++){
				folioDocumentMap.put(getUniqueDirectoryName(folioDocumentMap, parentFolios[i].getFolioLabel()), getDocuments(parentFolios[i]));
			}
		}
		
		if (logger.isTraceEnabled()) {
			logger.traceExit(this, methodName);
		}
		
		return folioDocumentMap;
	}	
	
	

	/**
	 * Truncates the label to directoryPathLength characters and turns slashes into spaces, so the
	 * name forms a single path segment. On a clash it adds a two-digit counter prefix. Example: a
	 * second folio labelled A/B gives "01.A B" because "A B" is taken, and a third gives "02.A B".
	 * Counters from 10 upward are not zero-padded.
	 */
	private String getUniqueDirectoryName(Map<String, List<Document>> folioDocumentMap, String baseName) {
		String aname = baseName.length() <= directoryPathLength? baseName.replaceAll("/", " ") : baseName.substring(0, directoryPathLength).replaceAll("/", " ");
		int cnt = 1;

		while (folioDocumentMap.get(aname) != null) {
			aname = ((cnt < 10) ? "0" + Integer.toString(cnt) : Integer.toString(cnt)) + "." +
					(baseName.length() <= directoryPathLength? baseName.replaceAll("/", " ") : baseName.substring(0, directoryPathLength).replaceAll("/", " "));
			cnt++;
		}
		
		return aname;
	}
	
	/**
	 * Keeps documents whose note id is null or empty, and documents whose note id exactly matches
	 * the id of one of the folio's notes. Every other document is left out of the export.
	 */
	private List<Document> getDocuments(Folio folio){
		List<Note> notes = folio.getNotes()!=null ? Arrays.asList(folio.getNotes()) : new ArrayList<Note>();
		List<Document> documents = folio.getDocuments()!=null ? Arrays.asList(folio.getDocuments()) : new ArrayList<Document>();
		List<Document> finalDocuments = new ArrayList<Document>();
		Set<String> noteIds = new HashSet<String>();
		for(Note note: notes){
			noteIds.add(note.getId());
		}
		for(Document document: documents){
			if(document.getNoteId() == null || (document.getNoteId()!= null && document.getNoteId().equalsIgnoreCase(""))){
				finalDocuments.add(document);
			}else if(noteIds.contains(document.getNoteId())){
				finalDocuments.add(document);
			}
		}
		return finalDocuments;
	}
	
	
	
	/**
	 * @return temporary zip file for the export type, or null if the type is not PDF or CSV
	 * @throws Exception 
	 */
	private File getExportCaseZipFile(String exportType) throws Exception{
		String methodName = "getExportCaseZipFile";
		
		if (logger.isTraceEnabled()) {
			logger.traceEntry(this, methodName);
		}
		File exportZipFile = null;
			
		if(exportType!=null){
			if(exportType.equalsIgnoreCase("PDF")){
				// Only reserves a path in the shared export work directory; getExportFile writes
				// the archive to it later.
				exportZipFile = ExportPDFFileManager.createTempFile(PDF_FILE_NAME, ".zip");
			}else if(exportType.equalsIgnoreCase("CSV")){
				exportZipFile = ExportPDFFileManager.createTempFile(CSV_FILE_NAME, ".zip");
			}
		}
			
		if (logger.isTraceEnabled()) {
			logger.traceExit(this, methodName);
		}
		
		return exportZipFile;
	}
	
	

	
	
	
	/**
	 * @return working folder for the zip contents
	 */
	private File getExportCaseZipFolder(ServletContext servletContext, ExportContent exportContent, File exportZipFile){
		
		String methodName = "getExportCaseZipFolder";
		if (logger.isTraceEnabled()) {
			logger.traceEntry(this, methodName);
		}
		
		File exportCaseFile = null;
		File zipFolder = null;
		String exportCaseFileExtension = "";
		
		try{
			try {
				// Renders the export through the PDF or CSV service into a temp file first. That
				// file is then copied into the working folder under a timestamped name.
				String exportType = exportContent.exportType;
				if(exportType != null && exportType.equalsIgnoreCase("PDF")){
					ExportPDFService pdfService = new ExportPDFService();
					exportCaseFile = ExportPDFFileManager.createTempFile(PDF_FILE_NAME, ".pdf");
					exportCaseFileExtension = ".pdf";
					FileUtils.writeByteArrayToFile(exportCaseFile, pdfService.getExportFile(servletContext, exportContent));
				}else if(exportType != null && exportType.equalsIgnoreCase("CSV")){
					ExportCSVService csvService = new ExportCSVService();
					exportCaseFile = ExportPDFFileManager.createTempFile(CSV_FILE_NAME, ".csv");
					FileUtils.writeByteArrayToFile(exportCaseFile, csvService.getExportFile(servletContext, exportContent));
					exportCaseFileExtension = ".csv";
				}
				
				// The working folder sits beside the reserved zip path in the export work
				// directory and is named after the content's file timestamp. resolveInside rejects
				// a timestamp that would place it outside that directory.
				zipFolder = resolveInside(exportZipFile.getParentFile(), "case_export_zip_" + exportContent.getFileTimestamp());
				if(!zipFolder.exists()){
					zipFolder.mkdir();
				}
				//Creates a folder and copies the case export file into it.
				OutputStream tempOS = new FileOutputStream(resolveInside(zipFolder, "export_"+ exportContent.getFileTimestamp() + exportCaseFileExtension));
				InputStream tempIS = new FileInputStream(exportCaseFile);
				IOUtils.copy(tempIS, tempOS);
				IOUtils.closeQuietly(tempIS);
				IOUtils.closeQuietly(tempOS);
				exportCaseFile.delete();
				// Both deletes are repeated in the finally block so they also run when a step
				// above throws.
				exportZipFile.delete();
			}finally{
				//deletes the case export file and initial zip.
				if(exportCaseFile!=null && exportCaseFile.exists()){
					exportCaseFile.delete();
				}
				if(exportZipFile!=null && exportZipFile.exists()){
					exportZipFile.delete();
				}
			}
		}catch( Exception e ) {
			// Errors are logged and swallowed, so the caller may receive null or a folder that was
			// only partly filled.
			logger.exception(this,methodName, e);
		}
		
		
		if (logger.isTraceEnabled()) {
			logger.traceExit(this, methodName);
		}
		
		return zipFolder;
	}		
		
	
	
	
	
	/**
	 * Replaces slashes with spaces and truncates names longer than fileNameLength while keeping
	 * the extension. It then adds a counter prefix until the name is not in fileNames. Example
	 * with fileNameLength 4: report.pdf becomes repo plus .pdf, giving repo.pdf, and a second
	 * report.pdf gives 01.repo.pdf.
	 */
	private String getUniqueFileName(ArrayList<String> fileNames, String baseName) {
		String aname = baseName.replaceAll("/", " ");
		int shortNameCnt = 1;
		//First, if length of file name is over fileNameLength characters, truncate
		if (aname.length() > fileNameLength) {
			int dotIndex = aname.lastIndexOf(".");
			if (dotIndex > -1) {
				aname = aname.substring(0, fileNameLength) + baseName.substring(dotIndex);
			} else {
				aname = aname.substring(0, fileNameLength);
			}
		}
		String origName = aname;
		while (fileNames.indexOf(aname) > -1) {
			aname = ((shortNameCnt < 10) ? "0" + Integer.toString(shortNameCnt) : Integer.toString(shortNameCnt)) + "." + origName;
			shortNameCnt++;
		}
		
		return aname;
	}

	/**
	 * Downloads the documents of each folio into its own folder below the zip folder.
	 * @throws Exception 
	 */
	private void populateZipFolder(Map<String, List<Document>> folioDocumentMap, File zipFolder, HttpsUtils restClient, String urlPrefix) throws Exception{
		
		String methodName = "populateZipFolder";
		if (logger.isTraceEnabled()) {
			logger.traceEntry(this, methodName);
		}

		Iterator<String> folioDocMapIterator = folioDocumentMap.keySet().iterator();
		String folioLabel = null;
		List<Document> documents = null;
		String documentUri = null;
		String documentName = null;
		while(folioDocMapIterator.hasNext()){
			folioLabel = folioDocMapIterator.next();
			documents = folioDocumentMap.get(folioLabel);
			// Used names are tracked per folio folder, so the same file name may appear in
			// different folders.
			ArrayList<String> fileNames = new ArrayList<String>();
			File folioFolder = resolveInside(zipFolder, folioLabel);
			if(!folioFolder.exists()){
				folioFolder.mkdir();		
			}
			for(Document document : documents){
				documentUri = document.getUri();
				// The saved file name is the URI's last path segment, made unique below. The
				// download URL still uses the original segment.
				documentName = documentUri.substring(documentUri.lastIndexOf("/") + 1, documentUri.length());
				documentName = getUniqueFileName(fileNames, documentName);
				fileNames.add(documentName);
				String urlStr = urlPrefix + documentUri.substring(0, documentUri.lastIndexOf("/") + 1);
				urlStr = urlStr + convertURL(documentUri.substring(documentUri.lastIndexOf("/") + 1));
				documentUri = urlStr;
				//collapses double forward slashes except the one after the http(s): scheme
				documentUri = documentUri.replaceAll("(?<!http[s]?:)\\/\\/", "/");
				logger.trace(this, methodName, "Document uri " + documentUri);
				HttpsURLConnection con = restClient.getConnection(documentUri);
				
				try {
					// A failed download is printed to standard output and skipped, so the archive
					// lacks that document. A failure after the output file is opened leaves a
					// partial file. The connection is disconnected afterwards in both cases.
					con.connect();
					if (con.getInputStream() != null){
					try (OutputStream documentOS = new FileOutputStream(resolveInside(folioFolder, documentName))) {
						IOUtils.copy(con.getInputStream(), documentOS);
					}
					} 
				} catch (Exception e) {
				  System.out.println("URL failed to get document. URL: " + documentUri + " error: " + e.toString());
				}
				con.disconnect();
			}
		}
		
		if (logger.isTraceEnabled()) {
			logger.traceExit(this, methodName);
		}
	}
	
	/**
	 * Canonicalizes both paths, which resolves .. segments and symbolic links, then requires the
	 * target to lie strictly below base. Appending the separator stops /x/ab from passing for base
	 * /x/a. Example: base /w with name ../etc resolves to /etc, which lacks the prefix /w/ and
	 * throws IOException. An empty name or . resolves to base itself and is also rejected.
	 */
	private static File resolveInside(File base, String name) throws IOException {
		File target = new File(base, name);
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.startsWith(prefix)) {
			throw new IOException("Invalid file name: " + name);
		}
		return target;
	}
	
	/**
	 * Percent-encodes reserved characters and the UTF-8 bytes of characters above 127. For
	 * example, a space (32) gives 32/16=2 and 32%16=0, which produces "%20".
	 */
	private String convertURL(String input) { 
	    StringBuilder buffer = new StringBuilder(); 
	    for ( byte b : input.getBytes(StandardCharsets.UTF_8) ) { 
	        // Masking with 0xFF maps each signed byte to 0..255, so every UTF-8 byte of a
	        // non-ASCII character is encoded separately; for example, é, whose bytes are C3 A9,
	        // becomes %C3%A9.
	        char ch = (char) (b & 0xFF);
	        if (needsConverted(ch)) { 
	            buffer.append('%'); 
	            buffer.append(toHex(ch / 16));
	            buffer.append(toHex(ch % 16)); 
	        } else { 
	            buffer.append(ch); 
	        } 
	    } 
	    return buffer.toString(); 
	} 
	
	private static char toHex( int ch ) { 
	    // Maps 0..15 to the digits 0-9 and uppercase A-F; 11 gives 'A' + 1, which is 'B'.
	    return (char)(ch < 10 ? '0' + ch : 'A' + ch - 10); 
	}
	
	private static boolean needsConverted(char ch) { 
	    if (ch > 127 || ch < 0) 
	        return true; 
	    // The characters listed here and every byte above 127 are encoded. Letters, digits and
	    // other characters such as - _ . ~ ! * ( ) pass through unchanged.
	    return " %$&+,/:;=?@<>#%^".indexOf(ch) >= 0;
	}
	
	/**
	 * Writes each file of the folder into zos and recurses into subfolders. Files directly inside
	 * a folder whose name starts with case_export_zip_ go to the archive root. Files in any other
	 * folder are placed under that folder's own name only, so entry names carry just the innermost
	 * folder.
	 */
	static void zipDir( String parentFolderPath, File folder, ZipOutputStream zos) throws IOException {
		File[] files = folder.listFiles();
		byte[] tmpBuf = new byte[1024];
		for (int i=0; i<files.length; i++){
			if (files[i].isDirectory()){
				zipDir(files[i].getName(), files[i], zos);
				continue;
			}
			FileInputStream in = new FileInputStream(files[i]);
			zos.putNextEntry(new ZipEntry(folder.getName().startsWith("case_export_zip_") ? 
					files[i].getName() : folder.getName() + File.separator + files[i].getName()));  
			int len;
			while((len=in.read(tmpBuf))>0){
				zos.write(tmpBuf,0,len);
			}
			zos.closeEntry();
			in.close();
		}
}
	
	/**
	 * Reads the user name and password of the CFRESTUser authentication alias and builds a GET
	 * client with them. The boolean flag is passed to HttpsUtils unchanged.
	 */
	private HttpsUtils getHttpsUtil() throws Exception {
		J2CAuthAlias alias = new J2CAuthAlias("CFRESTUser");																//$NON-NLS-1$
		Credentials credentials = new Credentials(alias.getCredentials().getUserName(), new String(alias.getCredentials().getPassword()));
		return new HttpsUtils(HttpsUtils.Method.GET, credentials, true);
	}
}
