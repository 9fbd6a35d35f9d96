package com.ibm.cfm.getDocument.servlet;

import com.ibm.cfm.sysprop.SyspropDataService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class GetDocument
 */
@WebServlet("/getDocument")
public class GetDocument extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		final String SYSPROPS_CFAR_STORAGE_LOCATION = "CF.CFAR.StorageLocation";
		final String DEFAULT_CFAR_DIR = "/tmp/cfmcfar";

		final int BUFFER = 2048;

		// Get the things we need out of the parameters
		String contentPack = request.getParameter("contentPack");
		String industry = request.getParameter("industry");
		String useCase = request.getParameter("useCase");
		
		// A missing parameter makes contains throw NullPointerException.
		if(contentPack.contains("..")){
			throw new ServletException("Illegal contentPack: "+contentPack);
		}
		if(industry.contains("..")){
			throw new ServletException("Illegal industry: "+industry);
		}
		if(useCase.contains("..")){
			throw new ServletException("Illegal useCase: "+useCase);
		}
		
		// Get the sysprop containing the root directory
		// E.g. /tmp/cfmcfar
		String cfarSyspropFilePath = SyspropDataService.singleton().getAsString(SYSPROPS_CFAR_STORAGE_LOCATION,DEFAULT_CFAR_DIR);
		
		// Now we navigate along the structure
		String[] pathPartsArray = {contentPack, industry, useCase};
		List<String> pathParts = Arrays.asList(pathPartsArray);
		
		StringBuffer dirPath = new StringBuffer(cfarSyspropFilePath);
		// Each part must equal the name of an entry in the current directory. A value containing
		// "/" can therefore never match, because entry names never contain one. If the root is
		// missing, the failure is "Unknown name" for contentPack.
		for(String currentPart:pathParts){
			File dir = new File(dirPath.toString());
			boolean found = false;
			if (dir!=null && dir.isDirectory()){
				File[] dirContents = dir.listFiles();
				for(File subdir:dirContents){
					if(subdir.getName().equals(currentPart)){
						found = true;
						dirPath.append("/"+currentPart);
						break;
					}
				}
			}
			if(!found){
				throw new ServletException("Unknown name: "+currentPart);
			}
		}
		
		// Now go into META-INF
		dirPath.append("/META-INF");
		
		File metainf = new File(dirPath.toString());
		if(metainf==null || !metainf.exists()){
			throw new ServletException("Not found: "+dirPath);
		}
		
		
		if(metainf!=null && metainf.isDirectory()){
			// Response may contain multiple files
			File[] xmlFiles = metainf.listFiles();
			if(xmlFiles!=null){
				for(File xmlFile:xmlFiles){
					// Several XML files are written back to back, in listFiles order, which is
					// unspecified. The content type is set again for each file.
					if(xmlFile!=null && xmlFile.exists() && xmlFile.isFile() && xmlFile.getName().toLowerCase().endsWith(".xml")){ // We just care about XML files
						// Now output that file to the response
						response.setContentType("text/xml");
				  
					    // Open the file and output streams
					    BufferedInputStream is = new BufferedInputStream(new FileInputStream(xmlFile));
					    byte[] data = new byte[4096];
					    
					    BufferedOutputStream dest = new BufferedOutputStream(response.getOutputStream(), BUFFER);
					    int bytesRead;
					    try {
					    	// At most BUFFER (2048) bytes are read per pass, so only the first half of
					    	// the 4096-byte array is used.
					    	while ((bytesRead = is.read(data,0,BUFFER)) != -1){
					    		dest.write(data, 0, bytesRead);
					    	}
					    	// dest is flushed, not closed: closing it would close the response output
					    	// stream beneath it before the next file is written.
					    	dest.flush();
					    } finally {
					    	is.close();
					    }
					}
				}
			}
		}
	}



}
