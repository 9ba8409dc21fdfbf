package garlavia;

import org.eclipse.cdt.core.dom.parser.cpp.GPPScannerExtensionConfiguration;
import org.eclipse.cdt.core.parser.IToken;

/**
 * Scanner setup that makes the CppTESK macro names known to the CDT C++ scanner on top of the GNU
 * C++ configuration, so the editor can treat them as keywords.
 */
public class CppTesKScannerExtensionConfiguration extends GPPScannerExtensionConfiguration {
	
	/**
	 * Built eagerly when the class loads, so the constructor below runs once for this shared copy;
	 * every call to getInstance returns the same object.
	 */
	private static CppTesKScannerExtensionConfiguration sInstance = new CppTesKScannerExtensionConfiguration();
	
	/**
	 * Returns the shared copy. The public constructor still allows more copies, and Keywords
	 * creates a fresh one each time it is asked.
	 */
	public static CppTesKScannerExtensionConfiguration getInstance() {
		return sInstance;
	}

	/**
	 * Each name is entered twice, with and without the CPPTESK_ prefix, so either spelling is
	 * recognised. Adding a name here does not add it to Keywords.getPreprocessorKeywords; the two
	 * lists are kept in step by hand.
	 */
	public CppTesKScannerExtensionConfiguration() {
		// The second argument of addKeyword is the token kind the scanner reports for that name.
		// Every name is reported as an identifier, so the C++ parse and macro expansion treat it as
		// any other name, while CDT still lists it among the language's keywords.
		addKeyword(new String("CPPTESK_FIFO_ARBITER").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("FIFO_ARBITER").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_PRIORITY_ARBITER").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("PRIORITY_ARBITER").toCharArray(), IToken.tIDENTIFIER);
		
		addKeyword(new String("CPPTESK_MODEL").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("MODEL").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_MESSAGE").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("MESSAGE").toCharArray(), IToken.tIDENTIFIER);
		
		addKeyword(new String("CPPTESK_ADAPTER").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("ADAPTER").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_MEDIA").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("MEDIA").toCharArray(), IToken.tIDENTIFIER);
		
		addKeyword(new String("CPPTESK_VERITOOL_ADAPTER").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("VERITOOL_ADAPTER").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_VERITOOL_MEDIA").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("VERITOOL_MEDIA").toCharArray(), IToken.tIDENTIFIER);
		
		addKeyword(new String("CPPTESK_SCENARIO").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("SCENARIO").toCharArray(), IToken.tIDENTIFIER);
		
		addKeyword(new String("CPPTESK_DECLARE_IFACE").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("DECLARE_IFACE").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_DECLARE_INPUT").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("DECLARE_INPUT").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_DECLARE_OUTPUT").toCharArray(), IToken.tIDENTIFIER);	
		addKeyword(new String("DECLARE_OUTPUT").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_ADD_IFACE").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("ADD_IFACE").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_ADD_INPUT").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("ADD_INPUT").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_ADD_OUTPUT").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("ADD_OUTPUT").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_CAPTURE_IFACE").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CAPTURE_IFACE").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_RELEASE_IFACE").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("RELEASE_IFACE").toCharArray(), IToken.tIDENTIFIER);

		addKeyword(new String("CPPTESK_DECLARE_PROCESS").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("DECLARE_PROCESS").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_DEFINE_PROCESS").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("DEFINE_PROCESS").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_DECLARE_STIMULUS").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("DECLARE_STIMULUS").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_DEFINE_STIMULUS").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("DEFINE_STIMULUS").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_DECLARE_PRECONDITION").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("DECLARE_PRECONDITION").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_DEFINE_PRECONDITION").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("DEFINE_PRECONDITION").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_DECLARE_STIMULUS_WITH_PRE").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("DECLARE_STIMULUS_WITH_PRE").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_DECLARE_REACTION").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("DECLARE_REACTION").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_DEFINE_REACTION").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("DEFINE_REACTION").toCharArray(), IToken.tIDENTIFIER);

		addKeyword(new String("CPPTESK_GET_PROCESS").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("GET_PROCESS").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_GET_IFACE").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("GET_IFACE").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_GET_MESSAGE").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("GET_MESSAGE").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_CAST_MESSAGE").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CAST_MESSAGE").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_CONST_CAST_MESSAGE").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CONST_CAST_MESSAGE").toCharArray(), IToken.tIDENTIFIER);
		
		addKeyword(new String("CPPTESK_DECLARE_FIELD").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("DECLARE_FIELD").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_DECLARE_MASKED_FIELD").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("DECLARE_MASKED_FIELD").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_DECLARE_BIT").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("DECLARE_BIT").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_ADD_FIELD").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("ADD_FIELD").toCharArray(), IToken.tIDENTIFIER);
		

		addKeyword(new String("CPPTESK_CYCLE").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CYCLE").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_DELAY").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("DELAY").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_WAIT").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("WAIT").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_WAIT_TIMEOUT").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("WAIT_TIMEOUT").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_SET_REACTION_TIMEOUT").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("SET_REACTION_TIMEOUT").toCharArray(), IToken.tIDENTIFIER);
		
		addKeyword(new String("CPPTESK_GET_PRIORITY").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("GET_PRIORITY").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_SET_PRIORITY").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("SET_PRIORITY").toCharArray(), IToken.tIDENTIFIER);
		
		addKeyword(new String("CPPTESK_START").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("START").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_START_PROCESS").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("START_PROCESS").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_START_STIMULUS").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("START_STIMULUS").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_START_REACTION").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("START_REACTION").toCharArray(), IToken.tIDENTIFIER);

		addKeyword(new String("CPPTESK_STOP").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("STOP").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_STOP_PROCESS").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("STOP_PROCESS").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_STOP_STIMULUS").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("STOP_STIMULUS").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_STOP_REACTION").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("STOP_REACTION").toCharArray(), IToken.tIDENTIFIER);
		
		addKeyword(new String("CPPTESK_SEND_REACTION").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("SEND_REACTION").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_RECV_STIMULUS").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("RECV_STIMULUS").toCharArray(), IToken.tIDENTIFIER);
		
		addKeyword(new String("CPPTESK_CALL_PROCESS").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CALL_PROCESS").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_CALL_OUTPUT_LISTENER").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CALL_OUTPUT_LISTENER").toCharArray(), IToken.tIDENTIFIER);
		
		addKeyword(new String("CPPTESK_SET_INPUT_ADAPTER").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("SET_INPUT_ADAPTER").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_SET_OUTPUT_ADAPTER").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("SET_OUTPUT_ADAPTER").toCharArray(), IToken.tIDENTIFIER);
		
		addKeyword(new String("CPPTESK_DECLARE_ARBITER").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("DECLARE_ARBITER").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_SET_ARBITER").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("SET_ARBITER").toCharArray(), IToken.tIDENTIFIER);
		
		addKeyword(new String("CPPTESK_DEFINE_BASIC_OUTPUT_LISTENER").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("DEFINE_BASIC_OUTPUT_LISTENER").toCharArray(), IToken.tIDENTIFIER);	
		
		addKeyword(new String("CPPTESK_WAIT_REACTION").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("WAIT_REACTION").toCharArray(), IToken.tIDENTIFIER);	
		
		addKeyword(new String("CPPTESK_NEXT_REACTION").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("NEXT_REACTION").toCharArray(), IToken.tIDENTIFIER);	
		
		addKeyword(new String("CPPTESK_ADD_SCENARIO_METHOD").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("ADD_SCENARIO_METHOD").toCharArray(), IToken.tIDENTIFIER);	
		
		// In this group and the coverage groups there is a third, shorter alias such as IBEGIN or
		// ENUM_COV, each also entered.
		addKeyword(new String("CPPTESK_ITERATION_BEGIN").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("ITERATION_BEGIN").toCharArray(), IToken.tIDENTIFIER);	
		addKeyword(new String("IBEGIN").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_ITERATION_END").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("ITERATION_END").toCharArray(), IToken.tIDENTIFIER);	
		addKeyword(new String("IEND").toCharArray(), IToken.tIDENTIFIER);
		
		addKeyword(new String("CPPTESK_ITERATION_VARIABLE").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("ITERATION_VARIABLE").toCharArray(), IToken.tIDENTIFIER);	
		addKeyword(new String("IVAR").toCharArray(), IToken.tIDENTIFIER);
		
		addKeyword(new String("CPPTESK_ITERATION_ACTION").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("ITERATION_ACTION").toCharArray(), IToken.tIDENTIFIER);	
		addKeyword(new String("IACTION").toCharArray(), IToken.tIDENTIFIER);
		
		addKeyword(new String("CPPTESK_ITERATION_YIELD").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("ITERATION_YIELD").toCharArray(), IToken.tIDENTIFIER);	
		// YIELD, like START, STOP, WAIT and DELAY above, is a plain common word. It is listed as a
		// keyword for any file this configuration scans, including code that does not use CppTESK.
		addKeyword(new String("YIELD").toCharArray(), IToken.tIDENTIFIER);
		
		
		addKeyword(new String("CPPTESK_DEFINE_ENUMERATED_COVERAGE").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("DEFINE_ENUMERATED_COVERAGE").toCharArray(), IToken.tIDENTIFIER);	
		addKeyword(new String("ENUM_COV").toCharArray(), IToken.tIDENTIFIER);		
		
		addKeyword(new String("CPPTESK_DEFINE_ALIAS_COVERAGE").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("DEFINE_ALIAS_COVERAGE").toCharArray(), IToken.tIDENTIFIER);	
		addKeyword(new String("ALIAS_COV").toCharArray(), IToken.tIDENTIFIER);	

		addKeyword(new String("CPPTESK_DEFINE_COMPOSED_COVERAGE").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("DEFINE_COMPOSED_COVERAGE").toCharArray(), IToken.tIDENTIFIER);	
		addKeyword(new String("COMP_COV").toCharArray(), IToken.tIDENTIFIER);			
		
		addKeyword(new String("CPPTESK_DEFINE_COMPOSED_COVERAGE_EXCLUDING").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("DEFINE_COMPOSED_COVERAGE_EXCLUDING").toCharArray(), IToken.tIDENTIFIER);	
		addKeyword(new String("COMP_COV_EXCL").toCharArray(), IToken.tIDENTIFIER);		
		
		// The debug names are listed all prefixed first, then all short forms, and DEBUG_USER has
		// no prefixed form. Unlike the other groups, none of these appear in
		// Keywords.getPreprocessorKeywords.
		addKeyword(new String("CPPTESK_DEBUG_PRINT").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_DEBUG_PRINT_FILE_LINE").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("CPPTESK_DEBUG_PRINTF").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("DEBUG_PRINT").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("DEBUG_PRINT_FILE_LINE").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("DEBUG_PRINTF").toCharArray(), IToken.tIDENTIFIER);
		addKeyword(new String("DEBUG_USER").toCharArray(), IToken.tIDENTIFIER);
	}
	
	
	/**
	 * Gives the same shared copy as getInstance, but typed as the GNU base class for callers that
	 * only need that type.
	 */
	public static GPPScannerExtensionConfiguration getInstance_2() {
		return getInstance();
	}
}
