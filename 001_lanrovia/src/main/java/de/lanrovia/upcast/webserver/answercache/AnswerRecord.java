/*
 * Immutable record that ties an answer id to its pipeline and records whether the id was generated
 * or supplied by the caller.
 */
package de.lanrovia.upcast.webserver.answercache;

import de.lanrovia.upcast.Pipeline;

public class AnswerRecord {

	private String id = null;

	private Pipeline pipeline = null;

	private boolean idIsGenerated = false;

	public AnswerRecord(String id, Pipeline pipeline, boolean idIsGenerated) {

		this.id = id;
		this.pipeline = pipeline;
		this.idIsGenerated = idIsGenerated;
	}

	public String getId() {

		return id;
	}

	public Pipeline getPipeline() {

		return pipeline;
	}

	public boolean idIsGenerated() {

		return this.idIsGenerated;
	}

	public String toString() {

		StringBuilder result = new StringBuilder();

		// Example: supplied id order7 prints as Answer( id[setId]:order7 pipeline:... ), so the
		// label reads Answer rather than AnswerRecord.
		result.append("Answer(");

		result.append(" id");

		if (idIsGenerated) {
			result.append("[generatedId]");
		} else {
			result.append("[setId]");
		}

		result.append(":");
		result.append(id);

		result.append(" pipeline:" + pipeline);

		result.append(" )");

		return result.toString();
	}
}
