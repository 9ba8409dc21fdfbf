/*
 * Registers the CppTESK macro names with the GNU C++ scanner so that CDT lists them among the
 * language's keywords. Each name is paired with a token kind that leaves C++ parsing unchanged.
 * Most names are entered twice, once with the CPPTESK_ prefix and once without, and some iteration
 * and coverage names have a third short form. The whole table is built in the constructor, so
 * every instance holds the complete set. A shared instance is kept for static callers, while the
 * Keywords language builds a fresh one each time it is asked.
 */
package garlavia;

import org.eclipse.cdt.core.dom.parser.cpp.GPPScannerExtensionConfiguration;
import org.eclipse.cdt.core.parser.IToken;

/**
 * Subclasses CDT's GNU C++ scanner configuration, so the GNU keywords and extensions it already
 * defines stay in effect and this class only adds names on top of them.
 */
public class CppTesKScannerExtensionConfiguration extends GPPScannerExtensionConfiguration {
	
	/**
	 * Built once during class initialization and handed out by both getInstance and
	 * getGppInstance; Keywords.getScannerExtensionConfiguration does not use it and constructs its
	 * own instance instead.
	 */
	private static CppTesKScannerExtensionConfiguration sInstance = new CppTesKScannerExtensionConfiguration();
	
	/**
	 * Returns the same shared object on every call, so any caller that changed its keyword table
	 * through the inherited API would affect all other users of this method.
	 */
	public static CppTesKScannerExtensionConfiguration getInstance() {
		return sInstance;
	}

