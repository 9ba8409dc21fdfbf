package garlavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.eclipse.cdt.core.model.ICLanguageKeywords;
import org.eclipse.cdt.core.parser.FileContent;
import org.eclipse.cdt.core.parser.IScannerInfo;
import org.eclipse.cdt.core.parser.IToken;
import org.eclipse.cdt.core.parser.IncludeFileContentProvider;
import org.eclipse.cdt.core.parser.NullLogService;
import org.eclipse.cdt.core.parser.ParserLanguage;
import org.eclipse.cdt.core.parser.ScannerInfo;
import org.eclipse.cdt.internal.core.parser.scanner.CPreprocessor;
import org.junit.Test;

public class KeywordsTest {

	@Test
	public void cdtGetsTheCppTeskKeywordsAndScannerConfiguration() throws Exception {
		Keywords language = new Keywords();
		ICLanguageKeywords keywords = (ICLanguageKeywords) language.getAdapter(ICLanguageKeywords.class);
		// CDT builds the keyword list from the scanner configuration it asks the language for
		assertTrue(Arrays.asList(keywords.getKeywords()).contains("CPPTESK_MODEL"));
		assertTrue(Arrays.asList(keywords.getPreprocessorKeywords()).contains("CPPTESK_DECLARE_IFACE"));

		IScannerInfo info = new ScannerInfo();
		CPreprocessor lexer = new CPreprocessor(FileContent.create("t.cpp", "CPPTESK_MODEL x".toCharArray()), info,
				ParserLanguage.CPP, new NullLogService(), language.getScannerExtensionConfiguration(info),
				IncludeFileContentProvider.getEmptyFilesProvider());
		assertEquals(4, lexer.nextToken().getType()); // the kind the configuration gives CPPTESK_MODEL
		assertEquals(IToken.tIDENTIFIER, lexer.nextToken().getType());
	}
}
