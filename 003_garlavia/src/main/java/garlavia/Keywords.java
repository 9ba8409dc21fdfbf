/*
 * Defines a CDT language that parses and indexes exactly like GNU C++ but has an id and display
 * name of its own. When CDT asks for ICLanguageKeywords, getAdapter answers with this object, so
 * the CppTESK names in getPreprocessorKeywords are reported for the language. When a scanner is
 * set up, getScannerExtensionConfiguration supplies the CppTESK configuration, which adds the
 * macro names to the scanner's keyword table.
 */
package garlavia;

import org.eclipse.cdt.core.dom.ast.gnu.cpp.GPPLanguage;
import org.eclipse.cdt.core.dom.parser.IScannerExtensionConfiguration;
import org.eclipse.cdt.core.model.ICLanguageKeywords;
import org.eclipse.cdt.core.parser.IScannerInfo;

/**
 * The class is concrete and overrides only getPreprocessorKeywords of the keyword methods, so the
 * C++ keyword and built-in type lists still come from GPPLanguage.
 */
public class Keywords extends GPPLanguage implements ICLanguageKeywords {
	
	
	/**
	 * Answers ICLanguageKeywords with this language itself, so CDT gets the keywords below; any
	 * other adapter comes from the GNU C++ language.
	 */
	public Object getAdapter(Class adapter) {
		// Only an exact match on the ICLanguageKeywords class returns this object; any other
		// adapter request, including a null one, goes to GPPLanguage.
		if (ICLanguageKeywords.class.equals(adapter))
			return this;
		return super.getAdapter(adapter);
	}


	/**
	 * CDT tells languages apart by this id, so the value must stay unique among the installed
	 * languages and must not change once it is in use.
	 */
	public String getId() {
		return "GarlaVia.GarlaVia.language1";
	}


	public String getName() {

		return "C++Tesk Extension";
	}


