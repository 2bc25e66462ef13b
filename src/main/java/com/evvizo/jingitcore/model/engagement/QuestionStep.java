package com.evvizo.jingitcore.model.engagement;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QuestionStep extends EvvizoStep {

    /**
     * Class used for serialization
     */
    private class QuestionObj implements Serializable {
        @SerializedName("questionText")
        private String questionText;

        @SerializedName("answers")
        private List<Answer> answers;
    }


    @SerializedName("question")
    private QuestionObj question;

    /**
     * Both getters return null when the JSON had no "question" object.
     */
    public final String getQuestionText() {
        return (question != null) ? question.questionText : null;
    }

    public final List<Answer> getAnswers() {
        return (question != null) ? question.answers : null;
    }

    /**
     * Given an answer ID, return the corresponding answer object with that ID.
     * @return null if answerId has no corresponding answer object for this question. Given all
     * valid IDs, you will get a non-null object back.
     */
    public final Answer findAnswerById(int answerId) {
        // With no question object this loops over an empty list and returns null.
        List<Answer> answers = (question != null) ? question.answers : new ArrayList<Answer>();
        for (Answer answer : answers) {
            // Returns the first match, so with duplicate IDs the earlier answer in the list wins.
            if (answer.getAnswerId() == answerId)
                return answer;
        }
        return null;
    }

}
