package com.sap.cds.ql.cqn;

import com.sap.cds.Cds4jServiceLoader;
import com.sap.cds.reflect.CdsModel;

import java.util.function.Supplier;

/**
 * Resolves the ref of a statement against a model: the entity and the key values of each segment.
 */
public interface CqnAnalyzer {

	static CqnAnalyzer create(CdsModel model) {
		return create(() -> model);
	}

	/**
	 * Each analysis uses the model the supplier gives at that time.
	 */
	static CqnAnalyzer create(Supplier<CdsModel> model) {
		return new CqnAnalyzer() {

			@Override
			public AnalysisResult analyze(CqnStructuredTypeRef ref) {
				return CqnAnalyzerSPI.INSTANCE.analyze(model.get(), ref);
			}

			@Override
			public AnalysisResult analyze(CqnSelect select) {
				return CqnAnalyzerSPI.INSTANCE.analyze(model.get(), select);
			}

			@Override
			public AnalysisResult analyze(CqnUpdate update) {
				return CqnAnalyzerSPI.INSTANCE.analyze(model.get(), update);
			}

			@Override
			public AnalysisResult analyze(CqnDelete delete) {
				return CqnAnalyzerSPI.INSTANCE.analyze(model.get(), delete);
			}
		};
	}

	AnalysisResult analyze(CqnStructuredTypeRef ref);

	/**
	 * The target keys also take the values that the where clause fixes.
	 */
	AnalysisResult analyze(CqnSelect select);

	AnalysisResult analyze(CqnUpdate update);

	AnalysisResult analyze(CqnDelete delete);

	interface CqnAnalyzerSPI {

		/**
		 * Loaded once through Cds4jServiceLoader; it keeps no state.
		 */
		CqnAnalyzerSPI INSTANCE = Cds4jServiceLoader.load(CqnAnalyzerSPI.class);

		AnalysisResult analyze(CdsModel model, CqnStructuredTypeRef ref);

		AnalysisResult analyze(CdsModel model, CqnSelect select);

		AnalysisResult analyze(CdsModel model, CqnUpdate update);

		AnalysisResult analyze(CdsModel model, CqnDelete delete);

		Iterable<ResolvedRefItem> resolveRefItems(CdsModel model, CqnSelect select);
	}
}
