package com.galdafen.aspectrace.sampleApp;

import com.galdafen.aspectrace.TraceProcessorManager;
import com.galdafen.aspectrace.Tracer;
import com.galdafen.aspectrace.coverage.CoverageTracer;
import com.galdafen.aspectrace.error.ErrorTracer;
import com.galdafen.aspectrace.html.ReportGenerator;
import com.galdafen.aspectrace.test.TestTracer;
import com.galdafen.coverage.Coverage;
import com.galdafen.coverage.CoverageBase;
import com.galdafen.coverage.CoverageCombinator;
import com.galdafen.coverage.CoverageElement;
import com.galdafen.coverage.CoverageProcessor;

import java.io.File;
import java.util.HashSet;

/*
 * Пример, в котором имитируется работа MicroTESK и ведутся различные формы учета покрытия.
 * 
 * В нем содержатся примеры использования возможностей генератора покрытий - 
 * + и "нормальные" enum'ы (AddSits)
 * + и объединение enum'ов (AddDivSits)
 * + и классы-коммутаторы (AddDivSits2)
 * + и quasi-вектора - классы, включающие в себя другие классы (TwoInstrDep)
 * + и комбинации нескольких требований (InstrSeq3) 
 * + и дополнительные преобразования в ручном режиме (InstrSeq3Filtered).
 * 
 */

public class MicroTeskExample {
	
	private static final String TRACE_NAME = "MicroTESK.atrace";

	public static void main(String[] args) {
        // The report reads the trace file that generateTrace writes, so the trace must be
        // generated and closed first.
        generateTrace();
        generateReport();
	}
	
	/*
	 * Интерфейс для объектов, которые могут реально сгенерировать тест.
	 * Основными способами генерации будут enum, но это на усмотрение.
	 */
	
	public static interface TestCaseGenerator {
		public String generateTest();
	}

	/*
	 * Объект, проверяющий генерацию тест-кейсов
	 */
	
	private static int testNum = 0;
	
	public static void doTest(MicroTeskExample.TestCaseGenerator tcg) {
		testNum++;
		// testNum is shared by every doTest call, so numbering runs on across all loops and starts
		// at 1.
		System.err.println("Test #"+testNum+": "+tcg.generateTest());
	}

	/*
	 * Требования к покрытию - по унифицированным тестовым ситуациям
	 */
	
	@Coverage(name="Покрытие инструкции: ADD")
	public static enum AddSits implements TestCaseGenerator {
		Normal, IntegerOverflow;
		
		public String generateTest() {
			return "ADD: "+this.name();
		}
	}

	@Coverage(name="Покрытие инструкции: DIV")
	public static enum DivSits implements TestCaseGenerator {
		Normal, DivisionByZero;
		
		public String generateTest() {
			return "DIV: "+this.name();
		}
	}
	
	// Объединяем обе инструкции в один класс
	
	@Coverage(aspect="MicroTESK", name="Покрытие класса эквивалентности инструкций ADD/DIV - способ 1") 
	public static enum AddDivSits implements TestCaseGenerator {
		// Pure instruction cases
		Normal, IntegerOverflow,
		// DIV-specific cases
		DivisionByZero;

		/**
		 * Maps by constant name, so it throws IllegalArgumentException for a name AddDivSits
		 * lacks. AddSits.Normal and DivSits.Normal both map to AddDivSits.Normal.
		 */
		public static AddDivSits get(Enum<?> e) throws IllegalArgumentException {
			return Enum.valueOf(AddDivSits.class, e.name());
		}
		
		public String generateTest() {
			switch(this) {
			case Normal:
				return "ADD: "+Normal.name();
			case IntegerOverflow:
				return "ADD: "+IntegerOverflow.name();
			case DivisionByZero:
				return "DIV: "+DivisionByZero.name();				
			}
			// Reached only if a constant is added without a case; the compiler requires a return
			// after an enum switch.
			return null;
		}
	}
	
	// то же самое, но с использованием класса-коммутатора
	
	@Coverage(aspect="MicroTESK", name="Покрытие класса эквивалентности инструкций ADD/DIV - способ 2", comb=CoverageCombinator.UNION)
	public static class AddDivSits2 extends CoverageBase implements TestCaseGenerator {
		public AddSits		addSits;
		public DivSits 		divSits;
		
		public String generateTest() {
			// addSits is checked first, so if both fields are set only the ADD test is produced;
			// with neither set the result is null.
			if (addSits != null)
				return addSits.generateTest();
			if (divSits != null)
				return divSits.generateTest();
			return null;
		}
	}
	
	// Учет особенностей загрузки и сохранения

	@Coverage(aspect="MicroTESK", name="Покрытие класса эквивалентности инструкций LOAD/STORE")
	public static enum LoadStoreSits implements TestCaseGenerator {
		// Pure instruction cases
		Normal, BadAddress, NoReadAccess, NoWriteAccess;
		
