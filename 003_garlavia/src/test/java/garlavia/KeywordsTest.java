package garlavia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTProblemDeclaration;
import org.eclipse.cdt.core.model.ICLanguageKeywords;
import org.eclipse.cdt.core.parser.FileContent;
import org.eclipse.cdt.core.parser.IncludeFileContentProvider;
import org.eclipse.cdt.core.parser.NullLogService;
import org.eclipse.cdt.core.parser.ScannerInfo;
import org.junit.Test;

public class KeywordsTest {

	@Test
	public void cdtGetsTheCppTeskKeywordsAndParsesCodeUsingTheirNames() throws Exception {
		// No Eclipse runtime is needed here; the language is constructed directly, as CDT would
		// do.
		Keywords language = new Keywords();
		ICLanguageKeywords keywords = (ICLanguageKeywords) language.getAdapter(ICLanguageKeywords.class);
		// CDT builds the keyword list from the scanner configuration it asks the language for
		assertTrue(Arrays.asList(keywords.getKeywords()).contains("CPPTESK_MODEL"));
		assertTrue(Arrays.asList(keywords.getPreprocessorKeywords()).contains("CPPTESK_DECLARE_IFACE"));
		// Every preprocessor keyword entry must be a real string, never null.
		assertFalse(Arrays.asList(keywords.getPreprocessorKeywords()).contains(null));

		// The names stay names to the C++ parser, as in code that does not use CppTESK
		String code = "#define CPPTESK_MODEL(x) class x\nCPPTESK_MODEL(A) {};\nint MODEL = 1, START = 2;\n";
		// Every declaration must parse without a problem node. The define turns CPPTESK_MODEL(A)
		// into a class, and MODEL and START become ordinary variables.
		for (IASTDeclaration d : language.getASTTranslationUnit(FileContent.create("t.cpp", code.toCharArray()),
				new ScannerInfo(), IncludeFileContentProvider.getEmptyFilesProvider(), null, 0, new NullLogService())
				.getDeclarations())
			assertFalse(d.getRawSignature(), d instanceof IASTProblemDeclaration);
	}
}
