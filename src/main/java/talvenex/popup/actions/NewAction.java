/*
 * Adds an e-mail partner to a process file chosen in the workbench. selectionChanged stores the
 * selection, and run later reads it, so run depends on a selection having been reported first. run
 * turns the selection's text into a file path and calls AddReferences. That call inserts an import
 * line and a partnerLink line into the file, using a temporary copy in the same folder. run then
 * creates a Partners\eMailWSService folder beside the file and writes an XSD, a WSDL that imports
 * it, and a wrapper WSDL whose partner link type the inserted partnerLink names. Each step is
 * logged to a fixed log file.
 */
package talvenex.popup.actions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class NewAction implements IObjectActionDelegate {

    private IWorkbenchPart part;
    /**
     * Latest selection reported through selectionChanged. run builds the target path from its
     * toString text, so this must be set before run is invoked.
     */
    private ISelection gselection;

    
    public NewAction() {
        super();
    }

    /**
     * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
     */
    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
        this.part = targetPart;
    }
    
    /**
     * Copies szPath to szOut line by line, adding one import line after the first line containing
     * an import element and one partnerLink line after the first line containing a partnerLink
     * element. It then deletes szPath, copies szOut back over it byte for byte, and deletes szOut.
     * Returns true only when every step succeeds; any exception or failed delete returns false at
     * that point. Example: a file with three import lines gets exactly one new import, right after
     * the first.
     */
    private boolean AddReferences(String szPath, String szOut) {

        boolean bImportAdded, bPartnerLinkAdded;
        // Both flags start false and flip once, so each insertion happens at most once per call
        // however many lines match.
        bImportAdded = bPartnerLinkAdded = false;
        try {
	    	FileWriter oStr = new FileWriter(szOut);
	    	BufferedWriter out = new BufferedWriter(oStr);
	    	FileInputStream fstream = new FileInputStream(szPath);
	    	DataInputStream in = new DataInputStream(fstream);
	    	BufferedReader br = new BufferedReader(new InputStreamReader(in));
	    	String strLine;
	    	// readLine drops line terminators and each line is rewritten with "\n", so the copy
	    	// uses "\n" endings whatever the input used.
	    	while ((strLine = br.readLine()) != null)   {
	            out.write(strLine);  out.write("\n");  
	            // The matched line was already written above, so the new element lands just after
	            // it. The two checks are independent, so a line matching both gets the import
	            // first and then the partnerLink.
	            if(strLine.contains("<import namespace=\"") && (bImportAdded==false)  ) {
	            	System.out.println("adding -- 1");
	            	out.write("   <import namespace=\"http://components.framework.portal.example/\" location=\"Partners/eMailWSService/eMailWS.wsdl\" importType=\"http://schemas.xmlsoap.org/wsdl/\"/>");
	            	out.write("\n");
	            	bImportAdded = true;
	            }
	            if(strLine.contains("<partnerLink name=\"")&& (bPartnerLinkAdded==false) ) {
	            	System.out.println("adding -- 2");
	            	out.write("    <partnerLink name=\"WS_SendEmail\" xmlns:tns=\"http://enterprise.netbeans.org/bpel/eMailWSWrapper\" partnerLinkType=\"tns:eMailWSLinkType\" partnerRole=\"eMailWSRole\"/>");
	            	out.write("\n");
	            	bPartnerLinkAdded= true;
	            }
	        }  
	    	in.close();
	    	// The BufferedWriter is flushed because only the underlying FileWriter is closed, and
	    	// without the flush the buffered tail would never reach szOut.
	    	out.flush();
	    	oStr.close();
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
            return false;
        }
        /* Delete file */
		File f1 = new File(szPath);
		// The original is removed before the copy back. If the delete fails, false is returned
		// with the original untouched and szOut left on disk.
		boolean success = f1.delete();

 		if (!success){
			return false;
		}
		
		FileInputStream from = null;
		FileOutputStream to = null;
		try {
			from = new FileInputStream(szOut);
			to = new FileOutputStream(szPath);
			// Copies in 1024-byte chunks. Only bytesRead bytes are written, since the last read
			// usually fills less than the whole buffer.
			byte[] buffer = new byte[1024];
			int bytesRead = 0;
			try {
                while ((bytesRead = from.read(buffer)) != -1)
				    to.write(buffer, 0, bytesRead); // write
			} catch (IOException e) {
				e.printStackTrace();
			    return false;
			}
			try {
				from.close();
			} catch (IOException e) {
				e.printStackTrace();
			    return false;
			}
			try {
				to.close();
			} catch (IOException e) {
				e.printStackTrace();
			    return false;
			}
	
		} catch (FileNotFoundException e) {
			 e.printStackTrace();
		     return false;
		}
		
		/* Delete file */
		File f2 = new File(szOut); 
		// By this point szPath already holds the edited content, so a false result here means only
		// that the temporary file could not be removed.
		success = f2.delete(); 
 		if (!success){
			return false;
		}
		
		return true;
    }
    
    /**
     * @see IActionDelegate#run(IAction)
     */
    public void run(IAction action) { 
    
    	BufferedWriter out = null; 
    	Shell shell = null;
        try { 
	        shell = new Shell();
	    	// The log file is recreated on every run, so earlier entries are overwritten.
	    	FileWriter fstream = new FileWriter("c:\\bpelplugin.log");
	    	out = new BufferedWriter(fstream);
	    	
	    	// strip the leading and trailing decoration from the selection's text form
	    	String dir = gselection.toString();  
	    	// For a text such as "[L/Proj/a.bpel]", dropping three leading characters and one
	    	// trailing leaves "Proj/a.bpel". A text shorter than four characters makes substring
	    	// throw.
	    	dir = dir.substring(3, dir.length()-1);
			// Keeps the full file path with Windows separators for AddReferences. dir itself still
			// uses "/".
			String szFullPath = dir.replace("/","\\");
	    	// Cuts dir back to the folder holding the selected file. Text without "/" makes
	    	// lastIndexOf return -1, and substring then throws.
	    	dir = dir.substring(0, dir.lastIndexOf("/"));
			// Continuing the example, dir becomes "Proj" and szDir "Proj". For "Proj/src/a.bpel"
			// they become "Proj/src" and "Proj\src".
			String szDir = dir.replace("/","\\");
			// The temporary file sits in the same folder as the target. The boolean result is not
			// checked, so run goes on to write the partner files whether or not the edit
			// succeeded.
			AddReferences("C:\\Eclipse_ePP_AF\\" + szFullPath, 
					"C:\\Eclipse_ePP_AF\\" + szDir + "\\" + "temp.bpel");
			dir.replace("/","\\");

			out.write("Project Name " + dir); 
   			out.write("dri1 " + "C:\\Eclipse_ePP_AF\\" + szFullPath); 
   			out.write("dri2 " + "C:\\Eclipse_ePP_AF\\" + szDir + "\\"  + "temp.bpel"); 

	    	File theDir = new File("C:\\Eclipse_ePP_AF\\" + dir + "\\Partners\\eMailWSService");

			// mkdir creates only the last folder. If Partners does not exist it returns false, and
			// the next FileWriter throws an IOException that skips all three files. It also
			// returns false when the folder already exists, and the files are then overwritten.
			boolean result = theDir.mkdir();  
			out.write("Create partner Link :  " + result); 

            // The schema declares the postMail request (sender, subject, recipient lists, content,
            // file name and path lists) and postMailResponse with an int return. These element
            // names are what the WSDL messages reference as tns:postMail and tns:postMailResponse.
            FileWriter fstreamXSD = new FileWriter("C:\\Eclipse_ePP_AF\\" + dir + "\\Partners\\eMailWSService\\eMailWS_xsd_1.xsd");
            BufferedWriter outxsd = new BufferedWriter(fstreamXSD);

            out.write("Create XSD"); 
			
			
	        outxsd.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!-- Published by JAX-WS RI at http://jax-ws.dev.java.net. RI's version is JAX-WS RI 2.1.2-hudson-182-RC1. --><xs:schema xmlns:tns=\"http://components.framework.portal.example/\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" version=\"1.0\" targetNamespace=\"http://components.framework.portal.example/\">");
            outxsd.write("\n");  
            outxsd.write("<xs:element name=\"postMail\" type=\"tns:postMail\"></xs:element>");
            outxsd.write("\n");
            outxsd.write("<xs:element name=\"postMailResponse\" type=\"tns:postMailResponse\"></xs:element>");
            outxsd.write("\n");
            outxsd.write("<xs:complexType name=\"postMail\">");
            outxsd.write("\n");
            outxsd.write("<xs:sequence>");
            outxsd.write("\n");
            outxsd.write("<xs:element name=\"from\" type=\"xs:string\" minOccurs=\"0\"></xs:element>");
            outxsd.write("\n");
            outxsd.write("<xs:element name=\"subject\" type=\"xs:string\" minOccurs=\"0\"></xs:element>");
            outxsd.write("\n");
            outxsd.write("<xs:element name=\"to\" type=\"xs:string\" minOccurs=\"0\" maxOccurs=\"unbounded\"></xs:element>");
            outxsd.write("\n");
            outxsd.write("<xs:element name=\"cc\" type=\"xs:string\" minOccurs=\"0\" maxOccurs=\"unbounded\"></xs:element>");
            outxsd.write("\n");
            outxsd.write("<xs:element name=\"bcc\" type=\"xs:string\" minOccurs=\"0\" maxOccurs=\"unbounded\"></xs:element>");
            outxsd.write("\n");
            outxsd.write("<xs:element name=\"content\" type=\"xs:string\" minOccurs=\"0\"></xs:element>");
            outxsd.write("\n");
            outxsd.write("<xs:element name=\"fileNamesList\" type=\"xs:string\" minOccurs=\"0\" maxOccurs=\"unbounded\"></xs:element>");
            outxsd.write("\n");
            outxsd.write("<xs:element name=\"filePathsList\" type=\"xs:string\" minOccurs=\"0\" maxOccurs=\"unbounded\"></xs:element>");
            outxsd.write("\n");
            outxsd.write("</xs:sequence>");
            outxsd.write("\n");
            outxsd.write("</xs:complexType>");
            outxsd.write("\n");
            outxsd.write("<xs:complexType name=\"postMailResponse\">");
            outxsd.write("\n");
            outxsd.write("<xs:sequence>");
            outxsd.write("\n");
            outxsd.write("<xs:element name=\"return\" type=\"xs:int\"></xs:element>");
            outxsd.write("\n");
            outxsd.write("</xs:sequence>");
            outxsd.write("\n");
            outxsd.write("</xs:complexType>");
            outxsd.write("</xs:schema>");
            outxsd.flush();
            // Only the FileWriter is closed, after the flush; both variables are then reassigned
            // for the next file.
            fstreamXSD.close();

            // This WSDL imports the schema by the bare name eMailWS_xsd_1.xsd, so the two files
            // must stay in the same folder. Its path under Partners matches the import location
            // AddReferences inserts into the process file.
            fstreamXSD = new FileWriter("C:\\Eclipse_ePP_AF\\" + dir + "\\Partners\\eMailWSService\\" + "eMailWS.wsdl");
            outxsd = new BufferedWriter(fstreamXSD);
			out.write("Create WSDL");
			
			outxsd.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!-- Published by JAX-WS RI at http://jax-ws.dev.java.net. RI's version is JAX-WS RI 2.1.2-hudson-182-RC1. --><!-- Generated by JAX-WS RI at http://jax-ws.dev.java.net. RI's version is JAX-WS RI 2.1.2-hudson-182-RC1. --><definitions xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\" xmlns:tns=\"http://components.framework.portal.example/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns=\"http://schemas.xmlsoap.org/wsdl/\" targetNamespace=\"http://components.framework.portal.example/\" name=\"eMailWSService\">");
            outxsd.write("\n");
            outxsd.write("<wsp:UsingPolicy></wsp:UsingPolicy>");
            outxsd.write("\n");
            // This policy id is referenced with a leading "#" by the PolicyReference in the
            // binding, so both strings must change together.
            outxsd.write("<wsp:Policy wsu:Id=\"eMailWSPortBinding_postMail_WSAT_Policy\">");
            outxsd.write("\n");
            outxsd.write("<wsp:ExactlyOne>");
            outxsd.write("\n");
            outxsd.write("<wsp:All>");
            outxsd.write("\n");
            outxsd.write("<ns1:ATAlwaysCapability xmlns:ns1=\"http://schemas.xmlsoap.org/ws/2004/10/wsat\" wsp:Optional=\"false\"></ns1:ATAlwaysCapability>");
            outxsd.write("\n");
            outxsd.write("<ns2:ATAssertion xmlns:ns3=\"http://schemas.xmlsoap.org/ws/2002/12/policy\" xmlns:ns2=\"http://schemas.xmlsoap.org/ws/2004/10/wsat\" ns3:Optional=\"true\" wsp:Optional=\"true\"></ns2:ATAssertion>");
            outxsd.write("\n");
            outxsd.write("</wsp:All>");
            outxsd.write("\n");
            outxsd.write("</wsp:ExactlyOne>");
            outxsd.write("\n");
            outxsd.write("</wsp:Policy>");
            outxsd.write("\n");
            outxsd.write("<types>");
            outxsd.write("\n");
            outxsd.write("<xsd:schema>");
            outxsd.write("\n");
            outxsd.write("<xsd:import namespace=\"http://components.framework.portal.example/\" schemaLocation=\"eMailWS_xsd_1.xsd\"></xsd:import>");
            outxsd.write("\n");
            outxsd.write("</xsd:schema>");
            outxsd.write("\n");
            outxsd.write("</types>");
            outxsd.write("\n");
            outxsd.write("<message name=\"postMail\">");
            outxsd.write("\n");
            outxsd.write("<part name=\"parameters\" element=\"tns:postMail\"></part>");
            outxsd.write("\n");
            outxsd.write("</message>");
            outxsd.write("\n");
            outxsd.write("<message name=\"postMailResponse\">");
            outxsd.write("\n");
            outxsd.write("<part name=\"parameters\" element=\"tns:postMailResponse\"></part>");
            outxsd.write("\n");
            outxsd.write("</message>");
            outxsd.write("\n");
            outxsd.write("<portType name=\"eMailWS\">");
            outxsd.write("\n");
            outxsd.write("<operation name=\"postMail\">");
            outxsd.write("\n");
            outxsd.write("<input message=\"tns:postMail\"></input>");
            outxsd.write("\n");
            outxsd.write("<output message=\"tns:postMailResponse\"></output>");
            outxsd.write("\n");
            outxsd.write("</operation>");
            outxsd.write("\n");
            outxsd.write("</portType>");
            outxsd.write("\n");
            // The binding name must equal the one named by the service port below. The portType
            // eMailWS is also the one the wrapper's role points to.
            outxsd.write("<binding name=\"eMailWSPortBinding\" type=\"tns:eMailWS\">");
            outxsd.write("\n");
            outxsd.write("<soap:binding transport=\"http://schemas.xmlsoap.org/soap/http\" style=\"document\"></soap:binding>");
            outxsd.write("\n");
            outxsd.write("<operation name=\"postMail\">");
            outxsd.write("\n");
            outxsd.write("<wsp:PolicyReference URI=\"#eMailWSPortBinding_postMail_WSAT_Policy\"></wsp:PolicyReference>");
            outxsd.write("\n");
            outxsd.write("<soap:operation soapAction=\"\"></soap:operation>");
            outxsd.write("\n");
            outxsd.write("<input>");
            outxsd.write("\n");
            outxsd.write("<soap:body use=\"literal\"></soap:body>");
            outxsd.write("\n");
            outxsd.write("</input>");
            outxsd.write("\n");
            outxsd.write("<output>");
            outxsd.write("\n");
            outxsd.write("<soap:body use=\"literal\"></soap:body>");
            outxsd.write("\n");
            outxsd.write("</output>");
            outxsd.write("\n");
            outxsd.write("</operation>");
            outxsd.write("\n");
            outxsd.write("</binding>");
            outxsd.write("\n");
            outxsd.write("<service name=\"eMailWSService\">");
            outxsd.write("\n");
            outxsd.write("<port name=\"eMailWSPort\" binding=\"tns:eMailWSPortBinding\">");
            outxsd.write("\n");
            outxsd.write("<soap:address location=\"http://localhost:8080/eMailWSService/eMailWS\"></soap:address>");
            outxsd.write("\n");
            outxsd.write("</port>");
            outxsd.write("\n");
            outxsd.write("</service>");
            outxsd.write("\n");
            outxsd.write("</definitions>");
            outxsd.flush();
            fstreamXSD.close();

            // The wrapper defines partner link type eMailWSLinkType with role eMailWSRole on
            // portType eMailWS. These names, and the target namespace, match the partnerLink line
            // AddReferences inserts, so they must be kept in step.
            fstreamXSD = new FileWriter("C:\\Eclipse_ePP_AF\\" + dir + "\\Partners\\eMailWSService\\" + "eMailWSWrapper.wsdl");
            outxsd = new BufferedWriter(fstreamXSD);
            out.write("Create WSDL Wrapper");

            outxsd.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            outxsd.write("\n");
            outxsd.write("<definitions");
            outxsd.write("\n");
            outxsd.write("xmlns=\"http://schemas.xmlsoap.org/wsdl/\"");
            outxsd.write("\n");
            outxsd.write("xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\"");
            outxsd.write("\n");
            outxsd.write("xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\"");
            outxsd.write("\n");
            outxsd.write("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" name=\"eMailWSWrapper\" targetNamespace=\"http://enterprise.netbeans.org/bpel/eMailWSWrapper\" xmlns:tns=\"http://enterprise.netbeans.org/bpel/eMailWSWrapper\" xmlns:plnk=\"http://docs.oasis-open.org/wsbpel/2.0/plnktype\" xmlns:ns=\"http://components.framework.portal.example/\">");
            outxsd.write("\n");
            // The import is relative, so the wrapper must stay beside eMailWS.wsdl.
            outxsd.write("<import location=\"eMailWS.wsdl\" namespace=\"http://components.framework.portal.example/\"/>");
            outxsd.write("\n");
            outxsd.write("<plnk:partnerLinkType name=\"eMailWSLinkType\">");
            outxsd.write("\n");
            outxsd.write("<plnk:role name=\"eMailWSRole\" portType=\"ns:eMailWS\"/>");
            outxsd.write("\n");
            outxsd.write("</plnk:partnerLinkType>");
            outxsd.write("\n");
            outxsd.write("</definitions>");
            outxsd.flush();
            fstreamXSD.close();  
        }  
        catch (IOException e) { 
           // Any IOException ends the remaining file writes. Its message is added to the log only
           // if the log writer was opened.
           e.printStackTrace(); 
           try {
        	if (out != null) out.write("Error on File" + e.getMessage());
	        } catch (IOException e1) {
	           e1.printStackTrace();
	        }
        }
        
        try {
			// Runs on both success and failure, so whatever was logged reaches the log file before
			// the log writer is closed.
			if (out != null) out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		shell.dispose();
 
    }

    /**
     * @see IActionDelegate#selectionChanged(IAction, ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection) {
    	// Stores the selection as reported, with no type check; run relies only on its text form.
    	gselection = selection;
    }

}
