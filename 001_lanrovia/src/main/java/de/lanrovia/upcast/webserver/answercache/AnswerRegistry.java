/*
 * Holds a static, shared map of answer records by id and a list of ids still awaited. Callers
 * prepare a record, mark it awaited, and release it later. Preparation fails while an awaited
 * record exists for the same id, or for the pipeline's generated id. Prepare, mark and release are
 * synchronized on the class; the lookups are not.
 */
package de.lanrovia.upcast.webserver.answercache;

import de.lanrovia.upcast.Pipeline;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class AnswerRegistry {

	/**
	 * Records are never removed here; release only clears the awaited mark.
	 */
	private static HashMap<String, AnswerRecord> answers = new HashMap<String, AnswerRecord>();

	private static LinkedList<String> answersWeWaitFor = new LinkedList<String>();

	/**
	 * Gives answer_1 for the first generated id, then answer_2, and so on, never reused.
	 */
	private static int idCounterForAnswers = 0;

	public static synchronized AnswerRecord prepareAnswer(String possibleAnswerId, Pipeline pipeline) throws Exception {

		AnswerRecord existingIncompleteAnswerRecord = null;

		// A lookup that finds nothing throws, and the empty catch turns that into a null record.
		try {

			if (possibleAnswerId != null) {

				existingIncompleteAnswerRecord = getAnswerForId(possibleAnswerId);

			} else {

				existingIncompleteAnswerRecord = getAnswerWithGeneratedIdForPipeline(pipeline);
			}

		} catch (Exception e) {
		}

		// Only an awaited record blocks. A supplied id that is not awaited is replaced by the put,
		// while a generated id always gets a new key.
		if ((existingIncompleteAnswerRecord != null) && (answersWeWaitFor.contains(existingIncompleteAnswerRecord.getId()))) {

			throw new Exception("There is already an answer for the id '" + existingIncompleteAnswerRecord.getId() + "' that is not yet released.");
		}

		String id = null;
		boolean idIsGenerated = false;

		if (possibleAnswerId != null) {

			id = possibleAnswerId;
			idIsGenerated = false;

		} else {

			idCounterForAnswers++;
			id = "answer_" + idCounterForAnswers;
			idIsGenerated = true;
		}

		AnswerRecord newAnswer = new AnswerRecord(id, pipeline, idIsGenerated);

		answers.put(id, newAnswer);

		return newAnswer;
	}

	public static AnswerRecord getAnswerForId(String id) throws Exception {

		AnswerRecord answer = answers.get(id);

		if (answer == null) {
			throw new Exception("There is no answer to be released for id '" + id + "'.");
		}

		return answer;
	}

	public static AnswerRecord getAnswerForPipeline(Pipeline pipeline) throws Exception {

		AnswerRecord answer = null;

		for (AnswerRecord a : answers.values()) {

			if (a.getPipeline() == pipeline) {

				answer = a;
			}
		}

		if (answer == null) {
			throw new Exception("There is no answer to be released for the pipeline " + pipeline.getUuid() + ".");
		}

		return answer;
	}

	public static AnswerRecord getAnswerWithGeneratedIdForPipeline(Pipeline pipeline) throws Exception {

		AnswerRecord answer = null;

		for (AnswerRecord a : answers.values()) {

			if (a.idIsGenerated()) {

				// Any later awaited match replaces the first match, so an awaited record is
				// preferred when one exists.
				if ((a.getPipeline() == pipeline) && ((answer == null) || answersWeWaitFor.contains(a.getId()))) {
					answer = a;
				}
			}
		}

		if (answer == null) {
			throw new Exception("There is no answer to be released for the pipeline " + pipeline.getUuid() + ".");
		}

		return answer;
	}

	public static synchronized void addAnswerWeWaitFor(AnswerRecord answer) {

		answersWeWaitFor.add(answer.getId());
	}

	public static synchronized void releaseAnswer(AnswerRecord answer) throws Exception {

		// Removes a single occurrence; an id added twice needs two releases.
		boolean answerWasReallyWaitedFor = answersWeWaitFor.remove(answer.getId());

		if (answerWasReallyWaitedFor == false) {
			throw new Exception("Answer " + answer.toString() + " can not be released (since it is not waited for).");
		}
	}

	public String toString() {

		StringBuilder result = new StringBuilder();

		result.append("AnswerManager(");

		for (Map.Entry<String, AnswerRecord> m : answers.entrySet()) {

			result.append("\n" + m.getValue());
		}

		result.append(" )");

		return result.toString();
	}
}
