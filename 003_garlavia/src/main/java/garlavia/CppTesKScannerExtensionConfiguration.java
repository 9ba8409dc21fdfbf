package garlavia;

import org.eclipse.cdt.core.dom.parser.cpp.GPPScannerExtensionConfiguration;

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
		// Only the arbiter, model and message names get distinct kinds; the remaining names share
		// kind 0.
		addKeyword(new String("CPPTESK_FIFO_ARBITER").toCharArray(), 65);
		addKeyword(new String("FIFO_ARBITER").toCharArray(), 1);
		addKeyword(new String("CPPTESK_PRIORITY_ARBITER").toCharArray(), 2);
		addKeyword(new String("PRIORITY_ARBITER").toCharArray(), 3);
		
		// Here each prefixed name and its short alias get different kinds (4 and 5, 6 and 7), so
		// code that checks kinds can tell the two spellings apart.
		addKeyword(new String("CPPTESK_MODEL").toCharArray(), 4);
		addKeyword(new String("MODEL").toCharArray(), 5);
		addKeyword(new String("CPPTESK_MESSAGE").toCharArray(), 6);
		addKeyword(new String("MESSAGE").toCharArray(), 7);
		
		// From this point on every name uses kind 0, so a check on the kind alone cannot
		// distinguish among them; only the text of the name can.
		addKeyword(new String("CPPTESK_ADAPTER").toCharArray(), 0);
		addKeyword(new String("ADAPTER").toCharArray(), 0);
		addKeyword(new String("CPPTESK_MEDIA").toCharArray(), 0);
		addKeyword(new String("MEDIA").toCharArray(), 0);
		
		addKeyword(new String("CPPTESK_VERITOOL_ADAPTER").toCharArray(), 0);
		addKeyword(new String("VERITOOL_ADAPTER").toCharArray(), 0);
		addKeyword(new String("CPPTESK_VERITOOL_MEDIA").toCharArray(), 0);
		addKeyword(new String("VERITOOL_MEDIA").toCharArray(), 0);
		
		addKeyword(new String("CPPTESK_SCENARIO").toCharArray(), 0);
		addKeyword(new String("SCENARIO").toCharArray(), 0);
		
		addKeyword(new String("CPPTESK_DECLARE_IFACE").toCharArray(), 0);
		addKeyword(new String("DECLARE_IFACE").toCharArray(), 0);
		addKeyword(new String("CPPTESK_DECLARE_INPUT").toCharArray(), 0);
		addKeyword(new String("DECLARE_INPUT").toCharArray(), 0);
		addKeyword(new String("CPPTESK_DECLARE_OUTPUT").toCharArray(), 0);	
		addKeyword(new String("DECLARE_OUTPUT").toCharArray(), 0);
		addKeyword(new String("CPPTESK_ADD_IFACE").toCharArray(), 0);
		addKeyword(new String("ADD_IFACE").toCharArray(), 0);
		addKeyword(new String("CPPTESK_ADD_INPUT").toCharArray(), 0);
		addKeyword(new String("ADD_INPUT").toCharArray(), 0);
		addKeyword(new String("CPPTESK_ADD_OUTPUT").toCharArray(), 0);
		addKeyword(new String("ADD_OUTPUT").toCharArray(), 0);
		addKeyword(new String("CPPTESK_CAPTURE_IFACE").toCharArray(), 0);
		addKeyword(new String("CAPTURE_IFACE").toCharArray(), 0);
		addKeyword(new String("CPPTESK_RELEASE_IFACE").toCharArray(), 0);
		addKeyword(new String("RELEASE_IFACE").toCharArray(), 0);

		addKeyword(new String("CPPTESK_DECLARE_PROCESS").toCharArray(), 0);
		addKeyword(new String("DECLARE_PROCESS").toCharArray(), 0);
		addKeyword(new String("CPPTESK_DEFINE_PROCESS").toCharArray(), 0);
		addKeyword(new String("DEFINE_PROCESS").toCharArray(), 0);
		addKeyword(new String("CPPTESK_DECLARE_STIMULUS").toCharArray(), 0);
		addKeyword(new String("DECLARE_STIMULUS").toCharArray(), 0);
		addKeyword(new String("CPPTESK_DEFINE_STIMULUS").toCharArray(), 0);
		addKeyword(new String("DEFINE_STIMULUS").toCharArray(), 0);
		addKeyword(new String("CPPTESK_DECLARE_PRECONDITION").toCharArray(), 0);
		addKeyword(new String("DECLARE_PRECONDITION").toCharArray(), 0);
		addKeyword(new String("CPPTESK_DEFINE_PRECONDITION").toCharArray(), 0);
		addKeyword(new String("DEFINE_PRECONDITION").toCharArray(), 0);
		addKeyword(new String("CPPTESK_DECLARE_STIMULUS_WITH_PRE").toCharArray(), 0);
		addKeyword(new String("DECLARE_STIMULUS_WITH_PRE").toCharArray(), 0);
		addKeyword(new String("CPPTESK_DECLARE_REACTION").toCharArray(), 0);
		addKeyword(new String("DECLARE_REACTION").toCharArray(), 0);
		addKeyword(new String("CPPTESK_DEFINE_REACTION").toCharArray(), 0);
		addKeyword(new String("DEFINE_REACTION").toCharArray(), 0);

		addKeyword(new String("CPPTESK_GET_PROCESS").toCharArray(), 0);
		addKeyword(new String("GET_PROCESS").toCharArray(), 0);
		addKeyword(new String("CPPTESK_GET_IFACE").toCharArray(), 0);
		addKeyword(new String("GET_IFACE").toCharArray(), 0);
		addKeyword(new String("CPPTESK_GET_MESSAGE").toCharArray(), 0);
		addKeyword(new String("GET_MESSAGE").toCharArray(), 0);
		addKeyword(new String("CPPTESK_CAST_MESSAGE").toCharArray(), 0);
		addKeyword(new String("CAST_MESSAGE").toCharArray(), 0);
		addKeyword(new String("CPPTESK_CONST_CAST_MESSAGE").toCharArray(), 0);
		addKeyword(new String("CONST_CAST_MESSAGE").toCharArray(), 0);
		
		addKeyword(new String("CPPTESK_DECLARE_FIELD").toCharArray(), 0);
		addKeyword(new String("DECLARE_FIELD").toCharArray(), 0);
		addKeyword(new String("CPPTESK_DECLARE_MASKED_FIELD").toCharArray(), 0);
		addKeyword(new String("DECLARE_MASKED_FIELD").toCharArray(), 0);
		addKeyword(new String("CPPTESK_DECLARE_BIT").toCharArray(), 0);
		addKeyword(new String("DECLARE_BIT").toCharArray(), 0);
		addKeyword(new String("CPPTESK_ADD_FIELD").toCharArray(), 0);
		addKeyword(new String("ADD_FIELD").toCharArray(), 0);
		

		addKeyword(new String("CPPTESK_CYCLE").toCharArray(), 0);
		addKeyword(new String("CYCLE").toCharArray(), 0);
		addKeyword(new String("CPPTESK_DELAY").toCharArray(), 0);
		addKeyword(new String("DELAY").toCharArray(), 0);
		addKeyword(new String("CPPTESK_WAIT").toCharArray(), 0);
		addKeyword(new String("WAIT").toCharArray(), 0);
		addKeyword(new String("CPPTESK_WAIT_TIMEOUT").toCharArray(), 0);
		addKeyword(new String("WAIT_TIMEOUT").toCharArray(), 0);
		addKeyword(new String("CPPTESK_SET_REACTION_TIMEOUT").toCharArray(), 0);
		addKeyword(new String("SET_REACTION_TIMEOUT").toCharArray(), 0);
		
		addKeyword(new String("CPPTESK_GET_PRIORITY").toCharArray(), 0);
		addKeyword(new String("GET_PRIORITY").toCharArray(), 0);
		addKeyword(new String("CPPTESK_SET_PRIORITY").toCharArray(), 0);
		addKeyword(new String("SET_PRIORITY").toCharArray(), 0);
		
		addKeyword(new String("CPPTESK_START").toCharArray(), 0);
		addKeyword(new String("START").toCharArray(), 0);
		addKeyword(new String("CPPTESK_START_PROCESS").toCharArray(), 0);
		addKeyword(new String("START_PROCESS").toCharArray(), 0);
		addKeyword(new String("CPPTESK_START_STIMULUS").toCharArray(), 0);
		addKeyword(new String("START_STIMULUS").toCharArray(), 0);
		addKeyword(new String("CPPTESK_START_REACTION").toCharArray(), 0);
		addKeyword(new String("START_REACTION").toCharArray(), 0);

		addKeyword(new String("CPPTESK_STOP").toCharArray(), 0);
		addKeyword(new String("STOP").toCharArray(), 0);
		addKeyword(new String("CPPTESK_STOP_PROCESS").toCharArray(), 0);
		addKeyword(new String("STOP_PROCESS").toCharArray(), 0);
		addKeyword(new String("CPPTESK_STOP_STIMULUS").toCharArray(), 0);
		addKeyword(new String("STOP_STIMULUS").toCharArray(), 0);
		addKeyword(new String("CPPTESK_STOP_REACTION").toCharArray(), 0);
		addKeyword(new String("STOP_REACTION").toCharArray(), 0);
		
		addKeyword(new String("CPPTESK_SEND_REACTION").toCharArray(), 0);
		addKeyword(new String("SEND_REACTION").toCharArray(), 0);
		addKeyword(new String("CPPTESK_RECV_STIMULUS").toCharArray(), 0);
		addKeyword(new String("RECV_STIMULUS").toCharArray(), 0);
		
		addKeyword(new String("CPPTESK_CALL_PROCESS").toCharArray(), 0);
		addKeyword(new String("CALL_PROCESS").toCharArray(), 0);
		addKeyword(new String("CPPTESK_CALL_OUTPUT_LISTENER").toCharArray(), 0);
		addKeyword(new String("CALL_OUTPUT_LISTENER").toCharArray(), 0);
		
		addKeyword(new String("CPPTESK_SET_INPUT_ADAPTER").toCharArray(), 0);
		addKeyword(new String("SET_INPUT_ADAPTER").toCharArray(), 0);
		addKeyword(new String("CPPTESK_SET_OUTPUT_ADAPTER").toCharArray(), 0);
		addKeyword(new String("SET_OUTPUT_ADAPTER").toCharArray(), 0);
		
		addKeyword(new String("CPPTESK_DECLARE_ARBITER").toCharArray(), 0);
		addKeyword(new String("DECLARE_ARBITER").toCharArray(), 0);
		addKeyword(new String("CPPTESK_SET_ARBITER").toCharArray(), 0);
		addKeyword(new String("SET_ARBITER").toCharArray(), 0);
		
		addKeyword(new String("CPPTESK_DEFINE_BASIC_OUTPUT_LISTENER").toCharArray(), 0);
		addKeyword(new String("DEFINE_BASIC_OUTPUT_LISTENER").toCharArray(), 0);	
		
		addKeyword(new String("CPPTESK_WAIT_REACTION").toCharArray(), 0);
		addKeyword(new String("WAIT_REACTION").toCharArray(), 0);	
		
		addKeyword(new String("CPPTESK_NEXT_REACTION").toCharArray(), 0);
		addKeyword(new String("NEXT_REACTION").toCharArray(), 0);	
		
		addKeyword(new String("CPPTESK_ADD_SCENARIO_METHOD").toCharArray(), 0);
		addKeyword(new String("ADD_SCENARIO_METHOD").toCharArray(), 0);	
		
		// In this group and the coverage groups there is a third, shorter alias such as IBEGIN or
		// ENUM_COV, each also entered with kind 0.
		addKeyword(new String("CPPTESK_ITERATION_BEGIN").toCharArray(), 0);
		addKeyword(new String("ITERATION_BEGIN").toCharArray(), 0);	
		addKeyword(new String("IBEGIN").toCharArray(), 0);
		addKeyword(new String("CPPTESK_ITERATION_END").toCharArray(), 0);
		addKeyword(new String("ITERATION_END").toCharArray(), 0);	
		addKeyword(new String("IEND").toCharArray(), 0);
		
		addKeyword(new String("CPPTESK_ITERATION_VARIABLE").toCharArray(), 0);
		addKeyword(new String("ITERATION_VARIABLE").toCharArray(), 0);	
		addKeyword(new String("IVAR").toCharArray(), 0);
		
		addKeyword(new String("CPPTESK_ITERATION_ACTION").toCharArray(), 0);
		addKeyword(new String("ITERATION_ACTION").toCharArray(), 0);	
		addKeyword(new String("IACTION").toCharArray(), 0);
		
		addKeyword(new String("CPPTESK_ITERATION_YIELD").toCharArray(), 0);
		addKeyword(new String("ITERATION_YIELD").toCharArray(), 0);	
		// YIELD, like START, STOP, WAIT and DELAY above, is a plain common word. It becomes a
		// keyword in any file this configuration scans, including code that does not use CppTESK.
		addKeyword(new String("YIELD").toCharArray(), 0);
		
		
		addKeyword(new String("CPPTESK_DEFINE_ENUMERATED_COVERAGE").toCharArray(), 0);
		addKeyword(new String("DEFINE_ENUMERATED_COVERAGE").toCharArray(), 0);	
		addKeyword(new String("ENUM_COV").toCharArray(), 0);		
		
		addKeyword(new String("CPPTESK_DEFINE_ALIAS_COVERAGE").toCharArray(), 0);
		addKeyword(new String("DEFINE_ALIAS_COVERAGE").toCharArray(), 0);	
		addKeyword(new String("ALIAS_COV").toCharArray(), 0);	

		addKeyword(new String("CPPTESK_DEFINE_COMPOSED_COVERAGE").toCharArray(), 0);
		addKeyword(new String("DEFINE_COMPOSED_COVERAGE").toCharArray(), 0);	
		addKeyword(new String("COMP_COV").toCharArray(), 0);			
		
		addKeyword(new String("CPPTESK_DEFINE_COMPOSED_COVERAGE_EXCLUDING").toCharArray(), 0);
		addKeyword(new String("DEFINE_COMPOSED_COVERAGE_EXCLUDING").toCharArray(), 0);	
		addKeyword(new String("COMP_COV_EXCL").toCharArray(), 0);		
		
		// The debug names are listed all prefixed first, then all short forms, and DEBUG_USER has
		// no prefixed form. Unlike the other groups, none of these appear in
		// Keywords.getPreprocessorKeywords.
		addKeyword(new String("CPPTESK_DEBUG_PRINT").toCharArray(), 0);
		addKeyword(new String("CPPTESK_DEBUG_PRINT_FILE_LINE").toCharArray(), 0);
		addKeyword(new String("CPPTESK_DEBUG_PRINTF").toCharArray(), 0);
		addKeyword(new String("DEBUG_PRINT").toCharArray(), 0);
		addKeyword(new String("DEBUG_PRINT_FILE_LINE").toCharArray(), 0);
		addKeyword(new String("DEBUG_PRINTF").toCharArray(), 0);
		addKeyword(new String("DEBUG_USER").toCharArray(), 0);
	}
	
	
	/**
	 * Gives the same shared copy as getInstance, but typed as the GNU base class for callers that
	 * only need that type.
	 */
	public static GPPScannerExtensionConfiguration getInstance_2() {
		return getInstance();
	}
}
