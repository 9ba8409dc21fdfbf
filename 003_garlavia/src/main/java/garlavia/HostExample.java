package garlavia;

import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.cdt.core.model.ICLanguageKeywords;
import org.eclipse.cdt.core.parser.EndOfFileException;
import org.eclipse.cdt.core.parser.FileContent;
import org.eclipse.cdt.core.parser.IScannerInfo;
import org.eclipse.cdt.core.parser.IToken;
import org.eclipse.cdt.core.parser.IncludeFileContentProvider;
import org.eclipse.cdt.core.parser.NullLogService;
import org.eclipse.cdt.core.parser.ParserLanguage;
import org.eclipse.cdt.core.parser.ScannerInfo;
import org.eclipse.cdt.internal.core.parser.scanner.CPreprocessor;
import org.w3c.dom.Element;

/**
 * Does the host's part outside Eclipse, which cannot run here: creates the language plugin.xml
 * registers as CDT does, prints the keywords of its ICLanguageKeywords adapter, and lexes a short
 * C++Tesk snippet with CDT's preprocessor under the scanner configuration the language gives CDT.
 */
public class HostExample {

	public static void main(String[] args) throws Exception {
		// CDT makes the class named in plugin.xml through its no-argument constructor.
		Element registered = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(HostExample.class.getResourceAsStream("/plugin.xml")).getElementsByTagName("language").item(0);
		// Only the first language element is read. The cast throws ClassCastException if
		// plugin.xml names a class that is not a Keywords.
		Keywords language = (Keywords) Class.forName(registered.getAttribute("class")).getDeclaredConstructor().newInstance();
		System.out.println(language.getId() + " \"" + language.getName() + "\"");

		ICLanguageKeywords keywords = (ICLanguageKeywords) language.getAdapter(ICLanguageKeywords.class);
		String[] names = keywords.getKeywords();
		// Sorting makes the printed list independent of the order the adapter returns. The
		// returned array is sorted in place.
		Arrays.sort(names);
		System.out.println("keywords: " + String.join(" ", names));
		System.out.println("preprocessor keywords: " + String.join(" ", keywords.getPreprocessorKeywords()));

		// As CDT's AbstractCLikeLanguage.createScanner builds the scanner for a file.
		String snippet = "CPPTESK_MODEL MODEL START_PROCESS(x);";
		IScannerInfo info = new ScannerInfo();
		// The empty files provider resolves no includes, so only the snippet itself is lexed.
		CPreprocessor lexer = new CPreprocessor(FileContent.create("snippet.cpp", snippet.toCharArray()), info,
				ParserLanguage.CPP, new NullLogService(), language.getScannerExtensionConfiguration(info),
				IncludeFileContentProvider.getEmptyFilesProvider());
		// The tIDENTIFIER value is printed so the reader can tell which tokens stayed plain
		// identifiers.
		System.out.print("tokens of " + snippet + " (image:kind, identifiers are " + IToken.tIDENTIFIER + "):");
		try {
			// nextToken reports the end of input only by throwing EndOfFileException, so that
			// throw is the loop's only exit.
			while (true) {
				IToken token = lexer.nextToken();
				System.out.print(" " + token.getImage() + ":" + token.getType());
			}
		} catch (EndOfFileException e) {
			System.out.println();
		}
	}
}
