/*
 * Keeps a shared registry of answers keyed by id, plus a list of ids whose answer is still
 * awaited. The expected order is prepareAnswer, then addAnswerWeWaitFor, then releaseAnswer.
 * prepareAnswer refuses an id, or a pipeline's generated-id answer, that is still awaited. All
 * state is static; prepare, add and release synchronize on the class, while the lookups do not.
 */
package de.lanrovia.upcast.webserver.answer;

import de.lanrovia.upcast.Pipeline;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class AnswerManager {

	/**
	 * Nothing in this class removes entries, so a released answer can still be found by id.
	 */
	private static HashMap<String, Answer> answers = new HashMap<String, Answer>();

	/**
	 * The same id can appear twice if it is added twice; each release removes one occurrence.
	 */
	private static LinkedList<String> answersWeWaitFor = new LinkedList<String>();

	/**
	 * Only ever incremented, so generated ids run answer_1, answer_2 and so on.
	 */
	private static int idCounterForAnswers = 0;

	public static synchronized Answer prepareAnswer(String possibleAnswerId, Pipeline pipeline) throws Exception {

		Answer existingIncompleteAnswer = null;

		// The lookups throw when nothing matches. That exception is swallowed, so the answer stays
		// null and preparation goes on.
		try {

			if (possibleAnswerId != null) {

				existingIncompleteAnswer = getAnswerForId(possibleAnswerId);

			} else {

				existingIncompleteAnswer = getAnswerWithGeneratedIdForPipeline(pipeline);
			}

		} catch (Exception e) {
		}

		// An existing answer blocks preparation only while awaited. Otherwise a supplied id is
		// simply overwritten by the put below.
		if ((existingIncompleteAnswer != null) && (answersWeWaitFor.contains(existingIncompleteAnswer.getId()))) {

			throw new Exception("There is already an answer for the id '" + existingIncompleteAnswer.getId() + "' that is not yet released.");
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

		Answer newAnswer = new Answer(id, pipeline, idIsGenerated);

		answers.put(id, newAnswer);

		return newAnswer;
	}

	public static Answer getAnswerForId(String id) throws Exception {

		Answer answer = answers.get(id);

		if (answer == null) {
			throw new Exception("There is no answer to be released for id '" + id + "'.");
		}

		return answer;
	}

	public static Answer getAnswerForPipeline(Pipeline pipeline) throws Exception {

		Answer answer = null;

		for (Answer a : answers.values()) {

			// Matches by identity; the last match in the map's unspecified iteration order is
			// returned.
			if (a.getPipeline() == pipeline) {

				answer = a;
			}
		}

		if (answer == null) {
			throw new Exception("There is no answer to be released for the pipeline " + pipeline.getUuid() + ".");
		}

		return answer;
	}

	public static Answer getAnswerWithGeneratedIdForPipeline(Pipeline pipeline) throws Exception {

		Answer answer = null;

		for (Answer a : answers.values()) {

			if (a.idIsGenerated()) {

				// The first matching generated-id answer is kept unless a later match is awaited,
				// so an awaited answer wins when one exists.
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

	public static Answer getAnswerWithSetIdForPipeline(Pipeline pipeline) throws Exception {

		Answer answer = null;

		for (Answer a : answers.values()) {

			if (a.idIsGenerated() == false) {

				if (a.getPipeline() == pipeline) {
					answer = a;
				}
			}
		}

		if (answer == null) {
			throw new Exception("There is no answer to be released for the pipeline " + pipeline.getUuid() + ".");
		}

		return answer;
	}

	public static synchronized void addAnswerWeWaitFor(Answer answer) {

		answersWeWaitFor.add(answer.getId());
	}

	public static synchronized void releaseAnswer(Answer answer) throws Exception {

		// LinkedList.remove drops the first equal id and reports whether one was there.
		boolean answerWasReallyWaitedFor = answersWeWaitFor.remove(answer.getId());

		if (answerWasReallyWaitedFor == false) {
			throw new Exception("Answer " + answer.toString() + " can not be released (since it is not waited for).");
		}
	}

	public String toString() {

		StringBuilder result = new StringBuilder();

		result.append("AnswerManager(");

		for (Map.Entry<String, Answer> m : answers.entrySet()) {

			result.append("\n" + m.getValue());
		}

		result.append(" )");

		return result.toString();
	}
}
