/*
 * Copies the FOP configuration, an XSL template and an XML skeleton from web-application resources
 * into uniquely named files in an export work directory, so a PDF export can read them from disk.
 * The constructor copies them in a fixed order (FOP config, template, skeleton). Each step first
 * reserves a path through createTempFile and throws InternalServerErrorException if its resource
 * stream is null, so a missing later resource leaves the earlier copies on disk. createTempFile is
 * static and shared with other export code; it resolves the work directory once, caches it, and
 * adds a counter-based suffix to each name. The caller owns the three files and removes them with
 * cleanUpResources.
 */
package com.ibm.cfm.export.pdf;

import com.ibm.cf.dao.config.SystemPropertyDAO;
import com.ibm.cf.dao.config.pojo.SystemPropertyPOJO;
import com.ibm.cf.dao.utils.DAOException;
import com.ibm.cfm.rest.InternalServerErrorException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletContext;

public abstract class BaseExportPDFFileManager
{
	/**
	 * Paths of the copied files. Each is null until its setup step runs and can be replaced
	 * through a setter, in which case cleanUpResources deletes the replacement instead.
	 */
	private File fopConfigFile = null;
	private File caseExportTemplateFile = null;
	private File caseExportSkeletonFile = null;
	
	/**
	 * The locations are web-application resource paths as taken by
	 * ServletContext.getResourceAsStream; a null stream for any of the three aborts construction.
	 */
	protected BaseExportPDFFileManager(ServletContext servletContext, String templateLocation, String skeletonLocation) 
			throws InternalServerErrorException, IOException
	{
		setUpFopConfigFile(servletContext.getResourceAsStream("/WEB-INF/lib/fop_config.xml"));
		setUpReportTemplateFile(servletContext.getResourceAsStream(templateLocation));
		setUpReportSkeletonFile(servletContext.getResourceAsStream(skeletonLocation));
	}
	
    /**
     * Cached on first use and never re-read, so the storage-location property is read only once
     * for the lifetime of the loaded class.
     */
    private static String exportWorkDirectory = null;
    private static String getExportWorkDirectory()
    {
		if (null == exportWorkDirectory) {
	        // Default used when the property is absent, empty, or its lookup throws DAOException.
	        exportWorkDirectory = "/opt/IBM/icfm/2.0/export";
			SystemPropertyPOJO sp;
			try {
				sp = SystemPropertyDAO.getSystemPropertyByStereoType("CF.EXPORT.StorageLocation");
		        // A property value is taken only when it is non-null and non-empty; a
		        // whitespace-only value is used as given.
		        if ( (sp != null) && (sp.getValue() != null) && (sp.getValue().length() > 0) )
		        {
		        	exportWorkDirectory = sp.getValue();
		        }
			} catch (DAOException e) {
				// use default
			}
			// Only a thrown Throwable, such as a SecurityException, switches to the default path;
			// a false return from mkdirs keeps the configured path.
			File directory = null;
			try {
				directory = new File(exportWorkDirectory);
				if (!directory.exists()){
    				directory.mkdirs();
				}
			} catch (Throwable t) {
		        exportWorkDirectory = "/opt/IBM/icfm/2.0/export";
				directory = new File(exportWorkDirectory);
				if (!directory.exists()){
    				directory.mkdirs();
				}
			}
        }
        return exportWorkDirectory; 
    }        


    private static int fileCounter = 1000;
    /**
     * The counter runs 1001 through 9999 and then restarts at 1001, because it is reset to 1000
     * before the pre-increment. Example: if the millisecond time ends in ...0123 and the counter
     * becomes 1001, the joined string ends in ...01231001, and the last 8 characters 01231001 are
     * returned: the low four millisecond digits followed by the counter.
     */
    private static String getUniqueCounter()
    {
    	if (9999 == fileCounter) {
    		fileCounter = 1000;
    	}
        String counter = (Long.toString(System.currentTimeMillis())) + (++fileCounter);
        return counter.substring(counter.length()-8);
    }
	
	
	/**
	 * Only builds a path; nothing is created on disk until a caller writes to it. Being static
	 * synchronized, it lets one caller at a time through to the counter and the directory cache.
	 * Example: name pdf_export and extension .zip give <workdir>/pdf_export01231001.zip.
	 */
	public static synchronized File createTempFile(String name, String extension) throws IOException
	{
		String directory = getExportWorkDirectory();
		String fullName = directory + "/" + name + getUniqueCounter() + extension;
		return new File(fullName);
	}
	
