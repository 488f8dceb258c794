/*
 * Maps each field the indexer manages to its two key spellings, and picks or recognizes a key for
 * either field model.
 */
package com.adventnet.zoho.search.util;

/**
 * Names of the fields that the indexer adds to every document. Each has a key in the old field
 * model and one in the new field model, which starts with "_zs_" so that it never meets a field
 * of the service.
 */
public final class LuceneIndexConstants {

	public enum Field {
		LD_ID("ld_id"),
		ALL_FIELDS("all_fields"),
		ENCRYPTED_ALL_FIELDS("enc_all_fields"),
		NONEMPTY("nonempty"),
		MODULE_ID("module_id"),
		SERVICE("service"),
		DFS_BLOCK_ID("dfs_block_id"),
		IS_ENCRYPTED("is_encrypted"),
		GEO("geo"),
		DAY("day"),
		MONTH("month"),
		YEAR("year"),
		PARENT_LD_ID("parent_ld_id"),
		DOC_TYPE("doc_type"),
		CHUNK_LENGTH("chunk_length");

		public final String oldKey;
		public final String newKey;

		/**
		 * newKey is derived from oldKey: MODULE_ID has oldKey module_id and newKey _zs_module_id,
		 * so a new constant needs only its old key.
		 */
		Field(String oldKey) {
			this.oldKey = oldKey;
			this.newKey = "_zs_" + oldKey;
		}

		/**
		 * True when name is this field's key in either field model.
		 */
		public boolean equals(String name) {
			// This overloads equals instead of overriding equals(Object), so DAY.equals("_zs_day")
			// is true only when the argument's static type is String.
			return oldKey.equals(name) || newKey.equals(name);
		}
	}

	private LuceneIndexConstants() {
	}

	public static String get(Field field, boolean isNewFieldModel) {
		return isNewFieldModel ? field.newKey : field.oldKey;
	}
}