	/**
	 * Each addKeyword call matches one exact spelling, so both the prefixed and the unprefixed
	 * form must be entered; a form left out is scanned as an ordinary name that CDT does not list
	 * among the keywords.
	 */
	public CppTesKScannerExtensionConfiguration() {
		// The second argument of addKeyword is the token kind the scanner reports for that name.
		// Every name is reported as an identifier, so the C++ parse and macro expansion treat it as
		// any other name, while CDT still lists it among the language's keywords.
		addKeyword("CPPTESK_FIFO_ARBITER".toCharArray(), IToken.tIDENTIFIER);
		// The arbiter, model, message, adapter, media, Veritool and scenario names from here down
		// to SCENARIO are entered only in this table and are absent from
		// Keywords.getPreprocessorKeywords.
		addKeyword("FIFO_ARBITER".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_PRIORITY_ARBITER".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("PRIORITY_ARBITER".toCharArray(), IToken.tIDENTIFIER);
		
		addKeyword("CPPTESK_MODEL".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("MODEL".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_MESSAGE".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("MESSAGE".toCharArray(), IToken.tIDENTIFIER);
		
		// Every group below keeps the same pattern of a CPPTESK_ name followed by its unprefixed
		// alias, and an edit to one spelling needs the matching edit to the other.
		addKeyword("CPPTESK_ADAPTER".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("ADAPTER".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_MEDIA".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("MEDIA".toCharArray(), IToken.tIDENTIFIER);
		
		addKeyword("CPPTESK_VERITOOL_ADAPTER".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("VERITOOL_ADAPTER".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_VERITOOL_MEDIA".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("VERITOOL_MEDIA".toCharArray(), IToken.tIDENTIFIER);
		
		addKeyword("CPPTESK_SCENARIO".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("SCENARIO".toCharArray(), IToken.tIDENTIFIER);
		
		// From DECLARE_IFACE through the coverage groups, the names and their order match the
		// array in Keywords.getPreprocessorKeywords. The two lists are written out separately, so
		// adding or renaming a name here does not change the other list.
		addKeyword("CPPTESK_DECLARE_IFACE".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("DECLARE_IFACE".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_DECLARE_INPUT".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("DECLARE_INPUT".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_DECLARE_OUTPUT".toCharArray(), IToken.tIDENTIFIER);	
		addKeyword("DECLARE_OUTPUT".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_ADD_IFACE".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("ADD_IFACE".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_ADD_INPUT".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("ADD_INPUT".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_ADD_OUTPUT".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("ADD_OUTPUT".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_CAPTURE_IFACE".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CAPTURE_IFACE".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_RELEASE_IFACE".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("RELEASE_IFACE".toCharArray(), IToken.tIDENTIFIER);

		// Process, stimulus, precondition and reaction names come as declare and define pairs,
		// plus the combined DECLARE_STIMULUS_WITH_PRE form, and each pair needs both its prefixed
		// and its unprefixed spelling.
		addKeyword("CPPTESK_DECLARE_PROCESS".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("DECLARE_PROCESS".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_DEFINE_PROCESS".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("DEFINE_PROCESS".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_DECLARE_STIMULUS".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("DECLARE_STIMULUS".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_DEFINE_STIMULUS".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("DEFINE_STIMULUS".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_DECLARE_PRECONDITION".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("DECLARE_PRECONDITION".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_DEFINE_PRECONDITION".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("DEFINE_PRECONDITION".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_DECLARE_STIMULUS_WITH_PRE".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("DECLARE_STIMULUS_WITH_PRE".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_DECLARE_REACTION".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("DECLARE_REACTION".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_DEFINE_REACTION".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("DEFINE_REACTION".toCharArray(), IToken.tIDENTIFIER);

		addKeyword("CPPTESK_GET_PROCESS".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("GET_PROCESS".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_GET_IFACE".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("GET_IFACE".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_GET_MESSAGE".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("GET_MESSAGE".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_CAST_MESSAGE".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CAST_MESSAGE".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_CONST_CAST_MESSAGE".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CONST_CAST_MESSAGE".toCharArray(), IToken.tIDENTIFIER);
		
		addKeyword("CPPTESK_DECLARE_FIELD".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("DECLARE_FIELD".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_DECLARE_MASKED_FIELD".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("DECLARE_MASKED_FIELD".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_DECLARE_BIT".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("DECLARE_BIT".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_ADD_FIELD".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("ADD_FIELD".toCharArray(), IToken.tIDENTIFIER);
		

		// CYCLE, DELAY, WAIT and the timeout names are registered as identifiers, so an expression
		// such as WAIT(n) still parses as a call that macro expansion can replace.
		addKeyword("CPPTESK_CYCLE".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CYCLE".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_DELAY".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("DELAY".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_WAIT".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("WAIT".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_WAIT_TIMEOUT".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("WAIT_TIMEOUT".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_SET_REACTION_TIMEOUT".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("SET_REACTION_TIMEOUT".toCharArray(), IToken.tIDENTIFIER);
		
		addKeyword("CPPTESK_GET_PRIORITY".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("GET_PRIORITY".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_SET_PRIORITY".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("SET_PRIORITY".toCharArray(), IToken.tIDENTIFIER);
		
		// START and STOP are entered as bare words next to the longer process, stimulus and
		// reaction forms, so any identifier spelled exactly START or STOP also matches.
		addKeyword("CPPTESK_START".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("START".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_START_PROCESS".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("START_PROCESS".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_START_STIMULUS".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("START_STIMULUS".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_START_REACTION".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("START_REACTION".toCharArray(), IToken.tIDENTIFIER);

		addKeyword("CPPTESK_STOP".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("STOP".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_STOP_PROCESS".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("STOP_PROCESS".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_STOP_STIMULUS".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("STOP_STIMULUS".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_STOP_REACTION".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("STOP_REACTION".toCharArray(), IToken.tIDENTIFIER);
		
		addKeyword("CPPTESK_SEND_REACTION".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("SEND_REACTION".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_RECV_STIMULUS".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("RECV_STIMULUS".toCharArray(), IToken.tIDENTIFIER);
		
		addKeyword("CPPTESK_CALL_PROCESS".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CALL_PROCESS".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_CALL_OUTPUT_LISTENER".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CALL_OUTPUT_LISTENER".toCharArray(), IToken.tIDENTIFIER);
		
		addKeyword("CPPTESK_SET_INPUT_ADAPTER".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("SET_INPUT_ADAPTER".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_SET_OUTPUT_ADAPTER".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("SET_OUTPUT_ADAPTER".toCharArray(), IToken.tIDENTIFIER);
		
		addKeyword("CPPTESK_DECLARE_ARBITER".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("DECLARE_ARBITER".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_SET_ARBITER".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("SET_ARBITER".toCharArray(), IToken.tIDENTIFIER);
		
		addKeyword("CPPTESK_DEFINE_BASIC_OUTPUT_LISTENER".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("DEFINE_BASIC_OUTPUT_LISTENER".toCharArray(), IToken.tIDENTIFIER);	
		
		addKeyword("CPPTESK_WAIT_REACTION".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("WAIT_REACTION".toCharArray(), IToken.tIDENTIFIER);	
		
		addKeyword("CPPTESK_NEXT_REACTION".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("NEXT_REACTION".toCharArray(), IToken.tIDENTIFIER);	
		
		addKeyword("CPPTESK_ADD_SCENARIO_METHOD".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("ADD_SCENARIO_METHOD".toCharArray(), IToken.tIDENTIFIER);	
		
		// In this group and the coverage groups there is a third, shorter alias such as IBEGIN or
		// ENUM_COV, each also entered.
		addKeyword("CPPTESK_ITERATION_BEGIN".toCharArray(), IToken.tIDENTIFIER);
		// The short alias follows its two longer forms, and the same order of prefixed, unprefixed
		// and short form is kept in every group down to the coverage names.
		addKeyword("ITERATION_BEGIN".toCharArray(), IToken.tIDENTIFIER);	
		addKeyword("IBEGIN".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_ITERATION_END".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("ITERATION_END".toCharArray(), IToken.tIDENTIFIER);	
		addKeyword("IEND".toCharArray(), IToken.tIDENTIFIER);
		
		addKeyword("CPPTESK_ITERATION_VARIABLE".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("ITERATION_VARIABLE".toCharArray(), IToken.tIDENTIFIER);	
		addKeyword("IVAR".toCharArray(), IToken.tIDENTIFIER);
		
		addKeyword("CPPTESK_ITERATION_ACTION".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("ITERATION_ACTION".toCharArray(), IToken.tIDENTIFIER);	
		addKeyword("IACTION".toCharArray(), IToken.tIDENTIFIER);
		
		addKeyword("CPPTESK_ITERATION_YIELD".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("ITERATION_YIELD".toCharArray(), IToken.tIDENTIFIER);	
		// YIELD, like START, STOP, WAIT and DELAY above, is a plain common word. It is listed as a
		// keyword for any file this configuration scans, including code that does not use CppTESK.
		addKeyword("YIELD".toCharArray(), IToken.tIDENTIFIER);
		
		
		// The four coverage groups each add a third short form such as COMP_COV_EXCL, and these
		// names are the last ones shared with the Keywords array.
		addKeyword("CPPTESK_DEFINE_ENUMERATED_COVERAGE".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("DEFINE_ENUMERATED_COVERAGE".toCharArray(), IToken.tIDENTIFIER);	
		addKeyword("ENUM_COV".toCharArray(), IToken.tIDENTIFIER);		
		
		addKeyword("CPPTESK_DEFINE_ALIAS_COVERAGE".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("DEFINE_ALIAS_COVERAGE".toCharArray(), IToken.tIDENTIFIER);	
		addKeyword("ALIAS_COV".toCharArray(), IToken.tIDENTIFIER);	

		addKeyword("CPPTESK_DEFINE_COMPOSED_COVERAGE".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("DEFINE_COMPOSED_COVERAGE".toCharArray(), IToken.tIDENTIFIER);	
		addKeyword("COMP_COV".toCharArray(), IToken.tIDENTIFIER);			
		
		addKeyword("CPPTESK_DEFINE_COMPOSED_COVERAGE_EXCLUDING".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("DEFINE_COMPOSED_COVERAGE_EXCLUDING".toCharArray(), IToken.tIDENTIFIER);	
		addKeyword("COMP_COV_EXCL".toCharArray(), IToken.tIDENTIFIER);		
		
		// The debug group lists the three prefixed names first and the unprefixed ones after them.
		// DEBUG_USER has no CPPTESK_ counterpart, and none of these seven names appears in
		// Keywords.getPreprocessorKeywords.
		addKeyword("CPPTESK_DEBUG_PRINT".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_DEBUG_PRINT_FILE_LINE".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("CPPTESK_DEBUG_PRINTF".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("DEBUG_PRINT".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("DEBUG_PRINT_FILE_LINE".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("DEBUG_PRINTF".toCharArray(), IToken.tIDENTIFIER);
		addKeyword("DEBUG_USER".toCharArray(), IToken.tIDENTIFIER);
	}
	
	
	/**
	 * Returns the shared instance typed as the GNU C++ base class, for callers that expect that
	 * type instead of this subclass.
	 */
	public static GPPScannerExtensionConfiguration getGppInstance() {
		return getInstance();
	}
}