		public String generateTest() {
			switch(this) {
			case Normal:
				return "LOAD: "+Normal.name();
			case BadAddress:
				return "STORE: "+BadAddress.name();
			case NoReadAccess:
				return "LOAD: "+NoReadAccess.name();
			case NoWriteAccess:
				return "STORE: "+NoWriteAccess.name();							
			}
			return null;
		}
	};
	
	/*
	 * Требования к покрытию - по классам расположения операндов
	 */

	@Coverage
	public static enum RegDependency {
		REG_EQ, REG_NE;
	}

	@Coverage
	public static enum AddrDependency {
		ADDR_EQ, CACHE_ROW_EQ, CACHE_ROW_NE;
	}

	// Quasi-вектор
	//
	// Внутри он ничем функционально не отличается от обычных enum'ов,
	// за исключением того, что содержит другие enum'ы. 
	// Покрытие дополнительно умеет считать количество значений такого вектора путем умножения.
	@Coverage(comb=CoverageCombinator.PRODUCT)
	public static class RegDepVector extends CoverageBase {
		public RegDependency r1;
		public RegDependency r2;
		public RegDependency r3;
		public RegDependency r4;

		public String toString() {
			// r1 must be non-null here because name() is called on it; r2 to r4 print as "null"
			// when unset.
			return r1.name()+','+r2+','+r3+','+r4;
		}
	}
	
	@Coverage(aspect="MicroTESK", name="Покрытие зависимостей для пары инструкций", comb=CoverageCombinator.PRODUCT)
	public static class TwoInstrDep extends CoverageBase implements TestCaseGenerator {
		// Observer: types of register dependency
		@Coverage(prefix="RegDeps: ", flatten=true)
			public RegDepVector r1234;
		
		// Observer: type of address dependency
		@Coverage(prefix="AddrDep: ")
			public AddrDependency r5;
		
		public String toString() {
			return generateTest();
		}

		// Generation
		
		public String generateTest() {
			// r1234 must be set; r5 may be null and then prints as "null".
			return "TwoInstrDep: [["+r1234.toString()+"], "+r5+"]";
		}
	}

	@Coverage(aspect="MicroTESK", name="Покрытие последовательности инструкций ADD/SUB длины 3", 
			comb=CoverageCombinator.PRODUCT)
	public static class InstrSeq3 extends CoverageBase implements TestCaseGenerator {
		/**
		 * With the product combinator the counts multiply. RegDepVector gives 2^4 = 16 and
		 * TwoInstrDep gives 16 × 3 = 48. InstrSeq3 then gives 3 × 48 × 3 × 48 × 3 = 62208.
		 */
		@Coverage(flatten=true) public AddDivSits sit1;
		@Coverage(flatten=true) public TwoInstrDep d12;
		@Coverage(flatten=true) public AddDivSits sit2;
		@Coverage(flatten=true) public TwoInstrDep d13;
		@Coverage(flatten=true) public AddDivSits sit3;
		
		public InstrSeq3() {}
		
		public String generateTest() {
			return "InstrSeq3 [sit1="+sit1+", sit2="+sit2+", sit3="+sit3+", d12="+d12+", d13="+d13+"]";
		}
	}
	
	@Coverage(aspect="MicroTESK", name="Покрытие последовательности инструкций ADD/SUB длины 3 отфильтрованное",
			comb=CoverageCombinator.PRODUCT)
	public static class InstrSeq3Filtered extends CoverageBase {
		@Coverage(flatten=true) public TwoInstrDep d12;
		@Coverage(flatten=true) public TwoInstrDep d13;
		
		/**
		 * Only d12 and d13 are kept, so sequences that differ only in sit1..sit3 give the same
		 * element. That is 48 × 48 = 2304 elements, each reached 27 times.
		 */
		public InstrSeq3Filtered(InstrSeq3 src) {
			d12 = src.d12;
			d13 = src.d13;
		}
	}
	
	/*
	 * Генерация трассы
	 */
	
