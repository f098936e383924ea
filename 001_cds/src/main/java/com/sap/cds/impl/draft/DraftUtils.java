/*
 * Static checks and SQL helpers for draft handling, based on entity annotations and on the naming
 * rule that a draft entity has the active entity's qualified name plus _drafts.
 */
package com.sap.cds.impl.draft;

import com.sap.cds.impl.Context;
import com.sap.cds.impl.qat.TableNameResolver;
import com.sap.cds.reflect.CdsEntity;

public class DraftUtils {

	private static final String DRAFT_ANNOTATION = "odata.draft.enabled";
	private static final String DRAFT_PREPARE_ANNOTATION = "Common.DraftNode.PreparationAction";
	private static final String DRAFTS = "_drafts";

		/**
		 * True when the draft-enabled annotation holds Boolean true, or when the
		 * preparation-action annotation is present with any value.
		 */
		public static boolean isDraftEnabled(CdsEntity entity) {
			return annotatedWithTrue(entity, DRAFT_ANNOTATION) || entity.findAnnotation(DRAFT_PREPARE_ANNOTATION).isPresent();
		}
		
		public static boolean isDraftView(CdsEntity entity) {
			return entity.getQualifiedName().endsWith(DRAFTS);
		}
		
		/**
		 * Builds a derived-table SQL string that left-joins the active table to its draft table on
		 * ID, so active rows without a draft get HasDraftEntity false through COALESCE; for
		 * my.Books the draft entity looked up is my.Books_drafts.
		 */
		public static String activeEntity(Context context, CdsEntity cdsEntity) {
			TableNameResolver tableResolver = context.getDbContext().getTableResolver();
			String draftEntityName = cdsEntity.getQualifiedName() + DRAFTS;
			String draftTable = tableResolver.tableName(context, context.getCdsModel().getEntity(draftEntityName));
			String table = tableResolver.tableName(context, cdsEntity);
			return "(SELECT T0.*, true as IsActiveEntity, false as HasActiveEntity, COALESCE(T1.HasActiveEntity, false) as HasDraftEntity, T1.DraftAdministrativeData_DraftUUID as DraftAdministrativeData_DraftUUID from "
					+ table + " T0 left outer join " + draftTable + " T1 on T0.ID = T1.ID)";
		}

		private static boolean annotatedWithTrue(CdsEntity entity, String annotation) {
			return entity.findAnnotation(annotation).filter(a -> a.getValue().equals(true)).isPresent();
		}

}