	/**
	 * Copy file to temp location
	 * @param fopConfigFileStream
	 * @throws IOException
	 * @throws InternalServerErrorException 
	 */
	private void setUpFopConfigFile(InputStream fopConfigFileStream) throws IOException, InternalServerErrorException 
	{		
		// The path is assigned before the null check, so the getter returns a path even when the
		// resource is missing and nothing was written.
		fopConfigFile = createTempFile("fop_config", ".xml");
        if ( fopConfigFileStream != null )
        {
        	try {
        		// REPLACE_EXISTING overwrites a file already at the generated path instead of
        		// throwing FileAlreadyExistsException.
        		Files.copy(fopConfigFileStream, Paths.get(fopConfigFile.getPath()), StandardCopyOption.REPLACE_EXISTING);
        	} finally {
        		// The resource stream is closed whether or not the copy succeeds.
        		fopConfigFileStream.close();
        	}
        }
        else
        {
        	throw new InternalServerErrorException("/WEB-INF/lib/fop_config.xml");
        }
	}
	
	/**
	 * Copy XSL template to be used into temp location
	 * @param caseExportTemplateFileStream
	 * @throws IOException
	 * @throws InternalServerErrorException 
	 */
	private void setUpReportTemplateFile(InputStream caseExportTemplateFileStream) throws IOException, InternalServerErrorException
	{		
		// Same pattern as the FOP config: reserve the path, copy, and close the stream in finally.
		caseExportTemplateFile = createTempFile("CaseExportTemplate", ".xsl");
        if ( caseExportTemplateFileStream != null )
        {
        	try {
        		Files.copy(caseExportTemplateFileStream, Paths.get(caseExportTemplateFile.getPath()), StandardCopyOption.REPLACE_EXISTING);
        	} finally {
        		caseExportTemplateFileStream.close();
        	}
        }
        else
        {
        	throw new InternalServerErrorException("Unable to find required resource /WEB-INF/stylesheets/CaseExportTemplateFile.xsl");
        }
	}	
	
	/**
	 * Copy XML skeleton to be used into temp location
	 * @param caseExportSkeletonFileStream
	 * @throws IOException
	 * @throws InternalServerErrorException 
	 */
	private void setUpReportSkeletonFile(InputStream caseExportSkeletonFileStream) throws IOException, InternalServerErrorException
	{		
		// Same pattern again for the skeleton, which is the last of the three steps the
		// constructor runs.
		caseExportSkeletonFile = createTempFile("CaseExportSkeleton", ".xml");
        if ( caseExportSkeletonFileStream != null )
        {
        	try {
        		Files.copy(caseExportSkeletonFileStream, Paths.get(caseExportSkeletonFile.getPath()), StandardCopyOption.REPLACE_EXISTING);
        	} finally {
        		caseExportSkeletonFileStream.close();
        	}
        }
        else
        {
        	throw new InternalServerErrorException("Unable to find required resource /WEB-INF/stylesheets/FlexReportSkeleton.xml");
        }
	}
	
	public File getFopConfigFile()
	{
		return fopConfigFile;
	}
	
	public void setFopConfigFile(File fopConfigFile)
	{
		this.fopConfigFile = fopConfigFile;
	}
	
	public File getCaseExportTemplateFile()
	{
		return caseExportTemplateFile;
	}
	
	public void setCaseExportTemplateFile(File caseExportTemplateFile)
	{
		this.caseExportTemplateFile = caseExportTemplateFile;
	}
	
	public File getCaseExportSkeletonFile()
	{
		return caseExportSkeletonFile;
	}
	
	public void setCaseExportSkeletonFile(File caseExportSkeletonFile)
	{
		this.caseExportSkeletonFile = caseExportSkeletonFile;
	}
	
	/**
	 * Deletes whichever of the three files exist and ignores the delete results. The fields are
	 * not cleared, so later calls find nothing to delete and do nothing.
	 */
	public void cleanUpResources()
	{
		if (fopConfigFile != null && fopConfigFile.exists())
		{
			fopConfigFile.delete();
		}
		if (caseExportTemplateFile != null && caseExportTemplateFile.exists())
		{
			caseExportTemplateFile.delete();
		}
		if (caseExportSkeletonFile != null && caseExportSkeletonFile.exists())
		{
			caseExportSkeletonFile.delete();
		}
	}
}