	/**
	 * Overrides the inherited list instead of extending it, so only these CppTESK names are
	 * reported as preprocessor keywords. A new array is built on each call, so a caller that
	 * changes the returned array does not affect later calls.
	 */
	public String[] getPreprocessorKeywords() {
		return new String[] {
			"CPPTESK_DECLARE_IFACE",
			"DECLARE_IFACE", 
			"CPPTESK_DECLARE_INPUT",
			"DECLARE_INPUT",
			"CPPTESK_DECLARE_OUTPUT",
			"DECLARE_OUTPUT",
			"CPPTESK_ADD_IFACE",
			"ADD_IFACE",
			"CPPTESK_ADD_INPUT",
			"ADD_INPUT",
			"CPPTESK_ADD_OUTPUT",
			"ADD_OUTPUT",
			"CPPTESK_CAPTURE_IFACE",
			"CAPTURE_IFACE",
			"CPPTESK_RELEASE_IFACE",
			"RELEASE_IFACE",

			"CPPTESK_DECLARE_PROCESS",
			"DECLARE_PROCESS",
			"CPPTESK_DEFINE_PROCESS",
			"DEFINE_PROCESS",
			"CPPTESK_DECLARE_STIMULUS",
			"DECLARE_STIMULUS",
			"CPPTESK_DEFINE_STIMULUS",
			"DEFINE_STIMULUS",
			"CPPTESK_DECLARE_PRECONDITION",
			"DECLARE_PRECONDITION",
			"CPPTESK_DEFINE_PRECONDITION",
			"DEFINE_PRECONDITION",
			"CPPTESK_DECLARE_STIMULUS_WITH_PRE",
			"DECLARE_STIMULUS_WITH_PRE",
			"CPPTESK_DECLARE_REACTION",
			"DECLARE_REACTION",
			"CPPTESK_DEFINE_REACTION",
			"DEFINE_REACTION",

			"CPPTESK_GET_PROCESS",
			"GET_PROCESS",
			"CPPTESK_GET_IFACE",
			"GET_IFACE",
			"CPPTESK_GET_MESSAGE",
			"GET_MESSAGE",
			"CPPTESK_CAST_MESSAGE",
			"CAST_MESSAGE",
			"CPPTESK_CONST_CAST_MESSAGE",
			"CONST_CAST_MESSAGE",
			
			"CPPTESK_DECLARE_FIELD",
			"DECLARE_FIELD",
			"CPPTESK_DECLARE_MASKED_FIELD",
			"DECLARE_MASKED_FIELD",
			"CPPTESK_DECLARE_BIT",
			"DECLARE_BIT",
			"CPPTESK_ADD_FIELD",
			"ADD_FIELD",

			"CPPTESK_CYCLE",
			"CYCLE",
			"CPPTESK_DELAY",
			"DELAY",
			"CPPTESK_WAIT",
			"WAIT",
			"CPPTESK_WAIT_TIMEOUT",
			"WAIT_TIMEOUT",
			"CPPTESK_SET_REACTION_TIMEOUT",
			"SET_REACTION_TIMEOUT",
			
			"CPPTESK_GET_PRIORITY",
			"GET_PRIORITY",
			"CPPTESK_SET_PRIORITY",
			"SET_PRIORITY",
			
			"CPPTESK_START",
			"START",
			"CPPTESK_START_PROCESS",
			"START_PROCESS",
			"CPPTESK_START_STIMULUS",
			"START_STIMULUS",
			"CPPTESK_START_REACTION",
			"START_REACTION",

			"CPPTESK_STOP",
			"STOP",
			"CPPTESK_STOP_PROCESS",
			"STOP_PROCESS",
			"CPPTESK_STOP_STIMULUS",
			"STOP_STIMULUS",
			"CPPTESK_STOP_REACTION",
			"STOP_REACTION",
			
			"CPPTESK_SEND_REACTION",
			"SEND_REACTION",
			"CPPTESK_RECV_STIMULUS",
			"RECV_STIMULUS",
			
			"CPPTESK_CALL_PROCESS",
			"CALL_PROCESS",
			"CPPTESK_CALL_OUTPUT_LISTENER",
			"CALL_OUTPUT_LISTENER",
			
			"CPPTESK_SET_INPUT_ADAPTER",
			"SET_INPUT_ADAPTER",
			"CPPTESK_SET_OUTPUT_ADAPTER",
			"SET_OUTPUT_ADAPTER",
			
			"CPPTESK_DECLARE_ARBITER",
			"DECLARE_ARBITER",
			"CPPTESK_SET_ARBITER",
			"SET_ARBITER",
			
			"CPPTESK_DEFINE_BASIC_OUTPUT_LISTENER",
			"DEFINE_BASIC_OUTPUT_LISTENER",
			
			"CPPTESK_WAIT_REACTION",
			"WAIT_REACTION",
		
			"CPPTESK_NEXT_REACTION",
			"NEXT_REACTION",
			
			"CPPTESK_ADD_SCENARIO_METHOD",
			"ADD_SCENARIO_METHOD",
			
			
			"CPPTESK_ITERATION_BEGIN",
			"ITERATION_BEGIN",	
			"IBEGIN",
			"CPPTESK_ITERATION_END",
			"ITERATION_END",
			"IEND",
			
			"CPPTESK_ITERATION_VARIABLE",
			"ITERATION_VARIABLE",
			"IVAR",
			
			"CPPTESK_ITERATION_ACTION",
			"ITERATION_ACTION",
			"IACTION",
			
			"CPPTESK_ITERATION_YIELD",
			"ITERATION_YIELD",
			"YIELD",
			
			"CPPTESK_DEFINE_ENUMERATED_COVERAGE",
			"DEFINE_ENUMERATED_COVERAGE",
			"ENUM_COV",
		
			"CPPTESK_DEFINE_ALIAS_COVERAGE",
			"DEFINE_ALIAS_COVERAGE",
			"ALIAS_COV",
			
			"CPPTESK_DEFINE_COMPOSED_COVERAGE",
			"DEFINE_COMPOSED_COVERAGE",
			"COMP_COV",
			
			"CPPTESK_DEFINE_COMPOSED_COVERAGE_EXCLUDING",
			"DEFINE_COMPOSED_COVERAGE_EXCLUDING",
			"COMP_COV_EXCL",
			
		};
	}


	/**
	 * The scanner info is ignored and a new configuration is built on every call, which runs the
	 * full addKeyword sequence each time a scanner is set up instead of reusing the shared
	 * instance.
	 */
	protected IScannerExtensionConfiguration getScannerExtensionConfiguration(IScannerInfo info) {
		return new CppTesKScannerExtensionConfiguration();
	}
}