	public static void generateTrace() {
		boolean verdict = true;
		try {
			// Конфигурация трассировщика
			System.err.println(">>> Generating trace");
	
			// Создаем трассу
			Tracer.getInstance().addXmlTrace(new File(TRACE_NAME));
			
			// Генерируем теги начала теста
			TestTracer.traceTestStart("MicroTESK");

			// Указываем список требований к покрытию.
			
			CoverageTracer.traceCoverageStructure(MicroTeskExample.AddSits.class);
			CoverageTracer.traceCoverageStructure(MicroTeskExample.DivSits.class);
			CoverageTracer.traceCoverageStructure(MicroTeskExample.AddDivSits.class);
			
			CoverageTracer.traceCoverageStructure(MicroTeskExample.AddDivSits2.class);
			
			CoverageTracer.traceCoverageStructure(MicroTeskExample.TwoInstrDep.class);
			
			// InstrSeq3 itself is not declared; only its filtered projection appears in the trace
			// structure.
			CoverageTracer.traceCoverageStructure(MicroTeskExample.InstrSeq3Filtered.class);
			
			// *** Начинаем выполнение теста  ***
						
			// *** Выполняем все тесты для AddSits... ***
			for (MicroTeskExample.AddSits as : CoverageProcessor.enumerator(AddSits.class)) {
				// Генерируем тест. Если исключений не возбуждается - значит, тест пройден. 
				doTest(as);

				// Фиксируем факт покрытия.
				CoverageTracer.traceCoverageElement( as );
				// The same situation is also recorded under the merged enum, so AddDivSits.Normal
				// is traced by both loops.
				CoverageTracer.traceCoverageElement( AddDivSits.get(as) );
			}
			
			// *** Выполняем все тесты для DivSits... ***
			for (MicroTeskExample.DivSits ds : CoverageProcessor.enumerator(DivSits.class)) {
				// Генерируем тест. Если исключений не возбуждается - значит, тест пройден. 
				doTest(ds);

				// Фиксируем факт покрытия.
				CoverageTracer.traceCoverageElement( ds );
				CoverageTracer.traceCoverageElement( AddDivSits.get(ds) );
			}

			// *** и с теми же самыми объектами, но через AddDiv - т.е. вызовы тех же тестов!
			for (MicroTeskExample.AddDivSits2 ads : CoverageProcessor.enumerator(AddDivSits2.class)) {
				doTest(ads);
				CoverageTracer.traceCoverageElement( ads );
			}
			
			// *** Для каждой пары инструкций выполняем тест... ***
			
			for (MicroTeskExample.TwoInstrDep tid : CoverageProcessor.enumerator(TwoInstrDep.class)) {
				doTest(tid);
				CoverageTracer.traceCoverageElement( tid );
			}
			
			// *** Для каждой тройки инструкций генерируем программу... ***

			long count = CoverageProcessor.countValues(InstrSeq3.class);
			// Sized to the number of filtered values so the set does not grow. add() returns false
			// for an element already seen, and that relies on CoverageElement equality.
			HashSet<CoverageElement> covered = new HashSet<CoverageElement>(
					(int)CoverageProcessor.countValues(InstrSeq3Filtered.class));
			
			for (MicroTeskExample.InstrSeq3 is3 : CoverageProcessor.enumerator(InstrSeq3.class)) {
				System.err.print(count+"// ");
				doTest(is3);
				// Покрытие зависимостей двух инструкций по всей программе,
				// с отфильтровыванием повторов
				InstrSeq3Filtered filter = new InstrSeq3Filtered(is3);
				CoverageElement elem = filter.getElement();
				// Each distinct filtered element is traced once, even though the test runs for
				// every sequence.
				if (covered.add(elem)) {
					CoverageTracer.traceCoverageElement(elem);
					System.err.println("-> traced");
				} else {
					System.err.println("-> already exists");
				}
			}
		} 
		catch(Throwable e) {
			e.printStackTrace();
			verdict = false;
			
			ErrorTracer.traceFailure("test",
					"Exception",
					null, // Описание проблемы не требуется
					e);
		// А теперь - фиксируем результат теста
		} finally {
			// Runs even after a failure, so the test end and the trace end are always written and
			// the file can be read by the report.
			TestTracer.traceTestEnd("MicroTESK", verdict);
			
			// И завершаем работу
			Tracer.getInstance().endTrace();
		}
	}
	
	/*
	 * Отчет
	 */
	
	public static void generateReport() {
		try {
			System.err.println(">>> Generating report");
			
			// Конфигурация трассировщика
			TraceProcessorManager tpm = new TraceProcessorManager();
			ReportGenerator rg = new ReportGenerator();
			rg.setDefaultCharset("windows-1251");
			tpm.addTrace(new File(TRACE_NAME));
			
			// Настройка процессора покрытия
			CoverageCollector cc = new CoverageCollector();
			// The same collector receives coverage messages and resolves coverage references for
			// the report.
			tpm.addListener("coverage", cc);
			rg.addRefResolver("coverage", cc);
			
			// Настройка обработчика тестов
			TestProcessor tp = new TestProcessor();
			tpm.addListener("test", tp);
			rg.addRefResolver("test", tp);
			
			rg.addAutoRef("coverage", "test");
			
			// Читаем трассу
			try {
				// A processing failure is only printed, so a report can still be built from
				// whatever was read before it.
				tpm.process();
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println();
				System.err.println("Trying to generate report after failure...");
			}
			
			// Конфигурация генератора отчета.
			rg.setGenerationDir(new File("./Report"));
			// Pages refer to "report.css" by name, so the stylesheet is copied under that name
			// into the report directory.
			rg.addResource("/com/galdafen/aspectrace/sampleApp/report.css", "report.css");
			
			// СГЕНЕРИРОВАТЬ!!!
			rg.addIndexPage();
			rg.addPages(cc.getPages());
			rg.addPages(tp.getPages());
			rg.generateReport();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}	
}
