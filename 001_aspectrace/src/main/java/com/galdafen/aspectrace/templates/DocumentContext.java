/*
 * Supplies what a report template run needs: the classpath folder holding templates, string keys
 * for report pages, a title, the current time and two report types. It also copies stylesheet and
 * image resources from the classpath into an output directory. copyAuxilaryFiles looks up each
 * named resource under GIF_PACKAGE and streams it through copy into a same-named file, closing
 * both streams itself. The class has no fields, so its methods can be called in any order.
 */
package com.galdafen.aspectrace.templates;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DocumentContext {

	/** Template package constant. */
	public static final String TEMPLATE_PACKAGE = "com/galdafen/aspectrace/templates/vmTemplates/";
	/**
	 * copyAuxilaryFiles puts a leading slash before this path, so Class.getResourceAsStream
	 * resolves it from the classpath root and not from this class's package.
	 */
	public static final String GIF_PACKAGE = "com/galdafen/aspectrace/templates/templates/";

	/**
	 * Keys are grouped by level (overview, package, scenario, specification, method), each with
	 * suffixed variants.
	 */
	public static final String OVERVIEW               = "overview";
	public static final String OVERVIEW_B             = "overview_b";
	public static final String OVERVIEW_M             = "overview_m";
	public static final String OVERVIEW_P             = "overview_p";
	public static final String OVERVIEW_D             = "overview_d";
	public static final String OVERVIEW_TRANS         = "overview_trans";
	public static final String OVERVIEW_FAILURES      = "overview_failures";

	public static final String STRUCT_FAILURE         = "struct_failure";

	public static final String FAILURE                = "failure";

	public static final String PACK                   = "pack";
	public static final String PACK_B                 = "pack_b";
	public static final String PACK_M                 = "pack_m";
	public static final String PACK_P                 = "pack_p";
	public static final String PACK_D                 = "pack_d";
	public static final String PACK_TRANS             = "pack_trans";
	public static final String PACK_FAILURES          = "pack_failures";

	public static final String SCEN                   = "scen";
	public static final String SCEN_C_TRANS           = "scen_c_trans";
	public static final String SCEN_A_TRANS           = "scen_a_trans";
	public static final String SCEN_FAILURES          = "scen_failures";

	public static final String SPEC                   = "spec";
	public static final String SPEC_B                 = "spec_b";
	public static final String SPEC_M                 = "spec_m";
	public static final String SPEC_P                 = "spec_p";
	public static final String SPEC_D                 = "spec_d";
	public static final String SPEC_FAILURES          = "spec_failures";

	public static final String METH                   = "meth";
	public static final String METH_FAILURES          = "meth_failures";


	public String getTemplatePackage() {
		return TEMPLATE_PACKAGE;
	}

	/**
	 * Each name serves both as the resource name under GIF_PACKAGE and as the file name in dir, so
	 * an existing file of that name is overwritten. An error from opening the output file
	 * propagates to the caller.
	 */
	public void copyAuxilaryFiles(File dir) throws Exception {

		String[] files = new String[] 	{
											"reportUTT.css",
											"logo.gif",
											"reportUTT.css",
											"bg.gif", 
											"left.gif",
											"right.gif",
											"left_on.gif",
											"right_on.gif",
											"empty.gif",
											"generic.gif", 
											"failure.gif",
											"package.gif",
											"scenario.gif",
											"specification.gif",
											"method.gif"
										};

		for (int i = 0; i < files.length; i++) {
			String path = "/" + GIF_PACKAGE + files[i];
			InputStream is = getClass().getResourceAsStream(path);
			System.out.println("file[" + i + "] = " + path + " is = " + is);
			FileOutputStream os = new FileOutputStream( new File(dir, files[i]));
			// The finally closes both streams whether copy stops at end of stream or after
			// printing an error.
			try {
				copy(is, os);
			} finally {
				os.close();
				is.close();
			}
			System.out.println("Copied to dir " + dir);
		}		
	}

	/**
	 * Copies until read returns a negative count or an error, and leaves both streams open, so the
	 * caller owns closing them.
	 */
	protected static void copy(InputStream is, OutputStream os) {
		int n;
		// For example, a 10000-byte resource may be read as 4096, 4096 and 1808 bytes, followed by
		// a read of -1 that ends the loop.
		byte[] buffer = new byte[4096];
		do {
			n = 0;
			System.out.println("===n = " + n);
			try {
				// A negative count ends the loop; a read or write error is printed and ends it too.
				n = is.read(buffer);
				// A count of zero is written as an empty write and the loop continues; only a
				// negative count exits.
				if (n >= 0) {
					os.write(buffer, 0, n);
				}else {
					break;
				}
			}catch (IOException ex) {
				ex.printStackTrace();
				break;
			}
		} while (true);
	}


	public String getRoot() {
		return "";
	}

	public String getTitle() {
		return "Generated ";
	}

	/**
	 * The clock is read on every call, so two calls can return different times, and Date.toString
	 * formats the time in the default time zone.
	 */
	public String getTime() {
		Calendar calendar = Calendar.getInstance();
		Date dat = calendar.getTime();

		return dat.toString();
	}


	/**
	 * A new list is built on every call, so a caller may change it without affecting later calls.
	 */
	public ArrayList<String> getReportTypes() {

		ArrayList<String> reportTypes = new ArrayList<String>();
		reportTypes.add("summary");
		reportTypes.add("details");
		return reportTypes;
	}

}
