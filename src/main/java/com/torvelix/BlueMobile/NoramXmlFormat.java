/*
 * Builds an ECG report as a single XML string and writes a string to a file. generateXML appends
 * patient, graph-setting, clinic and twelve raw lead elements in a fixed order through one
 * StringBuilder. WriteTorvelixXmlFile saves whatever text it is given as UTF-8. The two methods
 * share no state.
 */
package com.torvelix.BlueMobile;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class NoramXmlFormat {
	/**
	 * Patient and clinic text is escaped for XML, other values are inserted as given, with CRLF
	 * after each element and none after the closing root tag; a null argument becomes the text null.
	 */
	public String generateXML(String ecgId,String ecgTesttime,String ecgFName ,String ecgLName,
			String ecgDOB,String ecgGender,String ecgHorizontalscale,String ecgVerticalscale,
			String ecgElectricityFilter,String ecgEmgFilter,String ecgSamplerate,String ecgClinicName,
			String ecgClinicAddress,String ecgPhysicianName,
			String ecgLeadI,String ecgLeadII,String ecgLeadIII,
			String ecgAVR,String ecgAVL,String ecgAVF,
			String ecgV1,String ecgV2, String ecgV3,
			String ecgV4,String ecgV5,String ecgV6){
		
		StringBuilder xml = new StringBuilder();
		// The declared utf-8 encoding matches the encoding WriteTorvelixXmlFile uses when it
		// writes the string.
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n")
		.append("<NoravEcgDoc>\r\n")
		.append("<PatientInfo>\r\n")
		.append("<ID>"+ UploadTestToServer.escapeXml(ecgId)+ "</ID>\r\n")
		.append("<TestTime>"+ ecgTesttime+"</TestTime>\r\n")
		.append("<FirstName>"+ UploadTestToServer.escapeXml(ecgFName)+"</FirstName>\r\n")
		.append("<LastName>"+ UploadTestToServer.escapeXml(ecgLName)+"</LastName>\r\n")
		.append("<DateOfBirth>"+ ecgDOB+"</DateOfBirth>\r\n")
		.append("<Gender>"+ ecgGender+"</Gender>\r\n")
		.append("</PatientInfo>\r\n")
		.append("<TestInfo>\r\n")
		.append("<GraphInfo>\r\n")
		.append("<HorizontalScale>"+ ecgHorizontalscale+"</HorizontalScale>\r\n")
		.append("<VerticalScale>"+ ecgVerticalscale+"</VerticalScale>\r\n")
		.append("<ElectricityFilter>"+ ecgElectricityFilter+"</ElectricityFilter>\r\n")
		.append("<EmgFilter>"+ ecgEmgFilter+"</EmgFilter>\r\n")
		.append("<SampleRate>"+ ecgSamplerate+"</SampleRate>\r\n")
		.append("</GraphInfo>\r\n")
		.append("<ClinicInfo>\r\n")
		.append("<ClinicName>"+ UploadTestToServer.escapeXml(ecgClinicName)+"</ClinicName>\r\n")
		.append("<ClinicAddress>"+ UploadTestToServer.escapeXml(ecgClinicAddress)+"</ClinicAddress>\r\n")
		.append("<PhysicianName>"+ UploadTestToServer.escapeXml(ecgPhysicianName)+"</PhysicianName>\r\n")
		.append("</ClinicInfo>\r\n")
		.append("<RawData>\r\n")
		.append("<I>"+ ecgLeadI+"</I>\r\n")
		.append("<II>"+ ecgLeadII+"</II>\r\n")
		.append("<III>"+ ecgLeadIII+"</III>\r\n")
		.append("<AVR>"+ ecgAVR+"</AVR>\r\n")
		.append("<AVL>"+ ecgAVL+"</AVL>\r\n")
		.append("<AVF>"+ ecgAVF+"</AVF>\r\n")
		.append("<V1>"+ ecgV1+"</V1>\r\n")
		.append("<V2>"+ ecgV2+"</V2>\r\n")
		.append("<V3>"+ ecgV3+"</V3>\r\n")
		.append("<V4>"+ ecgV4+"</V4>\r\n")
		.append("<V5>"+ ecgV5+"</V5>\r\n")
		.append("<V6>"+ ecgV6+"</V6>\r\n")
		.append("</RawData>\r\n")
		.append("</TestInfo>\r\n")
		.append("</TorvelixEcgDoc>");
		// Lead values are inserted without escaping, so each string must already be in the form
		// that its element should hold.
		return xml.toString();
		
	}
    
    /**
     * The parameter is the content to write, and the target is always the relative file name
     * outfilename; the method returns false when opening or writing throws an IOException, which
     * is swallowed.
     */
    public Boolean WriteTorvelixXmlFile(String noravxmlFile){
		Writer writer = null;
		try {
		    // BufferedWriter keeps the text in memory until close flushes it in finally; an
		    // IOException from close is ignored, and true is still returned.
		    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("outfilename"), "UTF-8"));
		    writer.write(noravxmlFile);
		    return true;
		} catch (IOException ex) {
		} finally {
		   // writer is still null if opening the file failed, so there is nothing to close.
		   if (writer != null) {
		       try {writer.close();} catch (IOException ex){}
		   }
		}
		return false;
    }
}
